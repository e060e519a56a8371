package com.allalin.androidreader.model;

import com.allalin.androidreader.Util;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An article: a vertical stack of pages, one list per orientation, and optional background music
 * played while the article is shown.
 */
public class Article implements Serializable {

	private static final long serialVersionUID = 1L;

	public String name = "";
	public String backgroundMusic;
	public ArrayList<Page> portraitPages = new ArrayList<Page>();
	public ArrayList<Page> landscapePages = new ArrayList<Page>();

	public String getName() {
		return name;
	}

	/**
	 * The url of the background music, or null.
	 */
	public String getBackgroundMusic() {
		return backgroundMusic;
	}

	public ArrayList<Page> getPortraitPages() {
		return portraitPages;
	}

	public ArrayList<Page> getLandscapePages() {
		return landscapePages;
	}

	/**
	 * The number of pages for the current orientation.
	 */
	public int getPagescount() {
		return Util.getCorrectPages(this).size();
	}
}
