/*
 * Keeps a linked ScrollableView in step with this list: every scroll delta is added to totalX and
 * totalY, and the linked view is scrolled to those totals. scrollToTop and scrollToBottom jump the
 * list, then post the linked view's update one millisecond later so it runs after the jump has
 * been handled.
 */
package com.allalin.androidreader.UIBase.scrollable;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.allalin.androidreader.extra.TMLog;

@Deprecated
public class ScrollableRecyclerview_ extends RecyclerView {
    /**
     * Running scroll totals in pixels, changed only by onScrolled deltas and the two jump methods.
     */
    public int totalX = 0;
    public int totalY = 0;
    ScrollableView interactiveScrollview;

    public ScrollableRecyclerview_(Context context, ScrollableView interactiveScrollview) {
        super(context);
        this.interactiveScrollview = interactiveScrollview;
        this.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                totalY += dy;
                totalX += dx;
                if (ScrollableRecyclerview_.this.interactiveScrollview != null) {
                    ScrollableRecyclerview_.this.interactiveScrollview.scrollTo(totalX, totalY);
                }
            }
        });
    }

    public int getVerticalOffset() {
        return computeVerticalScrollOffset();
    }

    public void scrollToTop() {
        TMLog.ed(getClass(), "scrollToTop");
        // Resets the vertical total so later deltas count from the top.
        totalY = 0;
        scrollToPosition(0);
        if (interactiveScrollview != null) {
            interactiveScrollview.postDelayed(new Runnable() {
                @Override
                public void run() {
                    interactiveScrollview.scrollTo(totalX, 0);
                }
            }, 1);
        }
    }

    public void scrollToBottom() {
        TMLog.ed(getClass(), "scrollToBottom");
        // Jumps to the last row; the adapter must already be set.
        this.scrollToPosition(getAdapter().getItemCount() - 1);
        if (interactiveScrollview != null) {
            interactiveScrollview.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Sets totalY to the offset measured after the jump, so later deltas continue
                    // from the bottom.
                    totalY = getVerticalOffset();
                    interactiveScrollview.scrollTo(totalX, totalY);
                }
            }, 1);
        }
    }

}
