package com.allalin.androidreader;

import android.app.Activity;

import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.Publication;

import java.util.ArrayList;

/**
 * Reading events. No analytics service is served, so each event is built from the reader's state
 * (product title, article, page, orientation and the link or PDF concerned) and logged through
 * TMLog. Nothing is logged before initAnalytics, nor for the library app type.
 */
public class Analytics {

	private static boolean initialized;

	public static void initAnalytics(Activity activity) {
		TMLog.ed(Analytics.class, "initAnalytics");
		initialized = true;
		event("init " + activity.getClass().getSimpleName());
	}

	/**
	 * true for a page swipe inside an article, false for a swipe to another article.
	 */
	public static void trackPageView(boolean pageInArticle) {
		TMLog.ed(Analytics.class, "trackPageView");
		event((pageInArticle ? "page_view" : "article_view") + readerState());
	}

	public static void trackPageView(boolean pageInArticle, String type, String url) {
		TMLog.ed(Analytics.class, "trackPageView link");
		event(type + readerState() + " url=" + url);
	}

	/**
	 * page is 1-based.
	 */
	public static void trackPdfPageView(String issueIdentifier, int page, boolean isPortrait, String pdfName) {
		TMLog.ed(Analytics.class, "trackPdfPageView");
		event("pdf_page_view issue=" + issueIdentifier + " pdf=" + pdfName + " page=" + page + " orientation="
				+ (isPortrait ? "portrait" : "landscape"));
	}

	public static void onPdfStart(String issueIdentifier) {
		TMLog.ed(Analytics.class, "onPdfStart");
		event("pdf_start issue=" + issueIdentifier);
	}

	public static void onPdfStop(String issueIdentifier) {
		TMLog.ed(Analytics.class, "onPdfStop");
		event("pdf_stop issue=" + issueIdentifier);
	}

	public static void onResume() {
		TMLog.ed(Analytics.class, "onResume");
		event("resume" + readerState());
	}

	public static void onPause() {
		TMLog.ed(Analytics.class, "onPause");
		event("pause" + readerState());
	}

	public static void onStart() {
		TMLog.ed(Analytics.class, "onStart");
		event("start" + readerState());
	}

	public static void onStop() {
		TMLog.ed(Analytics.class, "onStop");
		event("stop" + readerState());
	}

	/**
	 * The product, the current article's name (or index), the 1-based page and the orientation.
	 */
	private static String readerState() {
		ArrayList<Article> articles = TwixlReaderAndroidActivity.articles;
		int index = ReaderApplication.currentArticle;
		String article = (articles != null && index < articles.size()) ? articles.get(index).getName() : String.valueOf(index);
		return " product=" + ReaderApplication.productTitle + " article=" + article + " page=" + (ReaderApplication.getCurrentPagePosition() + 1)
				+ " orientation=" + (TwixlReaderAndroidActivity.isPortrait ? "portrait" : "landscape");
	}

	private static void event(String text) {
		if (initialized && ReaderApplication.appType != Publication.Type.library) {
			TMLog.i(Analytics.class, "Event: " + text);
		}
	}
}
