package com.allalin.androidreader.model;

import java.util.ArrayList;

/**
 * Images (states) shown in turn at the element's bounds. interval is in seconds; 0 means the state
 * only changes on a swipe.
 */
public class Multistate extends PageElement {

	private static final long serialVersionUID = 1L;

	public String id = "";
	public ArrayList<String> states = new ArrayList<String>();
	public double interval;
	public boolean allowFullscreen;

	public String getId() {
		return id;
	}

	public ArrayList<String> getStates() {
		return states;
	}

	public double getInterval() {
		return interval;
	}

	public boolean isAllowFullscreen() {
		return allowFullscreen;
	}
}
