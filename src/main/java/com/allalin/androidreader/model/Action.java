package com.allalin.androidreader.model;

import java.io.Serializable;

/**
 * One action of a button: type "weblink" runs the url as a link, "weboverlay" opens it in the web
 * overlay.
 */
public class Action implements Serializable {

	private static final long serialVersionUID = 1L;

	public String type = "";
	public String url = "";

	public String getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}
}
