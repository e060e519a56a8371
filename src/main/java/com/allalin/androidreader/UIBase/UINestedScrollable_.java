/*
 * Keeps two deprecated scrollable factory methods that now only write a debug log entry and build
 * nothing.
 */
package com.allalin.androidreader.UIBase;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Scrollable;

@Deprecated
public class UINestedScrollable_  {

	public void createDynamicScrollable_(TwixlReaderAndroidActivity activity,
			Scrollable s) {
		TMLog.ed(UINestedScrollable_.class,"createDynamicScrollable");
	}

	public void createDynamicZoomScrollable_(TwixlReaderAndroidActivity activity,
			Scrollable s) {
		TMLog.ed(UINestedScrollable_.class,"createDynamicScrollable");
	}

}
