package com.allalin.androidreader.util;

import com.allalin.androidreader.extra.TMLog;

import java.text.Normalizer;
import java.util.Locale;

public class StringUtil {

	/**
	 * Lower case, accents dropped, every run of other characters than letters, digits and
	 * underscores becomes one "-", e.g. "Été 2 Story" gives "ete-2-story" and "Intro_1002" gives
	 * "intro_1002".
	 */
	public static String slug(String text) {
		TMLog.ed(StringUtil.class, "slug");
		if (text == null) {
			return "";
		}
		String plain = Normalizer.normalize(text.trim(), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
		return plain.toLowerCase(Locale.US).replaceAll("[^a-z0-9_]+", "-").replaceAll("^-+|-+$", "");
	}

	/**
	 * True when Integer.parseInt accepts the text.
	 */
	public static boolean isInteger(String text) {
		TMLog.ed(StringUtil.class, "isInteger");
		try {
			Integer.parseInt(text);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
