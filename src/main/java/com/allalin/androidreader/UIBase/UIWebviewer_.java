/*
 * Deprecated builder that places a web viewer inside an interactive container when constructed.
 */
package com.allalin.androidreader.UIBase;

import android.widget.RelativeLayout;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.webview.TMWebview;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Webviewer;

@Deprecated
public class UIWebviewer_  {

	public UIWebviewer_(TwixlReaderAndroidActivity activity,
			Webviewer w, RelativeLayout interactiveContainer) {
		TMLog.ed(this.getClass(),"createUIWebviewer");
		// Model coordinates are scaled and rounded to pixels; x 100 at scale 1.5 becomes 150.
		int webviewerx = (int) Math.round(w.getX() * ReaderApplication.scale);
		int webviewery = (int) Math.round(w.getY() * ReaderApplication.scale);
		int webviewerw = (int) Math.round(w.getW() * ReaderApplication.scale);
		int webviewerh = (int) Math.round(w.getH() * ReaderApplication.scale);

		// The container's tag must be set, since equals is called on it; a "default" tag selects
		// the layout params used for default pages.
		boolean defaultPage = interactiveContainer.getTag().equals("default");

		RelativeLayout.LayoutParams lp = activity.getRelativeParam(webviewerx,
				webviewery, webviewerw, webviewerh, defaultPage);

		// The TMWebview wrapper is built from the model and container, and its layout is added
		// with the computed position and size.
		TMWebview wv = new TMWebview(activity, w, interactiveContainer);

		interactiveContainer.addView(wv.getLayout(), lp);
	}

}
