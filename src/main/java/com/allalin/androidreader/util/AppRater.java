package com.allalin.androidreader.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.allalin.androidreader.R;
import com.allalin.androidreader.extra.TMLog;

/**
 * Counts launches in the shared preferences "apprater" and, at launch LAUNCHES_UNTIL_PROMPT, asks
 * once to rate the app. Rating opens the store page of this package. Either answer, or closing
 * the dialog, ends the asking for good.
 */
public class AppRater {

	public static final String PREFS = "apprater";
	public static final String LAUNCH_COUNT = "launch_count";
	public static final String DONT_SHOW_AGAIN = "dontshowagain";
	public static final int LAUNCHES_UNTIL_PROMPT = 5;

	public static void app_launched(final Activity act) {
		TMLog.ed(AppRater.class, "app_launched");
		SharedPreferences prefs = act.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs.getBoolean(DONT_SHOW_AGAIN, false)) {
			return;
		}

		int launches = prefs.getInt(LAUNCH_COUNT, 0) + 1;
		// The flag is stored before the dialog shows, so the question comes only once.
		boolean ask = launches >= LAUNCHES_UNTIL_PROMPT;
		prefs.edit().putInt(LAUNCH_COUNT, launches).putBoolean(DONT_SHOW_AGAIN, ask).apply();

		if (ask) {
			new AlertDialog.Builder(act).setTitle(R.string.rate_title).setMessage(R.string.rate_message)
					.setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							act.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("https://play.google.com/store/apps/details?id=" + act.getPackageName())));
						}
					}).setNegativeButton(R.string.rate_never, null).show();
		}
	}
}
