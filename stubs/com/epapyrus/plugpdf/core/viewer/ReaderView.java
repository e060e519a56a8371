/*
 * Stand-in for the commercial PDF library, which cannot be had here. It holds only the members
 * the reader calls. It has no licence key and opens no document.
 */
package com.epapyrus.plugpdf.core.viewer;

import android.content.Context;
import android.view.View;

/**
 * A plain, empty view. Unlicensed, openFile opens nothing, so no page is ever shown.
 */
public class ReaderView extends View {

	public ReaderView(Context context) {
		super(context);
	}

	public void setFitType(BasePlugPDFDisplay.FitType fitType) {
	}

	public void setPageDisplayMode(BasePlugPDFDisplay.PageDisplayMode mode) {
	}

	public void openFile(String path, String password) {
	}

	public void setReaderListener(ReaderListener listener) {
	}

	public void goToPage(int pageIndex) {
	}
}
