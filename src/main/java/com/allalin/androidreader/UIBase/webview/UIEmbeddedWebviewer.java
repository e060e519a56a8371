package com.allalin.androidreader.UIBase.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.allalin.androidreader.R;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;

/**
 * The full-screen web viewer of a link, the root of layout embedded_webview. The activity adds it
 * to its root; the close control and the back key remove it with hide().
 */
public class UIEmbeddedWebviewer extends RelativeLayout {

	private TwixlReaderAndroidActivity mActivity;

	public UIEmbeddedWebviewer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Loads the url, which the caller has already made loadable.
	 */
	public void attendWebviewer(final TwixlReaderAndroidActivity act, String url) {
		TMLog.ed(getClass(), "attendWebviewer");
		mActivity = act;

		WebView webview = (WebView) findViewById(R.id.embeddedWebview);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient());
		webview.loadUrl(url);

		findViewById(R.id.embeddedWebviewClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				act.hideEmbeddedWebviewer();
			}
		});
	}

	/**
	 * Removes the viewer and clears EmbeddedWebviewerShown.
	 */
	public void hide() {
		TMLog.ed(getClass(), "hide");
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
		mActivity.EmbeddedWebviewerShown = false;
	}
}
