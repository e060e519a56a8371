package com.allalin.androidreader.UIBase.longpage;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.allalin.androidreader.UIBase.multistate.MultistateViewFlipper;
import com.allalin.androidreader.UIBase.scrollable.ScrollableView;

/**
 * Layout which contains the interactive elements of a long page.
 */
public class LongpageInteractiveContainer extends RelativeLayout {

    public LongpageInteractiveContainer(Context context) {
        super(context);
    }

    /**
     * Releases each child's own resources before removeAllViews, because after that the children
     * can no longer be reached through getChildAt.
     */
    public void cleanup() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // ImageView bitmaps, also those in a FrameLayout, are cleared, and ScrollableView and
            // MultistateViewFlipper run their own cleanup. Children of other types are simply
            // removed below.
            if(child instanceof ScrollableView){
                ((ScrollableView) child).cleanupInteractiveContainer();
            } else if (child instanceof ImageView) {
                ((ImageView) child).setImageBitmap(null);
            } else if(child instanceof MultistateViewFlipper){
                ((MultistateViewFlipper) child).cleanUp();
            } else if (child instanceof FrameLayout){
                FrameLayout frameLayout = (FrameLayout) child;
                for(int z = 0; z < frameLayout.getChildCount(); z++){
                    if (frameLayout.getChildAt(z) instanceof ImageView) {
                        ((ImageView) frameLayout.getChildAt(z)).setImageBitmap(null);
                    }
                }
            }
        }
        this.removeAllViews();

    }

}
