package com.allalin.androidreader.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.allalin.androidreader.extra.TMLog;

import java.lang.reflect.Field;

/**
 * A Scroller whose scrolls all take the same time, set into a ViewPager so that a page change
 * always takes that long.
 */
public class ViewPagerScroller extends Scroller {

	private int duration = 250;

	public ViewPagerScroller(Context context) {
		super(context, new DecelerateInterpolator());
	}

	/**
	 * ViewPager keeps its Scroller in the private field mScroller, so it is replaced by reflection.
	 */
	public void setViewPagerSpeed(int durationMs, ViewPager pager) {
		TMLog.ed(getClass(), "setViewPagerSpeed " + durationMs);
		this.duration = durationMs;
		try {
			Field scroller = ViewPager.class.getDeclaredField("mScroller");
			scroller.setAccessible(true);
			scroller.set(pager, this);
		} catch (Exception e) {
			TMLog.e(getClass(), "The pager keeps its own scroller", e);
		}
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy) {
		super.startScroll(startX, startY, dx, dy, duration);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int ignoredDuration) {
		super.startScroll(startX, startY, dx, dy, duration);
	}
}
