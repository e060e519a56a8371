package com.allalin.androidreader.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;

/**
 * The root of the reader screen (layout main). It holds the pager's layout and the host's custom
 * views, and pauses and resumes the web views inside it with the activity.
 */
public class PublicationRootView extends RelativeLayout {

	public PublicationRootView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Called once the publication has been parsed and its skeleton built.
	 */
	public void init(TwixlReaderAndroidActivity act) {
		TMLog.ed(getClass(), "init");
	}

	public void onResume() {
		TMLog.ed(getClass(), "onResume");
		pauseOrResumeWebViews(this, false);
	}

	public void onPause() {
		TMLog.ed(getClass(), "onPause");
		pauseOrResumeWebViews(this, true);
	}

	/**
	 * Shows a view handed over by the host (TwixlPublisherAPI.addCustomView) on top of the reader.
	 */
	public void addCustomView(View customView) {
		TMLog.ed(getClass(), "addCustomView");
		addView(customView);
	}

	private void pauseOrResumeWebViews(ViewGroup group, boolean pause) {
		TMLog.ed(getClass(), "pauseOrResumeWebViews");
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof WebView) {
				if (pause) {
					((WebView) child).onPause();
				} else {
					((WebView) child).onResume();
				}
			} else if (child instanceof ViewGroup) {
				pauseOrResumeWebViews((ViewGroup) child, pause);
			}
		}
	}
}
