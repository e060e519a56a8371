package com.allalin.androidreader.model;

/**
 * A movie on a page or in a scrollable. A fresh Movie has id -1 and means "no movie". Serializable
 * only (not Parcelable), so it goes into an Intent unambiguously.
 */
public class Movie extends PageElement {

	private static final long serialVersionUID = 1L;

	public int id = -1;
	public String url = "";
	/** Delay before an autoplay movie starts, in milliseconds. */
	public double delay;
	public boolean autoplay, playFullscreen, showControls, loop, returnToPosterFrame;

	public int getId() {
		return id;
	}

	public String getUrl() {
		return url;
	}

	public double getDelay() {
		return delay;
	}

	public boolean isAutoplay() {
		return autoplay;
	}

	public boolean isPlayFullscreen() {
		return playFullscreen;
	}

	public boolean isShowControls() {
		return showControls;
	}

	public boolean isLoop() {
		return loop;
	}

	public boolean isReturnToPosterFrame() {
		return returnToPosterFrame;
	}
}
