/*
 * Reads the app settings from assets/settings.plist into a static dictionary the first time any
 * getter asks for a key, and answers later calls from that cached copy. The typed getters all go
 * through get and return their default when the key is absent or holds another kind of value.
 */
package com.allalin.androidreader.extra;

import com.allalin.androidreader.ReaderApplication;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import java.io.InputStream;

/**
 * The app settings, read once from assets/settings.plist (a dictionary at the root). A missing
 * file or key gives the default.
 */
public class PlistProperties {

	/**
	 * Null until the first get; after that never null, since a failed read leaves an empty
	 * dictionary.
	 */
	private static NSDictionary settings;

	private static NSObject get(String key) {
		TMLog.ed(PlistProperties.class, "get");
		if (settings == null) {
			try {
				InputStream in = ReaderApplication.getAppContext().getAssets().open("settings.plist");
				try {
					// A root that is not a dictionary fails the cast, and the catch below handles
					// that like a missing file.
					settings = (NSDictionary) PropertyListParser.parse(in);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				TMLog.e(PlistProperties.class, "Failed to read settings.plist", e);
				// The empty dictionary is kept, so the file is not read again and every key gives
				// its getter's default.
				settings = new NSDictionary();
			}
		}
		return settings.objectForKey(key);
	}

	public static String getString(String key, String defaultValue) {
		TMLog.ed(PlistProperties.class, "getString");
		NSObject value = get(key);
		// Any kind of value is turned into text with toString, so a number stored under the key
		// comes back as its text.
		return value == null ? defaultValue : value.toString();
	}

	public static boolean getBoolean(String key, boolean defaultValue) {
		TMLog.ed(PlistProperties.class, "getBoolean");
		NSObject value = get(key);
		// Only an NSNumber counts, so a string such as "true" under the key gives the default.
		return value instanceof NSNumber ? ((NSNumber) value).boolValue() : defaultValue;
	}

	public static Double getDouble(String key, double defaultValue) {
		TMLog.ed(PlistProperties.class, "getDouble");
		NSObject value = get(key);
		return value instanceof NSNumber ? ((NSNumber) value).doubleValue() : defaultValue;
	}

	/**
	 * Debug overlay: draws the areas of interactive elements.
	 */
	public static boolean showInteractiveElements() {
		TMLog.ed(PlistProperties.class, "showInteractiveElements");
		return getBoolean("ShowInteractiveElements", false);
	}

	public static String getNavigationBarBackgroundColor() {
		TMLog.ed(PlistProperties.class, "getNavigationBarBackgroundColor");
		return getString("NavigationBarBackgroundColor", "#000000");
	}

	public static String getNavigationBarForegroundColor() {
		TMLog.ed(PlistProperties.class, "getNavigationBarForegroundColor");
		return getString("NavigationBarForegroundColor", "#FFFFFF");
	}
}
