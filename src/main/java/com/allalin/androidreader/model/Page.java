package com.allalin.androidreader.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One page of an article: its image or PDF (full), its number (1-based, the PDF page for a PDF),
 * its size in page units and its elements. A long page is taller than the screen and scrolls.
 */
public class Page implements Serializable {

	private static final long serialVersionUID = 1L;

	public String number = "1";
	public String full = "";
	public double width, height;
	public boolean longPage;
	public ArrayList<Movie> movies = new ArrayList<Movie>();
	public ArrayList<Sound> sounds = new ArrayList<Sound>();
	public ArrayList<Webviewer> webviewers = new ArrayList<Webviewer>();
	public ArrayList<ImageSequence> imagessequences = new ArrayList<ImageSequence>();
	public ArrayList<Scrollable> scrollables = new ArrayList<Scrollable>();
	public ArrayList<Multistate> multistates = new ArrayList<Multistate>();
	public ArrayList<TMButton> buttons = new ArrayList<TMButton>();

	public String getNumber() {
		return number;
	}

	public String getFull() {
		return full;
	}

	public double getWidth() {
		return width;
	}

	public double getHeight() {
		return height;
	}

	public boolean isLongPage() {
		return longPage;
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

	public ArrayList<ImageSequence> getImagessequences() {
		return imagessequences;
	}

	public ArrayList<Scrollable> getScrollables() {
		return scrollables;
	}

	public ArrayList<Multistate> getMultistates() {
		return multistates;
	}

	public ArrayList<TMButton> getButtons() {
		return buttons;
	}
}
