package com.allalin.androidreader.UIBase.webview;

import android.graphics.Color;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;

/**
 * A web page over the whole reader, opened by a button action. The constructor shows it. Its close
 * button is tagged "closeview" and clicks on it go to the activity.
 */
public class TMWeboverlay extends RelativeLayout {

	private TwixlReaderAndroidActivity mActivity;

	public TMWeboverlay(TwixlReaderAndroidActivity act, String url) {
		super(act);
		TMLog.ed(getClass(), "TMWeboverlay");
		mActivity = act;
		setBackgroundColor(Color.argb(160, 0, 0, 0));

		// The page stays visible as a dimmed border of 20 dp around the web page.
		int margin = (int) (20 * ReaderApplication.screenDensity);
		WebView webview = TMWebview.createWebView(act);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.setMargins(margin, margin, margin, margin);
		addView(webview, lp);
		webview.loadUrl(TMFile.getWebviewUrl(url));

		ImageButton close = new ImageButton(act);
		close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		close.setTag("closeview");
		close.setOnClickListener(act);
		RelativeLayout.LayoutParams closeLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		closeLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		addView(close, closeLp);

		TwixlReaderAndroidActivity.root.addView(this, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		TwixlReaderAndroidActivity.root.bringChildToFront(this);
		act.mWeboverlay = this;
		act.isWeboverlayShown = true;
	}

	/**
	 * Removes the overlay, if still shown, and clears the activity's overlay state.
	 */
	public void hide() {
		TMLog.ed(getClass(), "hide");
		if (getParent() != null) {
			((RelativeLayout) getParent()).removeView(this);
		}
		mActivity.mWeboverlay = null;
		mActivity.isWeboverlayShown = false;
	}
}
