package com.allalin.androidreader.extra;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.allalin.androidreader.UIBase.webview.TMWebview;

/**
 * Starts the app that handles a link. A missing app throws ActivityNotFoundException, which the
 * caller reports.
 */
public class ActivityLauncher {

	/**
	 * Opens the mail app with a "mailto:" url.
	 */
	public static void launchMail(Activity act, String url) {
		TMLog.ed(ActivityLauncher.class, "launchMail");
		act.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
	}

	/**
	 * Opens the dialer. A "callto:" url is dialled as "tel:", e.g. "callto:123" gives "tel:123".
	 */
	public static void launchCall(Activity act, String url) {
		TMLog.ed(ActivityLauncher.class, "launchCall");
		if (url.startsWith("callto:")) {
			url = "tel:" + url.substring("callto:".length());
		}
		act.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
	}

	/**
	 * Opens the external browser. The marker that asked for it is taken out of the url first.
	 */
	public static void launchBrowser(Activity act, String url) {
		TMLog.ed(ActivityLauncher.class, "launchBrowser");
		url = url.replace(TMWebview.EXTERNAL_BROWSER_STRING, "");
		act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
