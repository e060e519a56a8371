package com.allalin.androidreader.model;

import android.widget.RelativeLayout;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.TMLog;

import java.io.Serializable;

/**
 * Base of every positioned element of a page. Position and size are in page units (the units of
 * the publication XML); the scaled getters give screen pixels.
 */
public class PageElement implements Serializable {

	private static final long serialVersionUID = 1L;

	public double x, y, w, h;

	/**
	 * Set for the buttons, movies, sounds and web viewers of a Scrollable. Their coordinates are
	 * relative to the scrollable content, so the page offsets are not added.
	 */
	public boolean inScrollable;

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getW() {
		return w;
	}

	public double getH() {
		return h;
	}

	public int getScaledW() {
		return (int) Math.round(w * ReaderApplication.scale);
	}

	public int getScaledH() {
		return (int) Math.round(h * ReaderApplication.scale);
	}

	/**
	 * x 100 at scale 1.5 with offsetX 20 gives 170. Inside a scrollable the offset is left out.
	 */
	public int getScaledX() {
		TMLog.ed(getClass(), "getScaledX");
		if (inScrollable) {
			return (int) Math.round(x * ReaderApplication.scale);
		}
		return (int) Math.round(x * ReaderApplication.scale + ReaderApplication.offsetX);
	}

	/**
	 * Pages of an article are stacked one screen height apart, so the current page's position is
	 * added to the page offset. Inside a scrollable both are left out.
	 */
	public int getScaledY() {
		TMLog.ed(getClass(), "getScaledY");
		if (inScrollable) {
			return (int) Math.round(y * ReaderApplication.scale);
		}
		return (int) Math.round(y * ReaderApplication.scale + ReaderApplication.offsetY + ReaderApplication.getCurrentPagePosition()
				* ReaderApplication.height);
	}

	/**
	 * Scaled size with the scaled position as margins; a negative position becomes 0.
	 */
	public RelativeLayout.LayoutParams getAboveZeroLayoutParams() {
		TMLog.ed(getClass(), "getAboveZeroLayoutParams");
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getScaledW(), getScaledH());
		params.setMargins(Math.max(0, getScaledX()), Math.max(0, getScaledY()), 0, 0);
		return params;
	}
}
