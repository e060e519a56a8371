/*
 * Static entry points that act on the reader activity held in ReaderApplication.readeractivity:
 * one adds a custom view to that activity's main layout, the other finishes it, optionally
 * resetting the application first. Both leave the activity alone when the reference is null.
 */
package com.allalin.androidreader.staticlib;

import android.view.View;

import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.core.PublicationRootView;
import com.allalin.androidreader.extra.TMLog;

public class TwixlPublisherAPI {

    public static final String BUILD = "20249";
    public static final String VERSION = "4.2.1";

    public static void addCustomView(android.view.View customview) {
        TMLog.ed(TwixlPublisherAPI.class, "addCustomView");
        // The main layout is cast to PublicationRootView, so the activity must use that view type
        // for R.id.mainlayout.
        if (ReaderApplication.readeractivity != null) {
            ((PublicationRootView) ReaderApplication.readeractivity.findViewById(R.id.mainlayout)).addCustomView(customview);
        }
    }

    public static void stopPublication(boolean backToIssueOverview) {
        TMLog.ed(TwixlPublisherAPI.class, "stopPublication");

        if (backToIssueOverview) {
            // Runs before the null check, so the reset happens even when no reader activity is
            // open.
            ReaderApplication.reset();
        }

        if(ReaderApplication.readeractivity != null) {
            ReaderApplication.readeractivity.finish();
        }
    }
}
