package com.allalin.androidreader.model;

import java.util.ArrayList;

/**
 * A tappable area with an optional image (normal, and highlighted while pressed) and the actions
 * it runs.
 */
public class TMButton extends PageElement {

	private static final long serialVersionUID = 1L;

	public String normal = "";
	public String highlighted = "";
	public ArrayList<Action> actions = new ArrayList<Action>();

	public String getNormal() {
		return normal;
	}

	public String getHighlighted() {
		return highlighted;
	}

	public ArrayList<Action> getActions() {
		return actions;
	}
}
