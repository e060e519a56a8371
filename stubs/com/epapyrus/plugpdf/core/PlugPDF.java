/*
 * Stand-in for the commercial PDF library, which cannot be had here. It holds only the members
 * the reader calls. It has no licence key and opens no document.
 */
package com.epapyrus.plugpdf.core;

import android.content.Context;

public class PlugPDF {

	/**
	 * The licence check always refuses: no key is valid for the stand-in.
	 */
	public static void init(Context context, String licenseKey) {
		throw new PlugPDFException.InvalidLicense("No licence for the PDF library stand-in");
	}

	public static void setUpdateCheckEnabled(boolean enabled) {
	}
}
