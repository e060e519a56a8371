/*
 * A RecyclerView for a long page that takes over a gesture once it has moved vertically more than
 * the system touch slop from where it went down. Down events store the start point, later moves
 * are measured against it, and up or cancel end the drag.
 */
package com.allalin.androidreader.UIBase.longpage;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.allalin.androidreader.extra.TMLog;

/**
 * RecyclerView for a longpage which intercepts vertical drags beyond the touch slop.
 */
@Deprecated
public class LongpageRecyclerview_ extends RecyclerView {

    private boolean mDragging = false;
    private float mLastTouchX;
    private float mLastTouchY;
    private int mTouchSlop;
    private int totalY = 0;

    public LongpageRecyclerview_(Context context) {
        super(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        // Touch slop scaled to the screen density: how far a finger may move before the motion
        // counts as a drag.
        mTouchSlop = vc.getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        TMLog.ed(getClass(), "onInterceptTouchEvent");
        int action = ev.getAction();
        TMLog.ed(getClass(), "Action:" + action);
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                float y = ev.getY();
                int yDiff = (int) Math.abs(y - mLastTouchY);
                // Example: with a slop of 8 pixels, a move 10 pixels below the down point returns
                // true, which sends the rest of the gesture to onTouchEvent.
                if (yDiff > mTouchSlop) {
                    mDragging = true;
                    return true;
                }
                break;
            case MotionEvent.ACTION_DOWN:
                mLastTouchX = ev.getX();
                mLastTouchY = ev.getY();
                break;

            // Release the drag
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mDragging = false;
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        TMLog.ed(getClass(), "onTouchEvent");

        int action = event.getAction();
        TMLog.ed(getClass(), "Action:" + action);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Claiming the down without passing it on makes this view receive the following
                // moves of the gesture.
                return true;
            case MotionEvent.ACTION_MOVE:
                final float x = event.getX();
                final float y = event.getY();

                final float dy = mLastTouchY - y;

                if (!mDragging && Math.abs(dy) > mTouchSlop) {
                    mDragging = true;
                }

                // Once dragging, the reference point follows the finger, so each move is measured
                // from the previous one.
                if (mDragging) {
                    mLastTouchX = x;
                    mLastTouchY = y;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mDragging = false;
                break;
        }
        return super.onTouchEvent(event);
    }

    public int getVerticalOffset() {
        return computeVerticalScrollOffset();
    }


}
