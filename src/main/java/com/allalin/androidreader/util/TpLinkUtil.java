package com.allalin.androidreader.util;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;

/**
 * Recognises the links that move inside the publication. "tp-pagelink://article/page" and
 * "navto://article#pageIndex" go to the activity's checkForTpPagelink, "tp-back://" goes back in
 * the reading history.
 */
public class TpLinkUtil {

	public static final String PAGELINK = "tp-pagelink://";
	public static final String NAVTO = "navto://";
	public static final String BACKLINK = "tp-back://";

	/**
	 * Returns true when the url was one of these links and has been handled, false for any other
	 * url.
	 */
	public static boolean tpLinkDetect(TwixlReaderAndroidActivity activity, String url) {
		TMLog.ed(TpLinkUtil.class, "tpLinkDetect");
		String lower = url.toLowerCase();
		if (lower.startsWith(BACKLINK)) {
			activity.goBack();
			return true;
		}
		if (lower.startsWith(PAGELINK) || lower.startsWith(NAVTO)) {
			activity.checkForTpPagelink(url);
			return true;
		}
		return false;
	}
}
