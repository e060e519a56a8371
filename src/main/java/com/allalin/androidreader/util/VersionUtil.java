package com.allalin.androidreader.util;

import android.app.AlertDialog;

import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.staticlib.TwixlPublisherAPI;

/**
 * Warns once when the publication needs a newer reader: its version (e.g. "4.0") is compared
 * part by part with the reader's TwixlPublisherAPI.VERSION. A publication without a version gets
 * no warning.
 */
public class VersionUtil {

	private static boolean didShow = false;
	private static AlertDialog warning;

	public static void showVersionWarningIfNeeded() {
		TMLog.ed(VersionUtil.class, "showVersionWarningIfNeeded");
		String version = TwixlReaderAndroidActivity.publicationsettings.getVersion();
		if (didShow || version == null || version.isEmpty() || compareVersions(version, TwixlPublisherAPI.VERSION) <= 0) {
			return;
		}

		didShow = true;
		TwixlReaderAndroidActivity act = ReaderApplication.readeractivity;
		warning = new AlertDialog.Builder(act).setMessage(act.getString(R.string.version_warning, version, TwixlPublisherAPI.VERSION))
				.setPositiveButton("Ok", null).show();
	}

	public static boolean isShowing() {
		TMLog.ed(VersionUtil.class, "isShowing");
		return warning != null && warning.isShowing();
	}

	/**
	 * Lets the warning show again, e.g. on the screen that replaces a destroyed one.
	 */
	public static void resetDidShow() {
		TMLog.ed(VersionUtil.class, "resetDidShow");
		didShow = false;
	}

	/**
	 * Negative, zero or positive as a is older than, equal to or newer than b. Missing parts count
	 * as 0, so "4.2" equals "4.2.0" and "4.10" is newer than "4.9".
	 */
	static int compareVersions(String a, String b) {
		TMLog.ed(VersionUtil.class, "compareVersions");
		String[] pa = a.trim().split("\\.");
		String[] pb = b.trim().split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			int va = i < pa.length ? Integer.parseInt(pa[i]) : 0;
			int vb = i < pb.length ? Integer.parseInt(pb[i]) : 0;
			if (va != vb) {
				return va - vb;
			}
		}
		return 0;
	}
}
