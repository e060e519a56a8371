/*
 * Holds a scrollable frame whose bounds come from PageElement, while the content image and the
 * elements over it have their own size and lists. PublicationParsingTask fills the fields from
 * attributes of the same name and the lists from child elements, and marks those children as
 * inside the scrollable.
 */
package com.allalin.androidreader.model;

import com.allalin.androidreader.ReaderApplication;

import java.util.ArrayList;

/**
 * A frame (the element's bounds) over a larger content image (file, contentW x contentH page
 * units), first shown at contentX/contentY. Its own elements are placed relative to the content.
 */
public class Scrollable extends PageElement {

	private static final long serialVersionUID = 1L;

	public String file = "";
	/**
	 * Content size and first position are in page units; only the size has scaled getters.
	 */
	public double contentW, contentH, contentX, contentY;
	public boolean enableZooming;
	public float fullVisibleScale = 1;
	/**
	 * PublicationParsingTask finds these lists by field name for button, movie, sound and
	 * webviewer children, so renaming one stops them loading.
	 */
	public ArrayList<TMButton> buttons = new ArrayList<TMButton>();
	public ArrayList<Movie> movies = new ArrayList<Movie>();
	public ArrayList<Sound> sounds = new ArrayList<Sound>();
	public ArrayList<Webviewer> webviewers = new ArrayList<Webviewer>();

	public String getFile() {
		return file;
	}

	public double getContentW() {
		return contentW;
	}

	public double getContentH() {
		return contentH;
	}

	/**
	 * contentW 800 at scale 1.5 gives 1200 pixels.
	 */
	public int getScaledContentW() {
		return (int) Math.round(contentW * ReaderApplication.scale);
	}

	public int getScaledContentH() {
		return (int) Math.round(contentH * ReaderApplication.scale);
	}

	public double getContentX() {
		return contentX;
	}

	public double getContentY() {
		return contentY;
	}

	public boolean isEnableZooming() {
		return enableZooming;
	}

	public float getFullVisibleScale() {
		return fullVisibleScale;
	}

	public ArrayList<TMButton> getButtons() {
		return buttons;
	}

	public ArrayList<Movie> getMovies() {
		return movies;
	}

	public ArrayList<Sound> getSounds() {
		return sounds;
	}

	public ArrayList<Webviewer> getWebviewers() {
		return webviewers;
	}
}
