package com.allalin.androidreader.extra;

import android.net.Uri;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.model.Publication;

/**
 * Turns publication urls into urls a WebView can load.
 */
public class TMFile {

	/**
	 * A url with a scheme (http:, mailto:, file:, ...) is returned as it is. A relative url names a
	 * publication file: magazine builds read it from the bundled assets, everything else goes
	 * through FileLocator, e.g. "web/index.html" gives "file:///.../web/index.html".
	 */
	public static String getWebviewUrl(String url) {
		TMLog.ed(TMFile.class, "getWebviewUrl");

		if (Uri.parse(url).getScheme() != null) {
			return url;
		}

		if (ReaderApplication.appType == Publication.Type.magazine) {
			return "file:///android_asset/magazine/" + url;
		}

		return Uri.fromFile(FileLocator.getPathForUrl(url, ReaderApplication.readeractivity, 0, 0, 0, false)).toString();
	}
}
