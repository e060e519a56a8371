package com.allalin.androidreader.UIBase.longpage;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Holds a long page's strip views, placed by their top margins, with the interactive container
 * above them.
 */
public class LongpageBackgroundContainer extends RelativeLayout {

	public LongpageBackgroundContainer(Context context) {
		super(context);
	}
}
