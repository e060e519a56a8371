package com.allalin.androidreader.UIBase;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.webview.TMWeboverlay;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.Page;

/**
 * Runs one button action; the constructor does the work. A "weblink" hands its link to
 * doWeblink, which routes it (PDF, mail, page link, web viewer...). A "weboverlay" opens its link
 * in a web overlay over the page. Other kinds are only logged.
 */
public class UIAction {

	public UIAction(TwixlReaderAndroidActivity activity, Action action, Page currentPage) {
		TMLog.ed(getClass(), "UIAction " + action.getType());
		if ("weblink".equals(action.getType())) {
			activity.doWeblink(action.getUrl());
		} else if ("weboverlay".equals(action.getType())) {
			new TMWeboverlay(activity, action.getUrl());
		} else {
			TMLog.w(getClass(), "Unknown action type: " + action.getType());
		}
	}
}
