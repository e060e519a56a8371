/*
 * A ScrollView for a long page that refuses touch-down events and never takes gestures from its
 * children, so touches go to the views inside it.
 */
package com.allalin.androidreader.UIBase.longpage;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.allalin.androidreader.extra.TMLog;

/**
 * Custom ScrollView that ignores touch-down events and never intercepts touch events.
 */
@Deprecated
public class LockableScrollview_ extends ScrollView {

    public LockableScrollview_(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        TMLog.ed(getClass(), "onTouchEvent");
        int action = ev.getAction();
        TMLog.ed(getClass(), "Action:" + action);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Returning false on the down refuses the gesture, so this view is not sent the
                // later events of that gesture.
                return false;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        TMLog.ed(getClass(), "onInterceptTouchEvent");
        int action = ev.getAction();
        TMLog.ed(getClass(), "Action:" + action);
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                return false;
            case MotionEvent.ACTION_DOWN:
                return false;
            case MotionEvent.ACTION_UP:
                return false;
        }
        // Every action, listed or not, returns false, so child views keep all touch events.
        return false;
    }


}
