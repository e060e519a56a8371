package com.allalin.androidreader.util;

import android.content.Intent;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.pdf.PdfActivity;

import java.io.File;

/**
 * Opens PDF links in PdfActivity.
 */
public class PdfUtil {

	/**
	 * Finds the file of the url with FileLocator and starts PdfActivity on it. The file name
	 * without ".pdf" is the title, e.g. "docs/Annual Report.pdf" gives "Annual Report". The
	 * product title identifies the issue for Analytics, except in the library app type, which
	 * skips analytics.
	 */
	public static void handlePdf(TwixlReaderAndroidActivity act, String url) {
		TMLog.ed(PdfUtil.class, "handlePdf");
		File pdf = FileLocator.getPathForUrl(url, act, 0, 0, 0, false);

		String name = url.substring(url.lastIndexOf('/') + 1);
		Intent intent = new Intent(act, PdfActivity.class);
		intent.putExtra("path", pdf.getAbsolutePath());
		intent.putExtra("pdfName", name.substring(0, name.length() - ".pdf".length()));
		intent.putExtra("pdfPassword", "");
		if (ReaderApplication.appType != Publication.Type.library && ReaderApplication.productTitle != null) {
			intent.putExtra("issueIdentifier", ReaderApplication.productTitle);
		}
		act.startActivity(intent);
	}
}
