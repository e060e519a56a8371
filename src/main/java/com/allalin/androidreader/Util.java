package com.allalin.androidreader;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.Page;

import java.util.ArrayList;

public class Util {

	/**
	 * "#FF0000" with opacity 0.5 gives red at alpha 128. The leading "#" may be left out.
	 */
	public static int getColorFromStringWithOpacity(String color, double opacity) {
		TMLog.ed(Util.class, "getColorFromStringWithOpacity");
		int rgb = Color.parseColor(color.startsWith("#") ? color : "#" + color);
		return Color.argb((int) Math.round(opacity * 255), Color.red(rgb), Color.green(rgb), Color.blue(rgb));
	}

	/**
	 * Lets the sensor turn the screen as the publication allows: any way for "both", otherwise
	 * only within "portrait" or "landscape".
	 */
	public static void resetSensorToOrientation(Activity activity) {
		TMLog.ed(Util.class, "resetSensorToOrientation");
		String orientations = TwixlReaderAndroidActivity.publicationsettings.getBothOrientations();
		if (orientations.equals("portrait")) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else if (orientations.equals("landscape")) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		}
	}

	/**
	 * The article's pages for the current orientation. An article with pages for one orientation
	 * only shows those in both.
	 */
	public static ArrayList<Page> getCorrectPages(Article article) {
		TMLog.ed(Util.class, "getCorrectPages");
		ArrayList<Page> pages = TwixlReaderAndroidActivity.isPortrait ? article.getPortraitPages() : article.getLandscapePages();
		if (pages.isEmpty()) {
			pages = TwixlReaderAndroidActivity.isPortrait ? article.getLandscapePages() : article.getPortraitPages();
		}
		return pages;
	}

	/**
	 * True when x, y lies in the area, edges included. Height comes before width.
	 */
	public static boolean tapAreaCheck(double x, double y, double left, double top, double height, double width) {
		TMLog.ed(Util.class, "tapAreaCheck");
		return x >= left && x <= left + width && y >= top && y <= top + height;
	}

	public static boolean hasNetworkConnection(Context context) {
		TMLog.ed(Util.class, "hasNetworkConnection");
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
