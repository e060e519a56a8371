package com.allalin.androidreader.model;

/**
 * A web view showing url at its bounds.
 */
public class Webviewer extends PageElement {

	private static final long serialVersionUID = 1L;

	public String url = "";

	public String getUrl() {
		return url;
	}
}
