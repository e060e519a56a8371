/*
 * Stand-in for the commercial PDF library, which cannot be had here. It holds only the members
 * the reader calls. It has no licence key and opens no document.
 */
package com.epapyrus.plugpdf.core.viewer;

import android.view.MotionEvent;

public interface ReaderListener {

	void onSingleTapUp(MotionEvent e);

	void onDoubleTapUp(MotionEvent e);

	void onLongPress(MotionEvent e);

	void onScroll(int x, int y);

	void onLoadFinish(DocumentState.OPEN state);

	void onGoToPage(int page, int pageCount);

	void onChangeZoom(double zoom);

	void onSearchFinish(boolean found);

	void onChangeDisplayMode(BasePlugPDFDisplay.PageDisplayMode mode, int pageIndex);
}
