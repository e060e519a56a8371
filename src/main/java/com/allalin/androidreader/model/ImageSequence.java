package com.allalin.androidreader.model;

import java.util.ArrayList;

/**
 * Images shown one after another at the element's bounds. The images are file names under
 * basepath; interval is in seconds.
 */
public class ImageSequence extends PageElement {

	private static final long serialVersionUID = 1L;

	public String basepath = "";
	public ArrayList<String> images = new ArrayList<String>();
	public double interval = 1;
	public boolean loop, autoplay, tapToAdvance;

	public String getBasepath() {
		return basepath;
	}

	public ArrayList<String> getImages() {
		return images;
	}

	public double getInterval() {
		return interval;
	}

	public boolean isLoop() {
		return loop;
	}

	public boolean isAutoplay() {
		return autoplay;
	}

	public boolean isTapToAdvance() {
		return tapToAdvance;
	}
}
