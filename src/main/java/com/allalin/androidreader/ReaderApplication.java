package com.allalin.androidreader;

import android.app.Application;
import android.content.Context;
import android.util.SparseIntArray;

import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.Properties;
import com.allalin.androidreader.model.Publication;

import java.util.ArrayList;

/**
 * The application. It holds the static state of the reader: the screen, scale and offsets, the
 * current article and the page shown in each article.
 */
public class ReaderApplication extends Application {

	private static Context context;

	public static TwixlReaderAndroidActivity readeractivity;
	public static Publication.Type appType;
	/**
	 * The app settings.
	 */
	public static Properties properties = new Properties();

	/**
	 * Screen size in pixels, page scale and the offsets that centre the scaled page.
	 */
	public static double width, height, scale = 1, offsetX, offsetY;
	public static float screenDensity = 1;

	public static int currentArticle, previousArticle;
	/**
	 * Article index to the 0-based page shown in that article.
	 */
	public static SparseIntArray articlemap = new SparseIntArray();
	public static String currentArticleType = "normal";

	public static boolean isKindleFire, lowMemoryDevice, showAnoyingScreen;
	public static String subPath = "", productTitle = "";

	@Override
	public void onCreate() {
		super.onCreate();
		TMLog.ed(getClass(), "onCreate");
		context = getApplicationContext();
		screenDensity = getResources().getDisplayMetrics().density;
	}

	public static Context getAppContext() {
		return context;
	}

	/**
	 * The 0-based page of the current article.
	 */
	public static int getCurrentPagePosition() {
		return articlemap.get(currentArticle);
	}

	/**
	 * Puts the reader state back to a fresh start. The app context, screen density, settings and
	 * the open reader stay.
	 */
	public static void reset() {
		TMLog.ed(ReaderApplication.class, "reset");
		appType = null;
		width = 0;
		height = 0;
		scale = 1;
		offsetX = 0;
		offsetY = 0;
		currentArticle = 0;
		previousArticle = 0;
		articlemap = new SparseIntArray();
		currentArticleType = "normal";
		isKindleFire = false;
		lowMemoryDevice = false;
		showAnoyingScreen = false;
		subPath = "";
		productTitle = "";
		TwixlReaderAndroidActivity.articles = new ArrayList<Article>();
		TwixlReaderAndroidActivity.publicationsettings = new Publication();
		TwixlReaderAndroidActivity.publicationFilename = "publication.xml";
		FileLocator.reset();
	}
}
