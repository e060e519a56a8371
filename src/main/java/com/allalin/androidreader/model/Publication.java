package com.allalin.androidreader.model;

import java.io.Serializable;

/**
 * The settings of a publication, from the attributes of its root element.
 */
public class Publication implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * How the host app delivers publications (the "appType" extra).
	 */
	public enum Type {
		magazine, library, single, kiosk, preview
	}

	public String edition = "";
	public String version = "";
	public boolean scrollEnabled = true;
	public boolean scrubber = true;
	/** "both", "portrait" or "landscape". */
	public String bothOrientations = "both";
	/** Each page is its own article, so all paging is horizontal. */
	public boolean horizontalOnly;
	public boolean showStatusBar;
	public boolean validPublication = true;

	public String getEdition() {
		return edition;
	}

	public String getVersion() {
		return version;
	}

	public boolean isScrollEnabled() {
		return scrollEnabled;
	}

	public boolean isScrubber() {
		return scrubber;
	}

	public String getBothOrientations() {
		return bothOrientations;
	}

	public boolean isHorizontalOnly() {
		return horizontalOnly;
	}

	public boolean isShowStatusBar() {
		return showStatusBar;
	}

	public boolean isValidPublication() {
		return validPublication;
	}
}
