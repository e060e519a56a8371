package com.allalin.androidreader.UIBase.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Webviewer;

/**
 * A web viewer placed on a page. The caller adds getLayout() to the container at the element's
 * bounds.
 */
public class TMWebview {

	/**
	 * A link url holding this marker opens in the external browser; the marker is taken out first.
	 */
	public static String EXTERNAL_BROWSER_STRING = "#external";

	private WebView webview;

	public TMWebview(TwixlReaderAndroidActivity act, Webviewer w, RelativeLayout container) {
		TMLog.ed(getClass(), "TMWebview");
		webview = createWebView(act);
		webview.loadUrl(TMFile.getWebviewUrl(w.getUrl()));
	}

	/**
	 * A WebView with JavaScript on that keeps followed links inside itself.
	 */
	static WebView createWebView(TwixlReaderAndroidActivity act) {
		TMLog.ed(TMWebview.class, "createWebView");
		WebView wv = new WebView(act);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebViewClient(new WebViewClient());
		return wv;
	}

	public WebView getLayout() {
		TMLog.ed(getClass(), "getLayout");
		return webview;
	}
}
