package com.allalin.androidreader.model;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.allalin.androidreader.extra.TMLog;

/**
 * A sound area. Sounds flagged auto start with the page, after their delay.
 */
public class Sound extends PageElement {

	private static final long serialVersionUID = 1L;

	public String url = "";
	/** Delay before an auto sound starts, in milliseconds. */
	public double delay;
	public boolean auto;

	public String getUrl() {
		return url;
	}

	public double getDelay() {
		return delay;
	}

	public boolean isAuto() {
		return auto;
	}

	/**
	 * A transparent view placed at the sound's bounds.
	 */
	public View createEmptyView(Context context) {
		TMLog.ed(getClass(), "createEmptyView");
		View view = new View(context);
		view.setBackgroundColor(Color.TRANSPARENT);
		view.setLayoutParams(getAboveZeroLayoutParams());
		return view;
	}
}
