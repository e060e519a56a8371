/*
 * Runs the publication reader. It reads the app type and paths from the launch intent and picks
 * the publication XML whose page size sets the scale and centring offsets. When no parsed articles
 * are in memory, a PublicationParsingTask parses it off the main thread; otherwise renderXML
 * builds one ScrollView per article for a ViewPager, where horizontal swipes change article and
 * vertical scrolling changes page. Most state is shared through static fields here and in
 * ReaderApplication (currentArticle, articlemap, scale, offsetX/offsetY, width/height), and every
 * render, tap hit-test and layout helper reads it. Rendering is kept to a window around the
 * current article and page, and each settled page starts its autoplay media and interactive
 * elements. Taps trigger movies, buttons and sounds or toggle the topbar, links jump within the
 * publication with a back history or go to external handlers, and in library mode navigation is
 * broadcast to the host app.
 */
package com.allalin.androidreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.epapyrus.plugpdf.core.PlugPDF;
import com.epapyrus.plugpdf.core.PlugPDFException;
import com.allalin.androidreader.UIBase.UIAction;
import com.allalin.androidreader.UIBase.UIBackgroundMusic;
import com.allalin.androidreader.UIBase.UIButton;
import com.allalin.androidreader.UIBase.UIMovie;
import com.allalin.androidreader.UIBase.UINestedMovie;
import com.allalin.androidreader.UIBase.UISound;
import com.allalin.androidreader.UIBase.imagesequence.UIImageSequence;
import com.allalin.androidreader.UIBase.longpage.LongpageScrollview;
import com.allalin.androidreader.UIBase.multistate.MultistateViewFlipper;
import com.allalin.androidreader.UIBase.scrollable.ScrollableView;
import com.allalin.androidreader.UIBase.scrollable.ScrollableZoomView;
import com.allalin.androidreader.UIBase.webview.TMWeboverlay;
import com.allalin.androidreader.UIBase.webview.TMWebview;
import com.allalin.androidreader.UIBase.webview.UIEmbeddedWebviewer;
import com.allalin.androidreader.core.ArticleScrollview;
import com.allalin.androidreader.core.PageImageView;
import com.allalin.androidreader.core.PublicationRootView;
import com.allalin.androidreader.exception.TMExceptionHandler;
import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMFile;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.JsonArticle;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.Properties;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.model.Scrollable;
import com.allalin.androidreader.model.Sound;
import com.allalin.androidreader.model.TMButton;
import com.allalin.androidreader.model.Webviewer;
import com.allalin.androidreader.scrubber.UIScrubber;
import com.allalin.androidreader.tasks.PublicationParsingTask;
import com.allalin.androidreader.topbar.UITopbar;
import com.allalin.androidreader.util.AppRater;
import com.allalin.androidreader.util.PdfUtil;
import com.allalin.androidreader.util.PublicationUtil;
import com.allalin.androidreader.util.StringUtil;
import com.allalin.androidreader.util.TpLinkUtil;
import com.allalin.androidreader.util.VersionUtil;
import com.allalin.androidreader.viewpager.MyPagerAdapter;
import com.allalin.androidreader.viewpager.TMViewPager;
import com.allalin.androidreader.viewpager.ViewPagerScroller;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.comparator.LastModifiedFileComparator;

/**
 * Acts as the click listener for close buttons and as the page-change listener of the article
 * pager; onCreate also publishes the instance as ReaderApplication.readeractivity so other classes
 * can call back into it.
 */
public class TwixlReaderAndroidActivity extends Activity implements View.OnClickListener, ViewPager.OnPageChangeListener {

	/**
	 * One scroll view per article, kept in the same order as articles and as the pager items.
	 * Entries start as ArticleScrollview, but setScrollView can swap one for a LongpageScrollview,
	 * so code that needs ArticleScrollview methods checks the type first.
	 */
	public ArrayList<ScrollView> views = new ArrayList<ScrollView>();

	/**
	 * Whether the splash image shows while the publication loads; a restored activity reads false
	 * because onSaveInstanceState stores false, and a fresh one takes the intent extra when
	 * present.
	 */
	boolean showSplash = true;
	public Properties properties = new Properties();
	/**
	 * Read by hideThumbviewerAnimation: a hide request only hides the topbar while this is true,
	 * and toggleTopbar sets it true before hiding.
	 */
	public boolean closeActionbar = true;
	public TMViewPager myPager;
	/**
	 * Static so other classes can reach the bar without the activity; it is rebuilt on each
	 * initApplication.
	 */
	public static UITopbar topbar;

	/**
	 * useOldScrubber swaps the topbar for the bottom UIScrubber and is only turned on for library
	 * launches on tablets that ask for it. interactionTriggerAfterTap records whether a tap inside
	 * a scrollable hit any element, so the topbar only toggles on an empty tap.
	 */
	private boolean useOldScrubber, interactionTriggerAfterTap = false;
	private UIScrubber scrubber;
	/**
	 * Handler and runnable that hide the topbar after the scrubber timeout; rThumb is created by
	 * initRunnable during renderViewPager, and resetThumbnailTocTimer reposts it on each touch.
	 */
	public Handler thumbnailhandler;
	public Runnable rThumb;

	/**
	 * Set from the window metrics as width <= height, so a square screen counts as portrait;
	 * calculateScale and the offset methods branch on it.
	 */
	public static boolean isPortrait;
	/**
	 * Parsed publication model, static so it outlives a recreated activity; publicationFilename
	 * names the XML to parse and a preview launch replaces it with the best-fitting size.
	 */
	public static ArrayList<JsonArticle> json_articles = new ArrayList<JsonArticle>();
	public static Publication publicationsettings = new Publication();
	public static String publicationFilename = "publication.xml";

	/**
	 * Parent layout of the pager; doWeblink adds the embedded web viewer here so it covers the
	 * pages.
	 */
	public static RelativeLayout root;
	/**
	 * Back stack of "article/page" strings with 1-based pages; previousVisitUrl is the target of
	 * goBack and is empty when there is nowhere to go back to.
	 */
	private ArrayList<String> history;
	private String previousVisitUrl;

	/**
	 * Let the back key close an embedded web viewer or web overlay before leaving the activity.
	 */
	public boolean EmbeddedWebviewerShown = false, isWeboverlayShown = false;

	public UIEmbeddedWebviewer mEmbeddedWebview;
	public TMWeboverlay mWeboverlay;
	public ViewPagerScroller viewPagerScroller;
	/**
	 * Null or empty means the publication must be parsed again, which determineAppTypeAndSetPath
	 * forces for kiosk, preview and library launches.
	 */
	public static ArrayList<Article> articles = new ArrayList<Article>();

	/**
	 * Emptied on every vertical page change in renderPagesFromUpDown.
	 */
	public ArrayList<Integer> visibleloadings = new ArrayList<Integer>();

	private PublicationRootView appRootView;
	/**
	 * Page size of the chosen publication XML in XML units; calculateScale and the offset methods
	 * map it onto the screen.
	 */
	public int xmlWidth, xmlHeight;
	/**
	 * Single worker thread for preloadPdfRendering, so PDF pages render one after another; it is
	 * shut down in onDestroy.
	 */
	private ExecutorService executor;
	/**
	 * While a multistate is fullscreen, taps skip hit-testing and the back key returns the
	 * multistate to normal mode; showTopbar is recomputed on each tap.
	 */
	public boolean isMultistateFullscreen;
	public RelativeLayout fullscreenMovieLayout;
	public MultistateViewFlipper currentFullscreenVF;
	public boolean showTopbar;

	private int POPUP_SPEED = 300;
	/**
	 * Points taken off the page height when the status bar is shown and the XML is one of the
	 * 1024x768 or 1024x748 sizes.
	 */
	private int IPAD_STATUSBAR_HEIGHT = 20;

    /** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Startup order matters: PlugPDF and the crash handler are set up, the layout is inflated,
        // the screen is measured, analytics and background colour are set, and the splash flag is
        // restored or read before toggleSplashscreenAndLoadInitApplication loads or parses the
        // publication.
        TMLog.ed(getClass(), "onCreate");
		super.onCreate(savedInstanceState);
		// Published before any view is built, so code reached during setup can find this activity
		// through ReaderApplication.
		ReaderApplication.readeractivity = this;

		useOldScrubber = false;
		// Created here and shut down in onDestroy; preloadPdfRendering returns early once it is
		// shut down.
		executor = Executors.newSingleThreadExecutor();

        String key = "YOUR_PLUGPDF_LICENSE_KEY";
		// An invalid PlugPDF license is only logged; startup goes on regardless.
		try { 
			PlugPDF.init(ReaderApplication.getAppContext(), key); 
			PlugPDF.setUpdateCheckEnabled(false); 
		} 
		catch (PlugPDFException.InvalidLicense e) { 
			Log.e("KS", "error ", e); 
		} 

        TMExceptionHandler.init("SdkMainThread");

		setContentView(R.layout.main);

		appRootView = (PublicationRootView) findViewById(R.id.mainlayout);

		// Fills ReaderApplication.width/height and isPortrait before anything lays out;
		// initApplication measures again.
		setOrientationAndWidthHeight();

		// The rating prompt is only considered on a fresh start, never on a recreated activity.
		if (savedInstanceState == null && properties.getAllowAppRating()) {
			AppRater.app_launched(this);
		}

		initAnalyticsAndCrittercism();
		setScrollerBackgroundColor();

		// Check if there is a savedInstanceState
		if (savedInstanceState != null) {
            // Restores the model saved by onSaveInstanceState, so a recreated activity renders
            // without parsing; if a key is absent, getSerializable yields null and articles is
            // parsed again.
            articles = (ArrayList<Article>) savedInstanceState.getSerializable("articles");
            publicationsettings = (Publication) savedInstanceState.getSerializable("publicationsettings");
			showSplash = savedInstanceState.getBoolean("showSplash");
		}
		// There is no savedInstanceState
		else {
			// An intent with extras keeps the default true unless it carries showSplash; only an
			// intent without extras sets true explicitly.
			if (getIntent() != null && getIntent().getExtras() != null) {
				if (getIntent().getExtras().containsKey("showSplash")) {
					showSplash = getIntent().getExtras().getBoolean("showSplash");
				}
			} else {
				showSplash = true;
			}
		}

		toggleSplashscreenAndLoadInitApplication(savedInstanceState);
	}

	/**
	 * Paints the root view with the publication's scroller background colour at full opacity,
	 * behind the pages.
	 */
	private void setScrollerBackgroundColor() {
		TMLog.ed(getClass(), "setScrollerBackgroundColor");
		if (ReaderApplication.properties != null && appRootView != null) {
			appRootView.setBackgroundColor(Util.getColorFromStringWithOpacity(properties.getScrollerBackground(), 1.0));
		}
	}

	private void initAnalyticsAndCrittercism() {
        TMLog.ed(getClass(),"initAnalyticsAndCrittercism");
		// Without extras the type string becomes "error", which is not "library", so analytics
		// start; a library launch skips analytics and marks the app type instead.
		Bundle extras = getIntent().getExtras();

		String appTypeString;
		if (extras != null) {
			appTypeString = extras.getString("appType");
		} else {
			appTypeString = "error";
		}

		if (!appTypeString.equalsIgnoreCase("library")) {
			Analytics.initAnalytics(this);
		} else {
			ReaderApplication.appType = Publication.Type.library;
		}
	}

	/**
	 * On a fresh start resolves app type, paths and XML size from the intent and arms the explore
	 * bar; on recreation only the XML dimensions are set again. It then shows the splash if asked
	 * and runs initApplication, which renders the in-memory articles or starts parsing.
	 */
	private void toggleSplashscreenAndLoadInitApplication(Bundle savedInstanceState) {

        TMLog.ed(getClass(),"toggleSplashscreenAndLoadInitApplication");
		if (savedInstanceState == null) {
			determineAppTypeAndSetPath();
			// A fresh start arms the explore bar. renderXML shows it once the edition is parsed.
			ReaderApplication.showAnoyingScreen = true;
		} else {
			// xmlWidth and xmlHeight belong to the instance, so a restored screen sets them again.
			PublicationUtil.setCorrectXmlAndDimension();
		}

		// The splash stays up until renderViewPager hides it and drops its bitmap after the first
		// render.
		if (showSplash) {
			ImageView ivsplash = (ImageView) findViewById(R.id.ivSplashScreen);
			if (ivsplash != null) {
				ivsplash.setVisibility(View.VISIBLE);
			}
			ImageView ivSplashKiosk = (ImageView) findViewById(R.id.ivSplashScreen);

			if (ivSplashKiosk != null) {
				ivSplashKiosk.setVisibility(View.VISIBLE);
			}
		}

		initApplication();
	}

	/**
	 * Show the bar with the nagscreen invitation
	 */
	private void showHideExpireBar() {
		// A library launch that passes showNagScreen=false never shows the bar. Otherwise it
		// appears when the app type, product edition or publication edition is "explore", and
		// hides itself after 6500 ms, clearing showAnoyingScreen so later renders leave it hidden.
		TMLog.ed(getClass(),"showHideExpireBar");
		final RelativeLayout expirebar = (RelativeLayout) findViewById(R.id.rlAnyoyingMessageContainer);
		Bundle extras = getIntent().getExtras();
		String appTypeString;
		if (extras != null) {
			appTypeString = extras.getString("appType");
		} else {
			appTypeString = "error";
		}

		// extras is non-null in this branch, since the type can only be "library" when extras
		// exist.
		if (appTypeString.equalsIgnoreCase("library") && !extras.getBoolean("showNagScreen", true)) {
			expirebar.setVisibility(View.GONE);
		}
		else if (properties.getAppType().equalsIgnoreCase("explore") || properties.getProductEdition().equalsIgnoreCase("explore")
				|| publicationsettings.getEdition().equalsIgnoreCase("explore")) {
			expirebar.setVisibility(View.VISIBLE);
			expirebar.setAlpha(1);
			// The hide also clears showAnoyingScreen, which is what keeps renderXML from showing
			// the bar again.
			expirebar.postDelayed(new Runnable() {

				@Override
				public void run() {
					ReaderApplication.showAnoyingScreen = false;
					expirebar.setVisibility(View.GONE);
				}
			}, 6500);
		} else {
			expirebar.setVisibility(View.GONE);
		}
	}

	/**
	 * Maps the intent's appType extra onto ReaderApplication.appType and the file root. single and
	 * magazine only set dimensions again; kiosk, preview and library point
	 * ReaderApplication.subPath at the given appPath and drop the in-memory articles so the new
	 * publication is parsed. Any other value only reaches the final dimension step.
	 */
	private void determineAppTypeAndSetPath() {
		
		TMLog.ed(getClass(),"determineAppTypeAndSetPath");
		File xmlFile;
		Bundle extras = getIntent().getExtras();
		String appTypeString;
		if (extras != null) {
			appTypeString = extras.getString("appType");
		} else {
			appTypeString = "error";
		}

		if (appTypeString.equalsIgnoreCase("single")) {
			ReaderApplication.appType = Publication.Type.single;

			PublicationUtil.setCorrectXmlAndDimension(); // setting dimension again for second type

		} else if (appTypeString.equalsIgnoreCase("magazine")) {
			ReaderApplication.appType = Publication.Type.magazine;

			PublicationUtil.setCorrectXmlAndDimension(); // setting dimension again for second type

		} else if (appTypeString.equalsIgnoreCase("kiosk") && extras != null) {
			ReaderApplication.subPath = extras.getString("appPath") + "/publication/";
			ReaderApplication.productTitle = extras.getString("productTitle");

			articles.clear();
			articles = null;
			ReaderApplication.isKindleFire = false;
			ReaderApplication.appType = Publication.Type.kiosk;

		} else if (appTypeString.equalsIgnoreCase("preview") && extras != null) {
			// The locator is reset before the preview subPath is used to look for XML files.
			FileLocator.reset();
			ReaderApplication.subPath = extras.getString("appPath");
			ReaderApplication.productTitle = extras.getString("productTitle");
            TMLog.d(getClass(), "Sub path : " + ReaderApplication.subPath);
            TMLog.d(getClass(), "Publication filename : " + publicationFilename);

			// Probes every known XML size under the preview path and keeps those whose file
			// exists; determineBestFitPublicationXml chooses among them. With no choice the method
			// returns at once, leaving appType unchanged and skipping the cleanup and final
			// dimension step.
			List<PublicationUtil.XmlTypes> foundTypes = new ArrayList<PublicationUtil.XmlTypes>();

			for (PublicationUtil.XmlTypes xmlTypes : PublicationUtil.XmlTypes.values()) {
				xmlFile = FileLocator.getPathForUrl(xmlTypes.filename(), this, 0, 0, 0, false);

				if (xmlFile.exists()) {
					foundTypes.add(xmlTypes);
				}
			}

			PublicationUtil.XmlTypes bestFitPublicationXml = PublicationUtil.determineBestFitPublicationXml(foundTypes);

			if (bestFitPublicationXml == null) {
				return;
			}

            TMLog.d(getClass(), "Best fit " + bestFitPublicationXml.getWidth() + "x" + bestFitPublicationXml.getHeight());

			// The chosen file becomes the one parsed, and its size feeds calculateScale through
			// setDimensions.
			publicationFilename = bestFitPublicationXml.filename();
			setDimensions(bestFitPublicationXml.getWidth(), bestFitPublicationXml.getHeight());

			ReaderApplication.appType = Publication.Type.preview;
			if (articles != null) {
				articles.clear();
			}
			ReaderApplication.isKindleFire = false;
			articles = null;

		} else if (appTypeString.equalsIgnoreCase("library") && extras != null) {
			ReaderApplication.subPath = extras.getString("appPath", "");
			ReaderApplication.appType = Publication.Type.library;
			// The old bottom scrubber is only used on tablets, and only when the host passes
			// useOldScrubber=true.
			boolean isTablet = getResources().getBoolean(R.bool.isTablet);
			useOldScrubber = isTablet && extras.getBoolean("useOldScrubber", false);

			FileLocator.rootFolder = null;
			FileLocator.getPathForUrl(ReaderApplication.subPath, this, 0, 0, 0, false);

			articles.clear();
			articles = null;
		}

		// Only preview and kiosk launches prune unused directories and files under the file root.
		if (ReaderApplication.appType == Publication.Type.preview || ReaderApplication.appType == Publication.Type.kiosk) {
			FileLocator.removeUnusedDirsAndFiles();
		}

		PublicationUtil.setCorrectXmlAndDimension(); // setting dimension again for initial

	}

	/**
	 * Wires the pager, its 250 ms scroller, the topbar and the optional scrubber, then loads the
	 * publication. The history restarts with article 0, page 1 as its first entry, which is where
	 * goBack ends up at most.
	 */
	private void initApplication() {

        TMLog.ed(getClass(),"initApplication");
		setOrientationAndWidthHeight();

		if (ReaderApplication.isKindleFire) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		myPager = (TMViewPager) findViewById(R.id.myviewpager);

		myPager.linkActivity(this);

		// root is the pager's parent; the embedded web viewer is added to it so it sits over the
		// whole pager.
		root = (RelativeLayout) myPager.getParent();

		thumbnailhandler = new Handler();

		viewPagerScroller = new ViewPagerScroller(this);
		// Page transitions in the pager take 250 ms.
		viewPagerScroller.setViewPagerSpeed(250, myPager);

		topbar = new UITopbar(this, root);

		if (useOldScrubber) {
			scrubber = (UIScrubber) findViewById(R.id.oldScrubberBottomBar);
			scrubber.setTimeout(properties.getScrubberTimeout());
		}

		checkIfArticlesAreStoredInMemory();

		previousVisitUrl = "";
		history = new ArrayList<String>();
		addHistory("0/1");
	}

	// Check if the json/xml are stored in static variables
	private void checkIfArticlesAreStoredInMemory() {

        TMLog.ed(getClass(),"checkIfArticlesAreStoredInMemory");
		// Scale and offsets are computed before either path lays out pages, because both the page
		// views and the interactive elements place themselves with them.
		calculateScaleAndOffset();
		// Null or empty means nothing survived in memory, so the XML is parsed again; otherwise
		// the sensor orientation is reset and the kept articles render at once.
		if (articles == null || articles.isEmpty()) {
			readXMLAndJson();
		} else {
			Util.resetSensorToOrientation(this);
			renderXML();
		}
	}

	/**
	 * Parses publicationFilename with a PublicationParsingTask. With isKindleFire set it uses
	 * execute(); otherwise it runs on AsyncTask.THREAD_POOL_EXECUTOR so it does not wait behind
	 * other AsyncTasks on the serial executor.
	 */
	private void readXMLAndJson() {

        TMLog.ed(getClass(),"readXMLAndJson");
        TMLog.d(getClass(), "Starting parsing task: " + publicationFilename);
		AsyncTask<Context, Void, Boolean> xmlTask = new PublicationParsingTask(this, TwixlReaderAndroidActivity.publicationFilename);

		if (ReaderApplication.isKindleFire) {
			xmlTask.execute(this);
		} else {
			xmlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
        // Saves the parsed model only when both parts exist, with showSplash false so the restored
        // activity starts without the splash. The pager's current item is copied into
        // ReaderApplication.currentArticle, and all playing media is stopped.
        TMLog.ed(getClass(),"onSaveInstanceState");
		super.onSaveInstanceState(outState);

		if (publicationsettings != null && articles != null) {
			outState.putSerializable("publicationsettings", publicationsettings);
			outState.putBoolean("showSplash", false);
			outState.putSerializable("articles", articles);

		}

		if (myPager != null) {
			ReaderApplication.currentArticle = myPager.getCurrentItem();
		}

		stopTimer();
	}

	/**
	 * Renders the loaded publication: fills the old scrubber, shows version warnings and possibly
	 * the explore bar, builds the empty scroll views, starts background music for the current
	 * article, initialises the root view and renders the visible articles. articles must be set
	 * before this runs.
	 */
	public void renderXML() {

		TMLog.ed(getClass(),"renderXML");
		if (useOldScrubber) {
			scrubber.setScrubberItems(this, articles);
		}

		// Show version warnings if needed
		try {
			// A failure in the version warning is logged and never stops rendering.
			VersionUtil.showVersionWarningIfNeeded();
		} catch (Throwable ignore) {
            TMLog.e(getClass(), ignore);
		}

		// The explore bar shows on each render until it has hidden itself once.
		if (ReaderApplication.showAnoyingScreen
				&& (ReaderApplication.appType == Publication.Type.single || ReaderApplication.appType == Publication.Type.library)) {
			showHideExpireBar();
		}

		clearViewsAndMakeSkeleton();

		UIBackgroundMusic.setup(this, ReaderApplication.currentArticle);

		appRootView.init(TwixlReaderAndroidActivity.this);

		renderOrientation();
	}

	/**
	 * Uses the window's display metrics, so the height is the area the app gets; getScreenHeight
	 * reads the real panel size, and getSystemBarHeight compares the two.
	 */
	private void setOrientationAndWidthHeight() {

        TMLog.ed(getClass(),"setOrientationAndWidthHeight");
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		int wPix = dm.widthPixels;
		int hPix = dm.heightPixels;

		isPortrait = wPix <= hPix;

		ReaderApplication.width = wPix;
		ReaderApplication.height = hPix;
	}

	// Make the scrollview for each article
	public void clearViewsAndMakeSkeleton() {

		// Rebuilds views in the same order as articles, so index i in views, articles and the
		// pager names the same article. Each ArticleScrollview gets its pages from
		// Util.getCorrectPages, the screen height as page height and the publication's scroll
		// flag; any long-page view set earlier is discarded.
		TMLog.ed(getClass(),"clearViewsAndMakeSkeleton");
		views.clear();

		for (int i = 0; i < articles.size(); i++) {
			Article a = articles.get(i);

			ArrayList<Page> articlePages = Util.getCorrectPages(a);

			ArticleScrollview articleScrollview = new ArticleScrollview(TwixlReaderAndroidActivity.this, i, articlePages, ReaderApplication.height,
					publicationsettings.isScrollEnabled());

			views.add(articleScrollview);
		}
	}

	// Render the current / -1 and +1 articles
	public void renderOrientation() {
        // Renders the current article and its two neighbours only, each at the page stored in
        // articlemap; the current article also renders the pages just before and after its stored
        // page. Example: currentArticle 3 with articlemap[3]=2 in a 5-page article renders pages
        // 1, 2 and 3 there, plus the stored page of articles 2 and 4. The host is told the
        // application loaded first, and renderViewPager runs last.
        TMLog.ed(getClass(), "renderOrientation");
		sendMessageBack("load_application", null);

		int totalArticles = (articles != null ? articles.size() : 0);

		for (int i = 0; i < totalArticles; i++) {

			boolean render = (i == ReaderApplication.currentArticle - 1) || (i == ReaderApplication.currentArticle)
					|| (i == ReaderApplication.currentArticle + 1);

			if (render) {
				Article a = articles.get(i);

				ArrayList<Page> articlePages = Util.getCorrectPages(a);

				ScrollView v = views.get(i);

				// Pages are children of the scroll view's single RelativeLayout, found by a tag
				// equal to their page index.
				RelativeLayout rl = (RelativeLayout) v.getChildAt(0);

				if (i == ReaderApplication.currentArticle) {

					// If the stored page is past the article's last page the loop ends here, and
					// the pager is still set up below.
					int currentpage = ReaderApplication.articlemap.get(i);

					if (currentpage >= articlePages.size()) {
						break;
					}

					Page p = articlePages.get(currentpage);
					renderPageFromView(rl, currentpage, p, i);

					if (currentpage != 0) {
						renderPageFromView(rl, currentpage - 1, p, i);
					}
					if (currentpage != articlePages.size() - 1) {
						renderPageFromView(rl, currentpage + 1, p, i);
					}

				} else {

					// Neighbour articles render only the page they were left on.
					Page p = articlePages.get(ReaderApplication.articlemap.get(i));
					renderPageFromView(rl, ReaderApplication.articlemap.get(i), p, i);
				}

			}
		}

		renderViewPager();
	}

	/**
	 * Finds the page view tagged with pagenumber and does nothing when it or p is missing. A long
	 * page replaces the whole article's scroll view with a LongpageScrollview after refreshing
	 * scale and offsets; otherwise the PageImageView renders itself. currentArticleType records
	 * which kind was rendered.
	 */
	private void renderPageFromView(View v, int pagenumber, Page p, int article) {

        TMLog.ed(getClass(), "renderPageFromView: page " + p + " / article " + article);
		ImageView iv = (ImageView) v.findViewWithTag(pagenumber);

		if (iv != null && p != null) {
			if (p.isLongPage()) {
				TwixlReaderAndroidActivity.this.calculateScaleAndOffset();
				ReaderApplication.currentArticleType = "long";

				LongpageScrollview longpageScrollview = new LongpageScrollview(TwixlReaderAndroidActivity.this, p);

				setScrollView(article, longpageScrollview);
			} else {
				ReaderApplication.currentArticleType = "normal";
				((PageImageView) iv).render();
			}
		}
	}

	/**
	 * A new adapter is built on each render, then the pager moves to the current article and the
	 * article scrolls to its stored page. The splash is hidden here, the auto-hide runnable for
	 * the topbar is created, and autoplay for the current page starts last.
	 */
	private void renderViewPager() {

        TMLog.ed(getClass(), "renderViewPager");
		PagerAdapter adapter = new MyPagerAdapter(TwixlReaderAndroidActivity.this, views);

		myPager.setAdapter(adapter);

		myPager.setCurrentItem(ReaderApplication.currentArticle, true);

		moveToCorrectPageInArticle();

		myPager.setPagingEnabled(publicationsettings.isScrollEnabled());
		myPager.setOnPageChangeListener(this);

		ImageView ivsplash = (ImageView) findViewById(R.id.ivSplashScreen);
		// Dropping the bitmap frees the splash image memory.
		ivsplash.setVisibility(View.GONE);
		ivsplash.setImageBitmap(null);

		initRunnable();

		checkAutoPlay();

	}

	/**
	 * Move to currentpage in article
	 */
	private void moveToCorrectPageInArticle() {

        // Pages are stacked at one screen height each, so page n starts at y = n * height; e.g.
        // page 2 on a 1280-pixel screen scrolls to 2560. The scroll is posted rather than run at
        // once, and an index error, as seen during rotation, is only logged.
        TMLog.ed(getClass(),"moveToCorrectPageInArticle");
		final int activeItem = ReaderApplication.getCurrentPagePosition();

		try {
			final ScrollView scrollview = views.get(ReaderApplication.currentArticle);

			scrollview.postDelayed(new Runnable() {

				@Override
				public void run() {
					scrollview.scrollTo(0, (activeItem * (int) ReaderApplication.height));

				}
			}, 1);
		} catch (Exception e) {
            TMLog.e(getClass(), "Rotating screen, scroll to previous page error.");
		}

	}

	/**
	 * rThumb hides the topbar; toggleTopbar and resetThumbnailTocTimer post it after the scrubber
	 * timeout.
	 */
	private void initRunnable() {

		rThumb = new Runnable() {

			@Override
			public void run() {
				hideThumbviewerAnimation(true);
			}
		};

	}

	/**
	 * Returns null when currentArticle is at or past the end of the list.
	 */
	public Article getCurrentArticle() {
        TMLog.ed(getClass(), "getCurrentArticle");
        return ReaderApplication.currentArticle >= articles.size() ? null : articles.get(ReaderApplication.currentArticle);
    }

	/**
	 * Returns null only when there is no current article; if the page index is out of range, the
	 * error is logged and a blank new Page comes back instead.
	 */
	public Page getCurrentPageObject() {
        TMLog.ed(getClass(), "getCurrentPageObject");

		Article a = getCurrentArticle();

		if (a == null) {
			return null;
		} else {
			ArrayList<Page> thepages = Util.getCorrectPages(a);
			Page page = new Page();

			try {
				page = thepages.get(ReaderApplication.getCurrentPagePosition());
			} catch (Exception ex) {
                TMLog.e(getClass(), "Error getting the pages for the current article");
			}

			return page;
		}
	}

	/**
	 * Open the topbar
	 */
	public void toggleTopbar() {

        // With the old scrubber the scrubber toggles itself; otherwise the topbar is used only
        // when the publication has a scrubber. Showing the bar arms rThumb to hide it after the
        // scrubber timeout, and hiding sets closeActionbar so the hide request is not ignored.
        TMLog.ed(getClass(),"toggleTopbar ");
		if (useOldScrubber) {
			scrubber.toggleScrubber();
		} else if (topbar != null && publicationsettings.isScrubber()) {

			topbar.updateTitle();

			if (topbar.isVisible()) {
				closeActionbar = true;
				hideThumbviewerAnimation(true);
			} else {
				hideThumbviewerAnimation(false);

				try {
					thumbnailhandler.removeCallbacks(rThumb);
				} catch (Exception ex) {
                    TMLog.e(getClass(), "No runnable found");
				}
				// The timeout is rounded to whole milliseconds; any earlier pending hide was
				// removed just above, so only one stays queued.
				thumbnailhandler.postDelayed(rThumb, Math.round(properties.getScrubberTimeout().doubleValue()));
			}
		}
	}

	/**
	 * Animate the thumbviewer in or out
	 * @param hide hide the bar
	 */
	public void hideThumbviewerAnimation(final boolean hide) {

        // Both directions are deferred 250 ms on a new Handler bound to the calling thread's
        // looper; a hide is skipped while closeActionbar is false.
        TMLog.ed(getClass(),"hideThumbviewerAnimation");
		long animationduration = 250;

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (hide) {
					if (closeActionbar && topbar != null) {
						TwixlReaderAndroidActivity.topbar.hideEverything();
					}
				} else {
					if (topbar != null) {
						topbar.show();
					}
				}
			}
		}, animationduration);
	}

	/**
	 * onclick
	 */
	@Override
	public void onClick(View v) {

        // Dispatches close buttons by String tag: "closeview" removes a web overlay, and tags
        // starting "closeviewvideo" remove the global movie container from the current article's
        // layout. Both restore full-sensor rotation when the publication allows both orientations.
        // A non-String tag leaves the tag empty, so nothing matches.
        TMLog.ed(getClass(),"onClick");

		String tag = "";
		if (v.getTag().getClass() == String.class) {
			tag = (String) v.getTag();
		}

		if (tag.equals("closeview")) {
			closeWebOverlay(v);
		}

		if (tag.startsWith("closeviewvideo")) {
			ScrollView scrollview = views.get(ReaderApplication.currentArticle);
			RelativeLayout rl = (RelativeLayout) scrollview.getChildAt(0);

			if (rl != null) {

				if (UIMovie.globalmoviecontainer != null) {
					try {
						rl.removeView(UIMovie.globalmoviecontainer);
					} catch (Exception ex) {
                        TMLog.e(getClass(), "Failed to stop movie", ex);
					}
				}
			}

			if (publicationsettings.getBothOrientations().equals("both")) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			}
		}
	}

	/**
	 * Close the webvieweroverlay
	 */
	public void closeWebOverlay(View v) {
	
		// v is the close button in the overlay: its parent is the overlay and the grandparent
		// holds it, so removing the parent takes the overlay off screen.
		TMLog.ed(getClass(),"closeWebOverlay");
		RelativeLayout relative = (RelativeLayout) v.getParent().getParent();

		if (relative != null) {
			relative.removeView((View) v.getParent());
		}
		// The overlay state is cleared too, so the back key no longer sees an overlay.
		if (mWeboverlay != null) {
			mWeboverlay.hide();
		}

		if (publicationsettings.getBothOrientations().equals("both")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		}
	}

	// Just for touch
	public boolean onTouch(View view, MotionEvent event) {
		
		// Any touch restarts the topbar's auto-hide countdown; returning false lets the event
		// reach other handlers.
		TMLog.ed(getClass(),"onTouch");
		resetThumbnailTocTimer();
		return false;
	}

	/**
	 * Reset the timer to close the thumbnailviewer
	 */
	public void resetThumbnailTocTimer() {

		// Does nothing until initApplication has created the handler; removing before posting
		// keeps a single pending hide.
		TMLog.ed(getClass(),"resetThumbnailTocTimer");
		if (thumbnailhandler != null) {
			thumbnailhandler.removeCallbacks(rThumb);
			thumbnailhandler.postDelayed(rThumb, Math.round(properties.getScrubberTimeout().doubleValue()));
		}
	}

	// Just for viewpager
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// no need to implement
	}

	// Just for viewpager
	public void onPageSelected(int position) {
		// Background music follows the selected item at once, before the scroll settles.
		UIBackgroundMusic.pageChanged(position);
	}

	// Just for viewpager
	public void onPageScrollStateChanged(int state) {
		
		// When the pager settles on a different item: the old article is remembered, history gets
		// page 1 of the new one, the old article's stored page goes back to 0, then neighbours are
		// re-rendered and autoplay is checked. A drag restarts the auto-hide countdown and closes
		// the table of contents.
		TMLog.ed(getClass(),"onPageScrollStateChanged");
		// The article switch is handled only once the pager has settled on a different item, not
		// on every drag.
		if (state == ViewPager.SCROLL_STATE_IDLE && ReaderApplication.currentArticle != myPager.getCurrentItem()) {
			ReaderApplication.previousArticle = ReaderApplication.currentArticle;
			int currentarticle = myPager.getCurrentItem();
			ReaderApplication.currentArticle = currentarticle;

			if (useOldScrubber) {
				scrubber.pageChanged(currentarticle);
			}

			addHistory(currentarticle + "/1");
			// Leaving an article resets its stored page, so coming back starts on its first page.
			ReaderApplication.articlemap.append(ReaderApplication.previousArticle, 0);

			renderPagesFromLeftRightAndStart();
			topbar.showIsBookmarked();
			checkAutoPlay();

		}

		if (state == ViewPager.SCROLL_STATE_DRAGGING) {
			resetThumbnailTocTimer();

			if (topbar != null) {
				topbar.hideTOC();
			}
		}
	}

	// A swipe between article happened, make sure the correct rendering happen
	public void renderPagesFromLeftRightAndStart() {
        // Stops media and multistate timers, tracks the view and tells the host, then walks all
        // articles. The current one renders its page and adjacent pages and resets the others; the
        // direct neighbours clear leftover extras and render their stored page; articles two away
        // lose their extra views and timers. With lowMemoryDevice the window shrinks to the
        // current article, and articles one away are cleaned instead. Example: current 5 renders
        // 4, 5 and 6 and cleans 3 and 7.
        TMLog.ed(getClass(), "renderPagesFromLeftRightAndStart");
		stopTimer();
		removeAllTimers();
		Analytics.trackPageView(false);
		// Reads the pager's item, so callers need not set currentArticle first.
		int currentarticle = ReaderApplication.currentArticle = myPager.getCurrentItem();

		sendMessageBack("go_to_article", null);

		int articlesize = articles.size();
		for (int iarticle = 0; iarticle < articlesize; iarticle++) {

			// check if article view is null;

			ScrollView scrollview = views.get(iarticle);

			RelativeLayout relative = (RelativeLayout) scrollview.getChildAt(0);

			// Articles whose layout has not been built are skipped.
			if (relative == null) {
				continue;

			} else {
				boolean render=false;
				if(!ReaderApplication.lowMemoryDevice){
					render= (iarticle == currentarticle || iarticle == currentarticle - 1 || iarticle == currentarticle + 1);
				}
				else{
					render= (iarticle == currentarticle);
				} 

				if (render) {

					// Only the current article reaches this branch; its two neighbours go to the
					// else branch.
					if (iarticle != currentarticle - 1 && iarticle != currentarticle + 1) {

						int currentpage = ReaderApplication.articlemap.get(iarticle);
						for (int jpage = 0; jpage < relative.getChildCount(); jpage++) {

							render = (jpage == currentpage + 1 || jpage == currentpage - 1 || jpage == currentpage);

							if (render) {
                                if (scrollview instanceof ArticleScrollview) {
                                    ((ArticleScrollview) scrollview).renderPage(jpage);
                                }

								// On a low-memory device the current page also goes through
								// renderPageFromView, which swaps in a long-page view when needed.
								if(jpage == currentpage && ReaderApplication.lowMemoryDevice){
									try {
										Article article = articles.get(iarticle);

										ArrayList<Page> articlePages = Util
												.getCorrectPages(article);
										Page p = articlePages.get(jpage);
										renderPageFromView(relative, jpage, p,
												iarticle);
									} catch (Exception e) {
                                        TMLog.e(getClass(), e);
									}
								}
							} else {
								// Page views outside the window are reset.
								View v = relative.getChildAt(jpage);
								if (v instanceof PageImageView) {
									((PageImageView) v).reset();
								}
							}
						}

					} else {
						// Neighbours render only their stored page, after leftover extras from an
						// earlier visit are removed.
						for (int jpage = 0; jpage < relative.getChildCount(); jpage++) {
							render = (jpage == ReaderApplication.articlemap
									.get(iarticle));
							if (render) {

								int current = ReaderApplication.articlemap
										.get(iarticle);
								Article article = articles.get(iarticle);

								ArrayList<Page> articlePages = Util
										.getCorrectPages(article);

								Page p = articlePages.get(current);

								removeAllExtraViewsAndTimers(iarticle, scrollview, relative);

								renderPageFromView(relative, jpage, p, iarticle);

							}

						}
					}
				} else {
					// Articles further out than the cleaning distance are left as they are.
					boolean reset=false;
					if(!ReaderApplication.lowMemoryDevice){

						reset = (iarticle == currentarticle - 2 || iarticle == currentarticle + 2);

					}
					else{
						reset = (iarticle == currentarticle - 1
								|| iarticle == currentarticle + 1);
					}

					if (reset) {

						removeAllExtraViewsAndTimers(iarticle, scrollview, relative);

					}

				}

			}
		}
		
	}

	/**
	 * Any scroll view that is not an ArticleScrollview is treated as a LongpageScrollview. An
	 * article view stops autoplay, cleans up and scrolls back to the top, so a later visit starts
	 * at its first page.
	 */
	private void removeAllExtraViewsAndTimers(int iarticle, ScrollView scrollview, RelativeLayout relative) {
		TMLog.ed(getClass(),"removeAllExtraViewsAndTimers");
		if (scrollview instanceof ArticleScrollview) {
			ArticleScrollview articleScrollview = (ArticleScrollview) scrollview;
			articleScrollview.removePreviousAutoPlay();
			articleScrollview.cleanUp();
			articleScrollview.scrollTo(0, 0);
		}
		else {
			LongpageScrollview longpageScrollview = (LongpageScrollview) scrollview;
			longpageScrollview.cleanup();
		}
		

	}

	/**
	 * Cancels the Timer stored under R.id.timer on each ViewFlipper placed directly in an
	 * article's layout, then stores the cancelled timer back on the tag. Only children whose class
	 * is exactly ViewFlipper match, not subclasses.
	 */
	public void removeAllTimers() {
		TMLog.ed(getClass(),"removeAllTimers");
		ViewFlipper tmpvf;
		for (int i = 0; i < views.size(); i++) {

			ScrollView scrollview = views.get(i);
			if (scrollview == null) {
				break;
			}

			RelativeLayout relative = (RelativeLayout) scrollview.getChildAt(0);
			if (relative == null) {
				break;
			}

			int childcount = relative.getChildCount();

			for (int j = 0; j < childcount; j++) {
				if (relative.getChildAt(j).getClass() == ViewFlipper.class) {

					tmpvf = (ViewFlipper) relative.getChildAt(j);
					if (tmpvf == null) {
						continue;
					}

					Timer multistatetimer = (Timer) tmpvf.getTag(R.id.timer);

					if (multistatetimer != null) {
						multistatetimer.cancel();
						multistatetimer.purge();

						tmpvf.setTag(R.id.timer, multistatetimer);
					}
				}
			}
		}
	}

	// A swipe inside one article happened, setting the correct pages
	public void renderPagesFromUpDown() {
		// Runs after a vertical page change in the current article: media and timers stop,
		// visibleloadings is cleared, the view is tracked and the host informed. Pages within one
		// of the current page render and the rest are cleaned; a low-memory device keeps only the
		// current page. The bookmark state is refreshed and the auto-hide countdown restarts.
		TMLog.ed(getClass(),"renderPagesFromUpDown");
		stopTimer();
		removeAllTimers();
		visibleloadings.clear();
		Analytics.trackPageView(true);

		int currentarticle = ReaderApplication.currentArticle;
		int currentpage = ReaderApplication.getCurrentPagePosition();
		sendMessageBack("go_to_page", null);

		// The current article's view must be an ArticleScrollview here.
		ArticleScrollview scrollview = (ArticleScrollview) views.get(currentarticle);

		RelativeLayout relative = (RelativeLayout) scrollview.getChildAt(0);
		scrollview.removePreviousAutoPlay();
		boolean render;
		for (int jpage = 0; jpage < relative.getChildCount(); jpage++) {
			if(ReaderApplication.lowMemoryDevice){
				render = (jpage == currentpage);
			}
			else{
				render = (jpage == currentpage - 1 || jpage == currentpage || jpage == currentpage + 1);
			}
			if (render) {
				scrollview.renderPage(jpage);

			} else {
				scrollview.cleanUp(jpage);
			}
		}

		if (topbar != null) {
			topbar.showIsBookmarked();
		}
		resetThumbnailTocTimer();
	}

	/**
	 * Without a current page there is nothing to autoplay.
	 */
	public void checkAutoPlay() {
		
		TMLog.ed(getClass(),"checkAutoPlay");
		Page p = getCurrentPageObject();
		if (p != null) {
			checkAutoPlay(p);
		}
	}

	/**
	 * Builds the page's interactive layer in the current article's container: movies, sounds, web
	 * viewers, image sequences, scrollables, multistates and buttons, reporting each to the host
	 * as an asset load. Running out of memory turns on lowMemoryDevice, which shrinks later render
	 * windows to one page.
	 */
	public void checkAutoPlay(Page p) {
		
		TMLog.ed(getClass(),"checkAutoPlay page");
		try {

			RelativeLayout interactiveContainer = getInteractiveContainer();

			if (p.isLongPage()) {
				ReaderApplication.currentArticleType = "long";
			} else {
				ReaderApplication.currentArticleType = "normal";
			}

			int i = 0;

			for (i = 0; i < p.getMovies().size(); i++) {
				Movie m = p.getMovies().get(i);

				// With interactive elements shown, each movie area is drawn as a half-transparent
				// cyan box; negative positions are clamped to the container's edge.
				if (PlistProperties.showInteractiveElements()) {
					int moviex = m.getScaledX();
					int moviey = m.getScaledY();
					int moview = m.getScaledW();
					int movieh = m.getScaledH();

					View stub = new View(this);
					stub.setBackgroundColor(Color.CYAN);
					stub.setAlpha(0.5f);

					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(moview, movieh);

					layoutParams.setMargins(Math.max(0, moviex), Math.max(0, moviey), 0, 0);

					stub.setLayoutParams(layoutParams);

					interactiveContainer.addView(stub);
				}

				// Fullscreen movies start at once; other movies start only when autoplay is set,
				// after their delay.
				if (m.isPlayFullscreen()) {
					UIMovie mUIMovie = new UIMovie();
					mUIMovie.createFullscreenMovie(this, m);
					sendMessageBack("assetLoad", (m.getUrl()));

				} else if (m.isAutoplay()) {
					UIMovie.currentMovie = new Movie();
					UIMovie mUIMovie = new UIMovie();
					mUIMovie.createMovie(this, m, UIMovie.MovieLayoutType.VANILLA, -1, -1, getInteractiveContainer(), (int) m.getDelay());
					sendMessageBack("assetLoad", (m.getUrl()));
				}

			}

			for (i = 0; i < p.getSounds().size(); i++) {

				Sound sound = p.getSounds().get(i);

				// Every sound gets an empty placeholder view; only auto sounds start, after their
				// delay.
				View stub = sound.createEmptyView(this);
				interactiveContainer.addView(stub);

				if (sound.isAuto()) {
					UISound.createAudio(this, p.getSounds().get(i), (int) p.getSounds().get(i).getDelay());
					sendMessageBack("assetLoad", (p.getSounds().get(i).getUrl()));

				}
			}

			for (i = 0; i < p.getWebviewers().size(); i++) {
				Webviewer w = p.getWebviewers().get(i);

				// Web viewer frames are scaled from XML units, e.g. x=100 at scale 1.5 gives 150;
				// getRelativeParam then adds the offsets and the page's y position in the stacked
				// layout.
				int webviewerx = (int) Math.round(ReaderApplication.scale * w.getX());
				int webviewery = (int) Math.round(ReaderApplication.scale * w.getY());
				int webviewerw = (int) Math.round(ReaderApplication.scale * w.getW());
				int webviewerh = (int) Math.round(ReaderApplication.scale * w.getH());

				// A container tagged "default" by interactiveContainerFromParent makes
				// getRelativeParam add both centring offsets.
				boolean defaultPage = getInteractiveContainer().getTag().equals("default");

				RelativeLayout.LayoutParams lp = getRelativeParam(webviewerx, webviewery, webviewerw, webviewerh, defaultPage);
				TMWebview wv = new TMWebview(this, w, getInteractiveContainer());
				getInteractiveContainer().addView(wv.getLayout(), lp);

				sendMessageBack("assetLoad", (p.getWebviewers().get(i).getUrl()));

			}

			for (i = 0; i < p.getImagessequences().size(); i++) {

				UIImageSequence is = new UIImageSequence(this, p.getImagessequences().get(i));
				getInteractiveContainer().addView(is, p.getImagessequences().get(i).getAboveZeroLayoutParams());

				sendMessageBack("assetLoad", (p.getImagessequences().get(i).getBasepath()));

			}

			for (i = 0; i < p.getScrollables().size(); i++) {
				
				Scrollable scrollable = p.getScrollables().get(i);

				// The zooming view is used when zooming is enabled, the content is wider than its
				// frame, or the current article has more than one page; otherwise a plain
				// ScrollableView sits at its scaled frame.
				if (scrollable.isEnableZooming() || (scrollable.getContentW() > scrollable.getW()) || 
						(articles.get(ReaderApplication.currentArticle).getPagescount() > 1)) {
					ScrollableZoomView advancedScrollable = new ScrollableZoomView(this, scrollable);
					getInteractiveContainer().addView(advancedScrollable);
					
				} else {
					ScrollableView scrollableView = new ScrollableView(this, scrollable);

					RelativeLayout.LayoutParams scrollableParams = new RelativeLayout.LayoutParams(scrollable.getScaledW(), scrollable.getScaledH());
					scrollableParams.setMargins(scrollable.getScaledX(), scrollable.getScaledY(), 0, 0);
					getInteractiveContainer().addView(scrollableView, scrollableParams);
				}

				
				sendMessageBack("assetLoad", p.getScrollables().get(i).getFile());

			}

			for (i = 0; i < p.getMultistates().size(); i++) {
				LayoutInflater inflater = LayoutInflater.from(this);
				// The flipper is not added to a container in this loop; attendMultistate receives
				// the activity and the model.
				MultistateViewFlipper vf = (MultistateViewFlipper) inflater.inflate(R.layout.multistate, null);
				vf.attendMultistate(this, p.getMultistates().get(i));
				sendMessageBack("assetLoad", (p.getMultistates().get(i).getId() + ""));
			}

			for (i = 0; i < p.getButtons().size(); i++) {
				TMButton b = p.getButtons().get(i);
				UIButton btn = new UIButton(this, b);

				getInteractiveContainer().addView(btn, b.getAboveZeroLayoutParams());
				sendMessageBack("assetLoad", (p.getButtons().get(i).getNormal()));
			}

		}
		catch(OutOfMemoryError e){
            TMLog.e(getClass(), "OutOfMemory", e);
			ReaderApplication.lowMemoryDevice = true;
			
			System.gc();
		}
		
		System.gc();
	}

	/**
	 * Add activity state
	 */
	@Override
	protected void onResume() {
        // For a valid publication, clears the timerstarted flag on each ViewFlipper in the article
        // layouts, so the flag no longer claims a timer that onPause cancelled. Then background
        // music and the root view resume.
        TMLog.ed(getClass(),"onResume");

		Analytics.onResume();
		if (publicationsettings != null && publicationsettings.isValidPublication()) {
			for (int iarticle = 0; iarticle < views.size(); iarticle++) {
				ScrollView scrollview = views.get(iarticle);

				RelativeLayout relative = (RelativeLayout) scrollview.getChildAt(0);

				if (relative == null) {
					continue;
				} else {
					for (int jpage = 0; jpage < relative.getChildCount(); jpage++) {

						View v = relative.getChildAt(jpage);
						if (v instanceof ViewFlipper) {
							ViewFlipper vf = (ViewFlipper) v;

							// The cast unboxes the tag, so each ViewFlipper here must carry
							// a Boolean under R.id.timerstarted.
							if ((Boolean) vf.getTag(R.id.timerstarted)) {
								vf.setTag(R.id.timerstarted, false);
							}
						}
					}
				}
			}
		}
		UIBackgroundMusic.onActivityResume();

		if (appRootView != null) {
			appRootView.onResume();
		}

		super.onResume();
	}

	/**
	 * Remove activity state
	 */
	@Override
	protected void onDestroy() {
		// Shuts the PDF executor, so later preloadPdfRendering calls return early, and for a valid
		// publication removes all views from the article scroll views.
		super.onDestroy();

        TMLog.ed(getClass(), "onDestroy");

		TMLog.flush();
		executor.shutdown();

		if (publicationsettings != null && publicationsettings.isValidPublication()) {
			for (int i = 0; i < views.size(); i++) {
				if (views.get(i) instanceof ArticleScrollview) {
					ArticleScrollview scrollview = (ArticleScrollview) views.get(i);
					scrollview.removeAllViews();
				}
			}
		}

		if (VersionUtil.isShowing()) {
			VersionUtil.resetDidShow();
		}

		System.gc();
	}

	/**
	 * Remove activity state
	 */
	@Override
	protected void onPause() {

        // Stops media and flushes the log, then cancels the TimerTask and Timer on every
        // ViewFlipper in the article layouts, so multistate slideshows do not run while paused;
        // onResume clears their started flags.
        TMLog.ed(getClass(), "onPause");

		stopTimer();
		TMLog.flush();
		if (publicationsettings != null && publicationsettings.isValidPublication()) {

			if (views != null)
				for (ScrollView scrollview : views) {
					if (scrollview == null) {
						continue;
					}

					// Scroll views whose layout has not been built are skipped.
					if (scrollview.getChildCount() < 1) {
						continue;
					}
					RelativeLayout relative = (RelativeLayout) scrollview.getChildAt(0);

					for (int i = 0; i < relative.getChildCount(); i++) {
						View v = relative.getChildAt(i);
						if (v instanceof ViewFlipper) {
							Timer t = (Timer) v.getTag(R.id.timer);
							TimerTask tt = (TimerTask) v.getTag(R.id.timertask);

							if (tt != null) {
								tt.cancel();
							}

							if (t != null) {
								t.cancel();
								t.purge();
							}

						}
					}
				}
		}
		
		

		Analytics.onPause();
		UIBackgroundMusic.onActivityPause();

		if (appRootView != null) {
			appRootView.onPause();
		}

		super.onPause();
	}

	@Override
	protected void onStop() {
        TMLog.ed(getClass(), "onStop");
		Analytics.onStop();
		TMLog.flush();
		// The PDF render cache is trimmed on every stop.
		cleanupRenderCache();
		super.onStop();
	}

	@Override
	protected void onStart() {
        TMLog.ed(getClass(), "onStart");
		Analytics.onStart();
		super.onStart();
	}

	/**
	 * Backpressed
	 */
	@Override
	public void onBackPressed() {

        // Back closes the topmost layer first: a fullscreen multistate, then the embedded web
        // viewer, then the web overlay; only when none is open does the default back handling run.
        TMLog.ed(getClass(),"onBackPressed");
		if(isMultistateFullscreen) {
			if(currentFullscreenVF!=null){
				MultistateViewFlipper vf = currentFullscreenVF;

				ImageView ivzero = (ImageView) vf.findViewById(R.id.zero);
				ImageView ivone = (ImageView) vf.findViewById(R.id.one);
				ImageView ivtwo = (ImageView) vf.findViewById(R.id.two);

				// Both tags must hold Integers, since the casts unbox them.
				int currentIndex = (Integer) vf.getTag(R.id.currentslide);
				int currentView = (Integer) vf.getTag(R.id.currentview);

				vf.goToNormalModeMultistate(this, getInteractiveContainer(),ivzero,ivone, ivtwo, currentIndex, currentView);
			}
		}
		else if (EmbeddedWebviewerShown) {
			hideEmbeddedWebviewer();
		} else if (isWeboverlayShown) {
			exitWeboverlay();
		}

		else {
			super.onBackPressed();
		}
	}

	/**
	 * Generic alertbox
	 * @param message message of the box
	 * @param quit quit the reader
	 */
	public void showAlert(String message, final boolean quit) {
        // The dialog can only close through its button; with quit true, OK finishes the activity.
        // Any failure to build or show it is logged.
        TMLog.ed(getClass(), "showAlert");

		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(message).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (quit) {
						TwixlReaderAndroidActivity.this.finish();
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} catch (Exception x) {
            TMLog.e(getClass(), x);
		}
	}

	/**
	 * Only in library mode: broadcasts an intent whose action is this app's package name, carrying
	 * the action, an optional asset path, the orientation, the current article and the page. Other
	 * app types send nothing.
	 */
	public void sendMessageBack(String action, String assetPath) {
		
		TMLog.ed(getClass(),"sendMessageBack");
		if (ReaderApplication.appType == Publication.Type.library) {
			Intent intent = new Intent();
			intent.setAction(getApplicationContext().getPackageName());
			intent.putExtra("action", action);
			if (assetPath != null) {
				intent.putExtra("assetPath", assetPath);
			}
			intent.putExtra("isPortrait", isPortrait);
			intent.putExtra("article", ReaderApplication.currentArticle);
			intent.putExtra("page", ReaderApplication.getCurrentPagePosition());
            TMLog.i(getClass(), "Sending message: " + intent.getExtras().toString());

			sendBroadcast(intent);
		}
	}

	
	/**
	 * The following are only getters and setter and other small methods
		 */

	public ViewPager getPager() {
		return myPager;
	}

	public int getTotalItems() {
		return views.size();
	}

	public ScrollView getItemAt(int index) {

		return views.get(index);
	}

	public void setScrollView(int index, ScrollView sv) {
		views.set(index, sv);
	}

	/**
	 * The view tagged as the nested movie must be a TextureView; its surface texture is released
	 * before the view is removed.
	 */
	public void removePreviousMovies(RelativeLayout container) {
		
		TMLog.ed(getClass(),"removePreviousMovies");
		View v = container.findViewWithTag(UINestedMovie.nestedmovietag);

		if (v != null) {
			TextureView tv = (TextureView) v;
			if (tv.getSurfaceTexture() != null) {
				tv.getSurfaceTexture().release();
			}

			container.removeView(v);
		}
	}

	/**
	 * While no fullscreen multistate or embedded web viewer is up, checks movies, buttons and
	 * sounds under the tap, each hit clearing showTopbar. A tap that comes from an action never
	 * toggles the topbar; a plain tap that hits nothing does.
	 */
	public void tapCheck(double x, double y, boolean fromAction, boolean hasOffset) {
		
		TMLog.ed(getClass(),"tapCheck");
		Page p = getCurrentPageObject();
		if (p != null) {

			showTopbar = !fromAction;

			if (!isMultistateFullscreen && !EmbeddedWebviewerShown) {
				checkForMovies(x, y, p);

				checkForButtons(p, (int) x, (int) y);

				checkForSounds(p, (int) x, (int) y);
			}

			if (showTopbar && !isMultistateFullscreen && !EmbeddedWebviewerShown ) {
				this.toggleTopbar();
			}
		}
	}

	/**
	 * Like tapCheck for taps inside a scrollable, with element frames already scaled to it.
	 * interactionTriggerAfterTap is cleared first and set by any hit, and the topbar only toggles
	 * when nothing was hit.
	 */
	public void tapCheckScrollable(Scrollable s, RelativeLayout scrollableContainer, int x, int y) {
		
		TMLog.ed(getClass(),"tapCheckScrollable");
		
		interactionTriggerAfterTap = false;
		
		checkForButtonsInScrollable(s, x, y, scrollableContainer);
        checkForMoviesInScrollable(s, x, y, scrollableContainer);
        checkForSoundsInScrollable(s, x, y);

        if(!interactionTriggerAfterTap) {
        	if(ReaderApplication.readeractivity != null) {
        		ReaderApplication.readeractivity.toggleTopbar();
        	}
        }
    }
	
	/**
	 * Button frames go from XML units to screen pixels by scale plus the page offset; e.g. x=200
	 * at scale 1.5 with offsetX 40 starts at 340. A hit toggles the button's view, found by its
	 * normal-image tag, runs its actions and keeps the topbar closed. Every overlapping button
	 * fires.
	 */
	private void checkForButtons(Page p, int x, int y) {
		
		TMLog.ed(getClass(),"checkForActions");
		for (int j = 0; j < p.getButtons().size(); j++) {

			TMButton b = p.getButtons().get(j);

			if (Util.tapAreaCheck(x, y, ReaderApplication.offsetX + b.getX() * ReaderApplication.scale, ReaderApplication.offsetY + b.getY()
					* ReaderApplication.scale, b.getH() * ReaderApplication.scale, b.getW() * ReaderApplication.scale)) {
				
				if (!b.getNormal().equals("")) {
	                UIButton uiButton = (UIButton) this.getInteractiveContainer().findViewWithTag(b.getNormal());
	                if (uiButton != null) {
	                    uiButton.toggle();
	                }
	            }
				
				doActions(b);
				showTopbar = false;
			}
		}
	}
	
	/**
	 * Same as checkForButtons but with the scrollable's pre-scaled frames and its own container,
	 * marking interactionTriggerAfterTap instead of showTopbar.
	 */
	private void checkForButtonsInScrollable(Scrollable s, int x, int y, RelativeLayout scrollableContainer) {
		
		TMLog.ed(getClass(),"checkForActions");
		for (int j = 0; j < s.getButtons().size(); j++) {

            TMButton b = s.getButtons().get(j);

            if (Util.tapAreaCheck(x, y, b.getScaledX(), b.getScaledY(), b.getScaledH(), b.getScaledW())) {
            	if (!b.getNormal().equals("")) {
	                UIButton uiButton = (UIButton) scrollableContainer.findViewWithTag(b.getNormal());
	                if (uiButton != null) {
	                    uiButton.toggle();
	                }
	            }
            	doActions(b);
                interactionTriggerAfterTap = true;
            }
        }
	}


	/**
	 * A hit sound starts with no delay; every overlapping sound starts.
	 */
	private void checkForSounds(Page page, int x, int y) {
		
		TMLog.ed(getClass(),"checkForSounds");
		for (int j = 0; j < page.getSounds().size(); j++) {
			Sound sound = page.getSounds().get(j);

			if (Util.tapAreaCheck(x, y, ReaderApplication.offsetX + sound.getX() * ReaderApplication.scale, ReaderApplication.offsetY + sound.getY()
					* ReaderApplication.scale, sound.getH() * ReaderApplication.scale, sound.getW() * ReaderApplication.scale)) {
                TMLog.d(getClass(), "Found audio");
				UISound.createAudio(this, sound, 0);
				showTopbar = false;
			}
		}
	}
	
	
	/**
	 * Same as checkForSounds with pre-scaled frames inside a scrollable.
	 */
	private void checkForSoundsInScrollable(Scrollable s, int x, int y) {
		
		TMLog.ed(getClass(),"checkForSounds");
		for (int j = 0; j < s.getSounds().size(); j++) {
            Sound sound = s.getSounds().get(j);

            if (Util.tapAreaCheck(x, y, sound.getScaledX(), sound.getScaledY(), sound.getScaledH(), sound.getScaledW())) {
                TMLog.d(getClass(), "Found audio");
                UISound.createAudio(this, sound, 0);
                interactionTriggerAfterTap = true;
            }
        }
	}

	/**
	 * Uses the same scaling as checkForButtons; a hit plays fullscreen or in the current
	 * interactive container with no delay, and is reported to the host.
	 */
	private void checkForMovies(double x, double y, Page p) {
		ArrayList<Movie> movies = p.getMovies();
		for (Movie m : movies) {
			double moviex = m.getX();
			double moviey = m.getY();
			double moview = m.getW();
			double movieh = m.getH();

			if (Util.tapAreaCheck(x, y, ReaderApplication.scale * moviex + ReaderApplication.offsetX, ReaderApplication.scale * moviey
					+ ReaderApplication.offsetY, movieh * ReaderApplication.scale, moview * ReaderApplication.scale)) {
				showTopbar = false;

				if (m.isPlayFullscreen()) {
					UIMovie mUIMovie = new UIMovie();
					mUIMovie.createFullscreenMovie(this, m);
				} else {
					UIMovie mUIMovie = new UIMovie();
					mUIMovie.createMovie(this, m, UIMovie.MovieLayoutType.VANILLA, -1, -1, getInteractiveContainer(), 0);
				}
				sendMessageBack("assetLoad", m.getUrl());
			}
		}
	}
	
    /**
     * Nested movies play in place of a layout tagged "Placeholder" plus the movie id; a missing
     * placeholder ends the method. Tapping a different movie gives the old one a placeholder back,
     * builds a new texture view at the tapped placeholder's spot and adds fresh controls; tapping
     * the playing movie only shows its controls again.
     */
    private void checkForMoviesInScrollable(Scrollable s, int x, int y, RelativeLayout scrollableContainer) {
		
		TMLog.ed(getClass(),"checkForMovies");
		for (int j = 0; j < s.getMovies().size(); j++) {
            Movie m = s.getMovies().get(j);

            TMLog.d(getClass(), "Run over movies " + m.getId());
            if (Util.tapAreaCheck(x, y, m.getScaledX(), m.getScaledY(), m.getScaledH(), m.getScaledW())) {
            	
            	if (m.isPlayFullscreen()) {
    				UIMovie mUIMovie = new UIMovie();
    				mUIMovie.createFullscreenMovie(this, m);
    			}
            	else {
            		RelativeLayout rl = (RelativeLayout) scrollableContainer.findViewWithTag("Placeholder" + m.getId());
                	
            		if (rl == null) {
	                    return;
	                }
	                
	                if(m.getId() != UINestedMovie.currentMovie.getId()) {
	                	TextureView t = (TextureView) scrollableContainer.findViewWithTag(UINestedMovie.nestedmovietag);
	
	                	// The old movie gets a placeholder at the old texture's layout so it can
	                	// be tapped again later.
	                	if(UINestedMovie.currentMovie != null && UINestedMovie.currentMovie.getId() != -1 && t != null) {
	                    	RelativeLayout placeholder = new RelativeLayout(this);
	                    	placeholder.setTag("Placeholder" + UINestedMovie.currentMovie.getId());
	                    	scrollableContainer.addView(placeholder, t.getLayoutParams());
	                    }
	                	
	                    UINestedMovie uimovie = new UINestedMovie();
	                    
	                    // The old TextureView still plays the old movie, so a new one takes its turn.
	                    scrollableContainer.removeView(t);
	                    t = uimovie.createScaleableMovie(this, m, UINestedMovie.MovieLayoutType.SCROLLABLE, 0, 0);
	                    TMLog.d(getClass(), "Before remove add");
	                    UINestedMovie.currentMovie = m;
	                    
	                    if (m.isPlayFullscreen()) {
	        				UIMovie mUIMovie = new UIMovie();
	        				fullscreenMovieLayout = mUIMovie.createMovie(this, m, UIMovie.MovieLayoutType.SCROLLABLE, 0,0 , getInteractiveContainer(), 0);
	        				interactionTriggerAfterTap = true;
	        				return;
	        			}
	                    
	                    // The new texture takes the tapped placeholder's layout so it covers the
	                    // same spot.
	                    t.setLayoutParams(rl.getLayoutParams());
	                    
	                    scrollableContainer.removeView(t);
	                    scrollableContainer.addView(t);
	                    
	                    TMLog.d(getClass(), "After remove add");
	                    
	                    UINestedMovie.videocontrols = uimovie.initMovieControls(this, m, s);
	                    UINestedMovie.videocontrols.bringToFront();
	                    
	                    addMovieControlsToContainer(UINestedMovie.videocontrols, scrollableContainer, m, (RelativeLayout.LayoutParams) rl.getLayoutParams());
	                    TMLog.d(getClass(), "Ending the checkForMovies");
	                }
	
	                startControlsTimer();
	                interactionTriggerAfterTap = true;
            	}
            }
        }
	}
   
	/**
	 * Shows the nested movie controls and calls cancel then start on UINestedMovie.timer to
	 * restart it.
	 */
	private void startControlsTimer() {
		
		TMLog.ed(getClass(),"startControlsTimer");
		if (UINestedMovie.videocontrols != null) {
            TMLog.d(getClass(), "Show movie indicator bar");
            UINestedMovie.videocontrols.setVisibility(View.VISIBLE);
            UINestedMovie.timer.cancel();
            UINestedMovie.timer.start();
        }
	}
   
	/**
	 * Detaches the controls from any earlier parent, then places them across the bottom of the
	 * movie: same width and left margin, top moved down by the movie height minus
	 * MOVIE_CONTROLS_HEIGHT. E.g. a 300-pixel movie at top 100 with 50-pixel controls puts them at
	 * top 350.
	 */
	public void addMovieControlsToContainer(RelativeLayout videocontrols, RelativeLayout viewsContainer, Movie m,
			RelativeLayout.LayoutParams lpnested) {
	
		TMLog.ed(getClass(),"addMovieControlstoContainer");
		ViewParent parent = videocontrols.getParent();
		if (parent != null) {
			((ViewGroup) parent).removeView(videocontrols);
		}

		RelativeLayout.LayoutParams movieControlsLayoutParams = new RelativeLayout.LayoutParams(lpnested.width, UINestedMovie.MOVIE_CONTROLS_HEIGHT);
		int movieControlsHeightOffset = m.getScaledH() - UINestedMovie.MOVIE_CONTROLS_HEIGHT;
		movieControlsLayoutParams.setMargins(lpnested.leftMargin, lpnested.topMargin + movieControlsHeightOffset, lpnested.rightMargin, lpnested.bottomMargin);

		viewsContainer.addView(videocontrols, movieControlsLayoutParams);
	}

	/**
	 * Takes a 1-based page; values below 1 mean the first page, stored 0-based in articlemap, so
	 * page 3 stores 2 and history gets "article/3". Another article switches the pager and
	 * rebuilds and renders all views; the same article renders the page, then its listener scrolls
	 * there, updates neighbours and checks autoplay.
	 */
	public void doArticleAndPageLink(int article, int page, boolean addToHistory) {
		
		TMLog.ed(getClass(),"doArticleAndPageLink");
		if (page < 1) {
			page = 0;
		} else {
			page = page - 1;
		}
		ReaderApplication.articlemap.put(article, page);

		if (addToHistory) {
			addHistory(article + "/" + (page + 1));
		}

		if (article != ReaderApplication.currentArticle) {
			ScrollView scrollview = getScrollView(ReaderApplication.currentArticle);
			// The pager is found as the current article view's parent; if it is not attached,
			// nothing moves although articlemap and history were already updated.
			ViewPager vp = (ViewPager) scrollview.getParent();
			if (vp != null) {
				vp.setCurrentItem(article);
				ReaderApplication.currentArticle = article;
				clearViewsAndMakeSkeleton();
				renderOrientation();
			}
		} else {

			ScrollView scrollView = views.get(article);
			if (scrollView instanceof ArticleScrollview) {
				final int pageIndex = page;
				final ArticleScrollview articleScrollview = (ArticleScrollview) scrollView;
				articleScrollview.renderPage(pageIndex, new PageImageView.ArticleLoadingListener() {

					public void articleLoaded() {
						articleScrollview.scrollTo(0, (pageIndex * (int) ReaderApplication.height));
						renderPagesFromUpDown();
						checkAutoPlay();
					}
				});
			}
		}
	}

	/**
	 * Resolves a link to an article index by slugged article name. In horizontal-only publications
	 * each page is its own article named name_(1000+page): link "intro/2" matches "intro_1002",
	 * and a link without a page matches "intro_1001". An unknown name shows a toast and stops. A
	 * bare name goes to the first page; name/number goes to that page, or to the first page when
	 * horizontal-only.
	 */
	public void checkForTpPagelink(String url) {
		
		TMLog.ed(getClass(),"checkForTpPagelink");
		Uri pageUri = Uri.parse(url);

		if (pageUri.getScheme().equalsIgnoreCase("navto")) {
			url = "tp-pagelink://" + pageUri.getHost();

			if (pageUri.getFragment() != null) {// uri is navto, and
												// converted to pagelink

				url = url + "/" + (Integer.parseInt(pageUri.getFragment()) + 1);
			}
		}

		String[] artpage = url.split("://");
		if (artpage.length >= 2) {// pagelink

			String[] pagelinkParts = artpage[1].split("/");
			boolean found = false;
			int newArticle = 0;
			boolean isHorizontalOnly = publicationsettings.isHorizontalOnly();

			if (pagelinkParts.length >= 1) {

				pagelinkParts[0] = StringUtil.slug(pagelinkParts[0]);

				Article art;

				for (int index = 0; index < articles.size(); index++) {

					art = articles.get(index);

					if (isHorizontalOnly) {
						String articleName = pagelinkParts[0];

						String newpagename = "";

						if (pagelinkParts.length > 1 && StringUtil.isInteger(pagelinkParts[1])) {
							newpagename = articleName + "_" + (Integer.parseInt(pagelinkParts[1]) + 1000);
						} else {
							newpagename = articleName + "_" + (1 + 1000);
						}

						if (StringUtil.slug(art.getName()).equalsIgnoreCase(newpagename)) {
							found = true;
							newArticle = index;
							break;
						}
					} else {
						if (StringUtil.slug(art.getName()).equalsIgnoreCase(pagelinkParts[0])) {// correct
																								// article
							found = true;
							newArticle = index;
							break;
						}
					}
				}

				if (!found) {
					Toast.makeText(this, getResources().getString(R.string.NonExistingArticle) + url, Toast.LENGTH_SHORT).show();

					return;
				}

			}
			stopTimer();
			// Other shapes, such as a non-numeric second part or three parts, stop media but
			// navigate nowhere.
			if (pagelinkParts.length == 1) {
				doArticleAndPageLink(newArticle, -1, true);
			}

			if (pagelinkParts.length == 2 && StringUtil.isInteger(pagelinkParts[1])) {
				doArticleAndPageLink(newArticle, isHorizontalOnly ? 0 : Integer.parseInt(pagelinkParts[1]), true);
			}
		}
	}

	// Link start from here -> actions
	public void doWeblink(String url) {
		
		// Routes a link: a .pdf goes to PdfUtil; otherwise, after TMFile.getWebviewUrl, mail, call
		// and external-browser URLs open other apps, tp links go to TpLinkUtil, fb and facebook
		// schemes open through ACTION_VIEW, and the rest open full screen in an embedded web
		// viewer on root. Any exception shows the errorwebview toast.
		TMLog.ed(getClass(),"doWeblink");
		Analytics.trackPageView(false, "weblink", url);

		try {
			if (url.endsWith(".pdf")) {
				PdfUtil.handlePdf(this, url);
			} else {
				url = TMFile.getWebviewUrl(url);

				// Launch expected external clients if needed
				if (url.startsWith("mailto:")) {
					ActivityLauncher.launchMail(this, url);
				} else if (url.startsWith("tel:") || url.startsWith("callto:")) {
					ActivityLauncher.launchCall(this, url);
				} else if (url.contains(TMWebview.EXTERNAL_BROWSER_STRING)) {
					ActivityLauncher.launchBrowser(this, url);
				}

				// Special case for tp links
				else if (TpLinkUtil.tpLinkDetect(this, url)) {
                    TMLog.w(getClass(), "Special tp link detected : " + url);
				} else {

					try {
						Uri uri = Uri.parse(url);
						// A URL without a scheme gives null here; the exception is only logged and
						// the URL falls through to the web viewer.
						if (uri.getScheme().equals("fb") || uri.getScheme().equals("facebook")) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(uri);
							startActivity(intent);

							return;
						}
					} catch (Exception x) {
                        TMLog.e(getClass(), x);
					}
					
					// Show dialog when no connection found for specified url
					final boolean connectionRequired = connectionNeededUrl(url);
					// Show dialog if no internet connection. Otherwise continue
					// loading the page
					if (connectionRequired && !Util.hasNetworkConnection(this)) {
						showNoConnectionDialog();
					} else {
						if (topbar != null) {
							topbar.hideEverything();
						}
						// load the actual webview

						LayoutInflater inflater = LayoutInflater.from(this);
						mEmbeddedWebview = (UIEmbeddedWebviewer) inflater.inflate(R.layout.embedded_webview, null);

						mEmbeddedWebview.attendWebviewer(this, url);

						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) ReaderApplication.width, (int) ReaderApplication.height);
						root.addView(mEmbeddedWebview, lp);
						root.bringChildToFront(mEmbeddedWebview);

						// Makes the back key close the viewer before leaving the activity.
						EmbeddedWebviewerShown = true;
					}
				}
			}

		} catch (Exception e) {
            TMLog.e(getClass(), "Failed to load URL: " + url, e);
			Toast.makeText(this, getResources().getString(R.string.errorwebview), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Jumps to previousVisitUrl without recording history, drops the last entry and makes the one
	 * before the new last the next target. E.g. [0/1, 2/1, 4/3] with previous 2/1: going back
	 * leaves [0/1, 2/1] and previous 0/1; once one entry remains, previous is empty.
	 */
	public void goBack() {
		
		TMLog.ed(getClass(),"goBack");
		if (!previousVisitUrl.equals("")) {
			String parts[] = previousVisitUrl.split("/");
			doArticleAndPageLink(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), false);

			history.remove(history.size() - 1);

			if (history.size() > 1) {
				previousVisitUrl = history.get(history.size() - 2);
			} else {
				previousVisitUrl = "";
			}

		}
	}

	/**
	 * The entry that was last becomes previousVisitUrl before the new one is appended; repeats are
	 * stored as they come.
	 */
	public void addHistory(String value) {
		
		TMLog.ed(getClass(),"addHistory:");
		if (history.size() > 0) {
			previousVisitUrl = history.get(history.size() - 1);
		}
		history.add(value);
	}

	/**
	 * Keeps the PDF folder under 500,000,000 bytes: when it is over, non-PDF files are deleted
	 * oldest-modified first, and the size is measured again after each deletion so the loop stops
	 * as soon as the folder is under the limit.
	 */
	private void cleanupRenderCache() {
		
		TMLog.ed(getClass(),"cleanupRenderCache");
		long maxFolderSize = 500000000L;
		File pdfFolder = FileLocator.getPdfPath();

		if (pdfFolder.exists()) {
			long size = FileUtils.sizeOfDirectory(pdfFolder);
			if (size > maxFolderSize) {
				File[] files = pdfFolder.listFiles();
				Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);
				for (File file : files) {
					// PDFs themselves are never deleted, only rendered files
					if (!file.getName().endsWith(".pdf")) {
						file.delete();
						if (FileUtils.sizeOfDirectory(pdfFolder) < maxFolderSize) {
							break;
						}
					}
				}
			}
		}
	}

	public void preloadPdfRendering(final String url, final Activity activity, final int pageNumber, final double width, final double height,
			final boolean transparency) {
		TMLog.ed(getClass(),"preloadPdfRendering:"+url);
		// The single-thread executor renders PDF pages one at a time off the main thread, in
		// request order. It is shut down with the activity, which then renders nothing ahead.
		if (executor.isShutdown()) {
			return;
		}
		executor.execute(new Runnable() {

			@Override
			public void run() {
				// Load the pdf or render the pdf if it doesn't exist yet
				FileLocator.getPathForUrl(url, activity, pageNumber, width, height, transparency);
			}
		});

	}

	/**
	 * Long pages keep their own interactive container; normal articles use the scroll view's
	 * single child, tagged "default" on first use.
	 */
	public RelativeLayout getInteractiveContainer() {
		
		TMLog.ed(getClass(),"getInteractiveContainter");
		ScrollView scrollview = getScrollView(ReaderApplication.currentArticle);
		RelativeLayout interactiveContainer;

		if (scrollview instanceof LongpageScrollview) {
			LongpageScrollview longpageScrollview = (LongpageScrollview) scrollview;
			interactiveContainer = longpageScrollview.interactiveContainer;
		} else {
			interactiveContainer = interactiveContainerFromParent(scrollview);
		}
		return interactiveContainer;
	}

	/**
	 * The scroll view's first child must be the RelativeLayout of its pages.
	 */
	public RelativeLayout interactiveContainerFromParent(ScrollView scrollView) {
		
		TMLog.ed(getClass(),"interactiveContainerFromParent");
		RelativeLayout interactiveContainer = (RelativeLayout) scrollView.getChildAt(0);
		if (interactiveContainer.getTag() == null) {
			interactiveContainer.setTag("default");
		}
		return interactiveContainer;
	}

	/**
	 * Only stores the size; calculateScaleAndOffset must run again for it to take effect.
	 */
	public void setDimensions(int width, int height) {
		xmlWidth = width;
		xmlHeight = height;
	}

	// Calculate new scale and offset based on new rotation or image shown in
	// article
	public void calculateScaleAndOffset() {

		// Recomputes ReaderApplication.scale, then the centring offsets for the current
		// orientation; needed after any change of screen size or XML size.
		TMLog.ed(getClass(),"calculateScaleAndOffset");
		calculateScale();

		if (isPortrait) {
			calculateOffSetPortrait();
		} else {
			calculateOffSetLandscape();
		}
	}

	/**
	 * Portrait treats the XML as landscape: screen width is compared with xmlHeight and screen
	 * height with xmlWidth less getXmlCorrection, and the smaller ratio wins. E.g. a 1280x800 XML
	 * with correction 48 on an 800x1280 screen: 800/800 = 1 and 1280/1232 ≈ 1.04, so scale 1.
	 */
	private void calculateScale() {
		
		TMLog.ed(getClass(),"calculateScale");
		boolean showStatusBar = publicationsettings.isShowStatusBar();

		if (isPortrait) {
			// if portrait compare width of pagesize with width of screensize
			double horizontalScale = (ReaderApplication.width / xmlHeight);

			// take system bar into account
			int realXmlHeight = xmlWidth - getXmlCorrection(xmlWidth, xmlHeight);
			double verticalScale = (ReaderApplication.height / realXmlHeight);

			// The correct scale is the least of vertical scale or horizontal as
			// aspect ratio differ.
			ReaderApplication.scale = Math.min(verticalScale, horizontalScale);

		} else {// landscape
			// For the 1024x768 and 1024x748 sizes only the height counts, less the status bar when
			// shown: an 800-high screen with the bar gives 800/748 ≈ 1.07. Other sizes take the
			// smaller of width/xmlWidth and height/(xmlHeight minus the system bar height).
			if (isiPadXml(xmlWidth, xmlHeight)) {
				int actualXmlHeight = (showStatusBar) ? (xmlHeight - IPAD_STATUSBAR_HEIGHT) : xmlHeight;
				ReaderApplication.scale = (ReaderApplication.height / actualXmlHeight);
			} else {
				// Calculate actual content height (screen height minus system
				// bars)
				double verticalScale = (ReaderApplication.height / (xmlHeight - getSystemBarHeight()));
				double horizontalScale = (ReaderApplication.width / xmlWidth);

				// The correct scale is the least of vertical or horizontal
				// scale to ensure entire page will fit
				ReaderApplication.scale = Math.min(verticalScale, horizontalScale);
			}
		}
	}

	/**
	 * Full panel width including system bars: getRealMetrics on API 17 and up, getRawWidth through
	 * reflection before that, and getSize if reflection fails.
	 */
	public int getScreenWidth() {
		TMLog.ed(getClass(),"getScreenWidth");
		int result = 0;
		Display display = getAppDisplay();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			DisplayMetrics dm = new DisplayMetrics();
			display.getRealMetrics(dm);
			result = dm.widthPixels;
		} else
			try {
				Method mGetRawW = Display.class.getMethod("getRawWidth");
				result = (Integer) mGetRawW.invoke(display);
			} catch (Exception ex) {
				Point size = new Point();
				getAppDisplay().getSize(size);
				TMLog.e(getClass(), "Failed to get display width, try with backup value " + size.x, ex);
				result = size.x;
			}

		return result;
	}

	/**
	 * Same lookup as getScreenWidth for the full panel height.
	 */
	public int getScreenHeight() {
		
		TMLog.ed(getClass(),"getScreenHeight");
		int result = 0;
		Display display = getAppDisplay();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			DisplayMetrics dm = new DisplayMetrics();
			display.getRealMetrics(dm);
			result = dm.heightPixels;
		} else
			try {
				Method mGetRawH = Display.class.getMethod("getRawHeight");
				result = (Integer) mGetRawH.invoke(display);
			} catch (Exception ex) {
				Point size = new Point();
				getAppDisplay().getSize(size);
				TMLog.e(getClass(), "Failed to get display height, try with backup value " + size.y, ex);
				result = size.y;
			}

		return result;
	}

	
	/**
	 * Real panel height minus the height the app gets; e.g. 1280 - 1184 = 96 pixels of bars.
	 */
	private int getSystemBarHeight() {
		
		TMLog.ed(getClass(),"getSystemBarHeight");
		int contentHeight = getContentHeight();
		int screenHeight = getScreenHeight();
        TMLog.d(getClass(), "Systembar height : " + screenHeight + " - " + contentHeight +" = " + (screenHeight - contentHeight));
		return screenHeight - contentHeight;
	}

	/**
	 * Default display taken from the application context's window manager.
	 */
	private Display getAppDisplay() {
		
		TMLog.ed(getClass(),"getDisplay");
		WindowManager wm = (WindowManager) ReaderApplication.getAppContext().getSystemService(WINDOW_SERVICE);
		return wm.getDefaultDisplay();
	}

	/**
	 * Height from getMetrics, the part the app gets; 0 if the lookup throws.
	 */
	public int getContentHeight() {
		
		TMLog.ed(getClass(),"getContentHeight");
		int contentHeight = 0;
		try {
			Display display = getAppDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);

			contentHeight = metrics.heightPixels;
		} catch (Exception e) {
            TMLog.e(getClass(), "Failed to get content height", e);
		}

		return contentHeight;
	}

	/**
	 * Pixels taken off the XML page height for system bars: 0 for phone XMLs or the 1024x768/748
	 * sizes, 96 for the 2560x1600 XML, and 48 for any other size or when no XML type is known.
	 */
	public int getXmlCorrection(int xmlWidth, int xmlHeight) {
		
		TMLog.ed(getClass(),"getXmlCorrection");
		int correction = 48;
		PublicationUtil.XmlTypes pubXml = PublicationUtil.getPublicationXmlType();

		if (pubXml != null) {
			boolean phoneXml = PublicationUtil.getPublicationXmlType().isPhone();
			boolean isiPadXml = isiPadXml(xmlWidth, xmlHeight);

			// no correction for phone and or iPad
			if (phoneXml || (!phoneXml && isiPadXml)) {
				correction = 0;
			}
			else {
				// 2560x1600 publications get a larger correction
				if (pubXml.getName().equalsIgnoreCase("2560x1600")) {
					correction = 96;
				}
			}
		}
		return correction;
	}

	// iPad xml sizes
	private boolean isiPadXml(int xmlWidth, int xmlHeight) {
		// True only for width 1024 with height 768 or 748.
		return xmlWidth == 1024 && (xmlHeight == 768 || xmlHeight == 748);
	}

	/**
	 * Centres the scaled page with half the leftover width and height, each clamped at 0. E.g. a
	 * 1280x800 screen, 1024x768 XML, scale 1 and correction 48: height 720 leaves 80, so offsetY
	 * 40, and width leaves 256, so offsetX 128.
	 */
	private void calculateOffSetLandscape() {
		
		TMLog.ed(getClass(),"calculateOffSetLandscape");
		double deltaw = (ReaderApplication.width - (ReaderApplication.scale * xmlWidth));

		int realXmlHeight = xmlHeight - getXmlCorrection(xmlWidth, xmlHeight);

		if (ReaderApplication.height != realXmlHeight) {
			double deltah = (ReaderApplication.height - (ReaderApplication.scale * realXmlHeight));
			if (deltah < 0) {
				deltah = 0;
			}
			ReaderApplication.offsetY = deltah / 2;
		} else {
			ReaderApplication.offsetY = 0;
		}

		if (deltaw < 0) {
			deltaw = 0;
		}

		ReaderApplication.offsetX = deltaw / 2;
	}

	/**
	 * Like the landscape case with the XML axes swapped: on screen the page is scale*xmlHeight
	 * wide and scale*(xmlWidth less the status bar or correction) high. E.g. 800x1280 screen,
	 * 1280x800 XML, correction 48, scale 1: 1280 - 1232 = 48, so offsetY 24 and offsetX 0.
	 */
	private void calculateOffSetPortrait() {
		
		TMLog.ed(getClass(),"calculateOffSetPortrait");
		boolean showStatusBar = publicationsettings.isShowStatusBar();
		int realXmlHeight;
		double deltah = 0;

		if (isiPadXml(xmlWidth, xmlHeight)) {
			realXmlHeight = (showStatusBar) ? (xmlWidth - IPAD_STATUSBAR_HEIGHT) : xmlWidth;
		} else {
			realXmlHeight = xmlWidth - getXmlCorrection(xmlWidth, xmlHeight);
		}

		// When the screen height equals the real height, deltah stays 0 unless it also equals
		// xmlHeight with a scale other than 1.
		if (ReaderApplication.height != realXmlHeight) {
			deltah = (ReaderApplication.height - (ReaderApplication.scale * realXmlHeight));
		} else if (ReaderApplication.height == xmlHeight) {
			if (ReaderApplication.scale == 1) {
				deltah = 0;
			} else {
				deltah = (ReaderApplication.height - (ReaderApplication.scale * realXmlHeight));
			}
		}

		// Caclculate offsets
		double deltaw = (ReaderApplication.width - (ReaderApplication.scale * xmlHeight));

		ReaderApplication.offsetX = (deltaw < 0) ? 0 : deltaw / 2;
		ReaderApplication.offsetY = (deltah < 0) ? 0 : deltah / 2;
	}

	/**
	 * Stops all media held in the static UIMovie, UISound and UINestedMovie fields: the movie
	 * timer is cancelled and the movie paused and cleaned, the sound player released, the nested
	 * player reset, and any web overlay closed. Runs before each article or page change, on pause
	 * and on saving state.
	 */
	public void stopTimer() {
		
		TMLog.ed(getClass(),"stopTimer");
		if (UIMovie.timer != null) {
			UIMovie.timer.cancel();
		}

		UIMovie.pauseMovie(false);

		UIMovie.currentMovie = new Movie();
		UIMovie.ctlr = null;

		UIMovie.movieCleanup();

		if (UISound.audiostream != null) {

			UISound.audiostream.release();
			// A new MediaPlayer replaces the released one, so the field is never left null after a
			// stop.
			UISound.audiostream = new MediaPlayer();
			UISound.mSound = null;
		}

		// nested movie
		if (UINestedMovie.mMediaPlayer != null) {

			if (UINestedMovie.timer != null) {
				UINestedMovie.timer.cancel();
			}
			UINestedMovie.currentMovie = new Movie();
			UINestedMovie.mMediaPlayer.reset();
		}

		if (isWeboverlayShown) {
			exitWeboverlay();
		}
	}

	public ScrollView getScrollView(int currentArticle) {
		
		TMLog.ed(getClass(),"getScrollView");
		return getItemAt(currentArticle);
	}

	/**
	 * Places an element on the current page of the stacked layout by adding currentPage * screen
	 * height to its top margin. Default containers also add both centring offsets; others add
	 * offsetX only in landscape. E.g. page 2, height 1280, offsetY 24 and y 100 give a top margin
	 * of 2684.
	 */
	public RelativeLayout.LayoutParams getRelativeParam(int x, int y, int w, int h, boolean defaultPage) {
		
		TMLog.ed(getClass(),"getRelativeParam");
		RelativeLayout.LayoutParams lpvf = new RelativeLayout.LayoutParams(w, h);

		if (defaultPage) {
			lpvf.setMargins((int) Math.round(ReaderApplication.offsetX + x),
					(int) Math.round(ReaderApplication.getCurrentPagePosition() * ReaderApplication.height + (ReaderApplication.offsetY + y)), 0, 0);
		} else {
			if (TwixlReaderAndroidActivity.isPortrait) {
				lpvf.setMargins(x, (int) (ReaderApplication.getCurrentPagePosition() * ReaderApplication.height + y), 0, 0);
			} else {
				lpvf.setMargins((int) Math.round(ReaderApplication.offsetX + x),
						(int) (ReaderApplication.getCurrentPagePosition() * ReaderApplication.height + y), 0, 0);

			}
		}
		return lpvf;
	}

	/**
	 * True for any URL starting with "http", which includes https, or containing the widget
	 * package name.
	 */
	public boolean connectionNeededUrl(String newUrl) {
		return newUrl.startsWith("http") || newUrl.contains("com.allalin.widget");
	}

	/**
	 * Show dialog when no internet connection can be found
	 */
	public void showNoConnectionDialog() {
		// OK only dismisses the dialog; nothing is retried.
		TMLog.ed(getClass(),"showNoConnectionDialog");
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.nointernetconnectionfound).setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Needs mEmbeddedWebview from doWeblink; the back key only calls this while
	 * EmbeddedWebviewerShown is set.
	 */
	public void hideEmbeddedWebviewer() {
		
		TMLog.ed(getClass(),"hide");
		mEmbeddedWebview.hide();
	}

	/**
	 * Needs mWeboverlay; the back key and stopTimer only call this while isWeboverlayShown is set.
	 */
	public void exitWeboverlay() {
		
		TMLog.ed(getClass(),"exitFullscreen");
		mWeboverlay.hide();
	}
	
	/*
	 * The following are only actions
	 */

	public void doActions(TMButton b) {
		
		// Each of the button's actions is handed to a new UIAction with the current page; when
		// there is no current page nothing is handed on, and a null button is only logged.
		TMLog.ed(UIButton.class,"doActions");
		
		if(b== null) {
			TMLog.ed(UIButton.class,"doActions - b null");
		}
		else {
				for (Action action : b.getActions()) {
					Page currentPage = getCurrentPageObject();
					if (currentPage != null) {
						new UIAction(this, action, currentPage);	
					}
				}	
		}
			
	}
}
