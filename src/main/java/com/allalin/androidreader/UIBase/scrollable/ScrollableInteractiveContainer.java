/*
 * Holds the content tied to a scrollable view and tears it down: cleanup walks the direct
 * children, drops bitmaps from image views and from image views one level inside frame layouts,
 * lets multistate flippers clean themselves up, then removes every child.
 */
package com.allalin.androidreader.UIBase.scrollable;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.allalin.androidreader.UIBase.multistate.MultistateViewFlipper;

public class ScrollableInteractiveContainer extends RelativeLayout {
	/*
	 * Container view for the interactive view
	 * This container will hold all content that is linked to this scrollview 
	 */
	public ScrollableInteractiveContainer(Context context){
		super(context);
	}

	public void cleanup(){
		for(int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if(view instanceof ImageView){
                ((ImageView) view).setImageBitmap(null);
            }else if(view instanceof MultistateViewFlipper){
            	((MultistateViewFlipper) view).cleanUp();
            }else if(view instanceof FrameLayout){
            	FrameLayout layout = (FrameLayout) view;
            	for (int j = 0; j < layout.getChildCount(); j++) {
                    if (layout.getChildAt(j) instanceof ImageView) {
                        ((ImageView) layout.getChildAt(j)).setImageBitmap(null);
                    }
            	}
            }
		}
		// Removal waits until after the loop, because removing children inside it would shift the
		// indexes being walked.
		removeAllViews();
	}
}
