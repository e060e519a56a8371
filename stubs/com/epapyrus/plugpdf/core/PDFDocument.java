/*
 * Stand-in for the commercial PDF library, which cannot be had here. It holds only the members
 * the reader calls. It has no licence key and opens no document.
 */
package com.epapyrus.plugpdf.core;

import android.graphics.Bitmap;
import android.graphics.PointF;

public class PDFDocument {

	/**
	 * Unlicensed, no document is opened.
	 */
	public PDFDocument(String path, String password) {
		throw new PlugPDFException.InvalidLicense("Unlicensed: cannot open " + path);
	}

	public int getPageCount() {
		return 0;
	}

	/**
	 * x is the page width, y the page height.
	 */
	public PointF getPageSize(int pageIndex) {
		return new PointF();
	}

	/**
	 * The page drawn at width x height pixels, or null when it cannot be drawn.
	 */
	public Bitmap renderPage(int pageIndex, int width, int height, boolean transparency) {
		return null;
	}

	/**
	 * Frees the document's memory and file handle. The stand-in opens no document, so it holds
	 * neither.
	 */
	public void release() {
	}
}
