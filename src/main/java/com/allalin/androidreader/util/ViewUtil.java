package com.allalin.androidreader.util;

import android.view.View;

import com.allalin.androidreader.extra.TMLog;

public class ViewUtil {

	/**
	 * A view id that clashes with no id of the resources or of other generated views.
	 */
	public static int getNextViewId() {
		TMLog.ed(ViewUtil.class, "getNextViewId");
		return View.generateViewId();
	}
}
