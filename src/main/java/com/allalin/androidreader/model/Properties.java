package com.allalin.androidreader.model;

import com.allalin.androidreader.extra.PlistProperties;

/**
 * The app settings of settings.plist that the reader screen reads.
 */
public class Properties {

	public boolean getAllowAppRating() {
		return PlistProperties.getBoolean("AllowAppRating", false);
	}

	/**
	 * Background colour behind the pages, e.g. "#000000".
	 */
	public String getScrollerBackground() {
		return PlistProperties.getString("ScrollerBackground", "#000000");
	}

	/**
	 * "explore" for a trial build, otherwise "".
	 */
	public String getAppType() {
		return PlistProperties.getString("AppType", "");
	}

	public String getProductEdition() {
		return PlistProperties.getString("ProductEdition", "");
	}

	/**
	 * Milliseconds before the topbar and scrubber hide themselves.
	 */
	public Double getScrubberTimeout() {
		return PlistProperties.getDouble("ScrubberTimeout", 5000);
	}
}
