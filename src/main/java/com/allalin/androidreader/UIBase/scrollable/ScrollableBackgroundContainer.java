package com.allalin.androidreader.UIBase.scrollable;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Holds a scrollable's content image views, placed by their margins, with the interactive
 * container above them.
 */
public class ScrollableBackgroundContainer extends RelativeLayout {

	public ScrollableBackgroundContainer(Context context) {
		super(context);
	}
}
