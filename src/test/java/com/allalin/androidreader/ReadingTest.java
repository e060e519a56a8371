/*
 * Builds a four-article publication on disk and starts the reader on it through ReaderTestSupport,
 * which first clears ReaderApplication's static state, so each test must call start before
 * changing that state. Each test then drives the reader the way a user or host would: pager scroll
 * callbacks, tapCheck taps, link strings and topbar or scrubber clicks. It checks the static
 * current article and page that ReaderApplication keeps, and which page views hold a drawable. It
 * waits with waitFor for background rendering, and uses idle to advance the looper clock past
 * animations and hide timeouts.
 */
package com.allalin.androidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.allalin.androidreader.UIBase.UIButton;
import com.allalin.androidreader.core.PageImageView;
import com.allalin.androidreader.scrubber.UIScrubber;
import com.allalin.androidreader.util.TpLinkUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/**
 * Reading in the started reader (default 320x470 portrait screen): swipes, buttons, page links,
 * history, topbar and old scrubber, then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

	/** Four articles; Intro has three pages and on its first a button linking to Story page 2. */
	private static final String XML = "<publication scrubber=\"true\" horizontalOnly=\"%s\">"
			+ "<article name=\"Intro\"><portrait>" + page("a1") + page("a2") + page("a3") + "</portrait></article>"
			+ "<article name=\"Story\"><portrait>" + page("b1") + page("b2") + "</portrait></article>"
			+ "<article name=\"Third\"><portrait>" + page("c1") + "</portrait></article>"
			+ "<article name=\"Fourth\"><portrait>" + page("d1") + "</portrait></article></publication>";

	/**
	 * Only page a1 gets the button: a 100x50 area at 20,40 whose action is the one-based link to
	 * Story page 2.
	 */
	private static String page(String name) {
		String button = !name.equals("a1") ? "" : "<button x=\"20\" y=\"40\" w=\"100\" h=\"50\" normal=\"btn.png\" highlighted=\"on.png\">"
				+ "<action type=\"weblink\" url=\"tp-pagelink://Story/2\"/></button>";
		return "<page full=\"" + name + ".png\" width=\"320\" height=\"480\">" + button + "</page>";
	}

	/**
	 * The PNGs are far smaller than the 320x480 page size in the XML. The button's normal image is
	 * 50 rows high and its highlighted one 60, so a test can tell which one the button shows from
	 * the bitmap height.
	 */
	private static File folder(boolean horizontalOnly) throws Exception {
		return ReaderTestSupport.writePublication("publication_480x320.xml", String.format(XML, horizontalOnly), "a1.png 32x48",
				"a2.png 32x48", "a3.png 32x48", "b1.png 32x48", "b2.png 32x48", "c1.png 32x48", "d1.png 32x48", "btn.png 100x50",
				"on.png 100x60");
	}

	/**
	 * Uses appType "preview" and a publication that is not horizontal-only.
	 */
	private static TwixlReaderAndroidActivity start() throws Exception {
		return ReaderTestSupport.start("preview", folder(false));
	}

	/**
	 * The article view's first child holds its page views, tagged with their zero-based page index
	 * as an Integer.
	 */
	private static PageImageView pageView(TwixlReaderAndroidActivity activity, int article, int page) {
		return (PageImageView) ((ViewGroup) activity.views.get(article).getChildAt(0)).findViewWithTag(page);
	}

	/**
	 * A page counts as rendered while its view holds a drawable. Pages outside the loaded window
	 * have none.
	 */
	private static boolean rendered(TwixlReaderAndroidActivity activity, int article, int page) {
		return pageView(activity, article, page).getDrawable() != null;
	}

	/**
	 * Advances the main looper's clock by ms and runs what was posted for that span, without
	 * waiting in real time. This lets hide delays and animations finish.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Both indices are zero-based, read from ReaderApplication's static state.
	 */
	private static void assertAt(int article, int page) {
		assertEquals(article, ReaderApplication.currentArticle);
		assertEquals(page, ReaderApplication.getCurrentPagePosition());
	}

	/**
	 * Article 0 is marked as left on page 1, and the pager jumps to article 2. Scroll state 0
	 * signals the swipe has settled. The test expects articles 1 to 3 rendered, article 0 dropped,
	 * and article 0's remembered page set back to 0.
	 */
	@Test
	public void swipeRendersTheNewArticleWindow() throws Exception {
		TwixlReaderAndroidActivity activity = start();
		ReaderApplication.articlemap.put(0, 1);
		activity.myPager.setCurrentItem(2, false);
		activity.onPageScrollStateChanged(0);
		ReaderTestSupport.waitFor(() -> rendered(activity, 2, 0) && rendered(activity, 3, 0));

		assertAt(2, 0);
		assertTrue(rendered(activity, 1, 0));
		assertFalse(rendered(activity, 0, 1));
		assertEquals(0, ReaderApplication.articlemap.get(0));
	}

	/**
	 * The tap point is page point (60,60), inside the button's 20..120 by 40..90 area, turned into
	 * screen pixels with the reader's scale and offset. The 60-row bitmap afterwards shows the
	 * highlighted image. The link's one-based "Story/2" lands on article 1, page index 1, and the
	 * topbar stays hidden.
	 */
	@Test
	public void buttonTogglesAndRunsItsAction() throws Exception {
		TwixlReaderAndroidActivity activity = start();
		UIButton button = (UIButton) activity.getInteractiveContainer().findViewWithTag("btn.png");
		assertEquals(50, ((BitmapDrawable) button.getDrawable()).getBitmap().getHeight());

		double s = ReaderApplication.scale;
		activity.tapCheck(ReaderApplication.offsetX + 60 * s, ReaderApplication.offsetY + 60 * s, false, true);
		ReaderTestSupport.waitFor(() -> rendered(activity, 1, 1));

		assertEquals(60, ((BitmapDrawable) button.getDrawable()).getBitmap().getHeight());
		assertAt(1, 1);
		idle(300);
		assertFalse(TwixlReaderAndroidActivity.topbar.isVisible());
	}

	/**
	 * The test expects these rules: a plain http URL is not taken; navto matches "third" to
	 * "Third" regardless of case; its "#1" is a zero-based page. An unknown tp-pagelink is still
	 * reported as handled, shows a toast and leaves the position unchanged.
	 */
	@Test
	public void pageLinksOpenTheirArticleAndPage() throws Exception {
		TwixlReaderAndroidActivity activity = start();
		assertFalse(TpLinkUtil.tpLinkDetect(activity, "http://example.com"));

		assertTrue(TpLinkUtil.tpLinkDetect(activity, "navto://third"));
		ReaderTestSupport.waitFor(() -> rendered(activity, 2, 0));
		assertAt(2, 0);
		assertTrue(TpLinkUtil.tpLinkDetect(activity, "navto://Story#1"));
		ReaderTestSupport.waitFor(() -> rendered(activity, 1, 1));
		assertAt(1, 1);

		assertTrue(TpLinkUtil.tpLinkDetect(activity, "tp-pagelink://nowhere"));
		assertEquals("This article does not exist: tp-pagelink://nowhere", ShadowToast.getTextOfLatestToast());
		assertAt(1, 1);
	}

	/**
	 * The visit history here is (0,0), then (0,2) and (1,1). Lower-case article names still match.
	 * Both tp-back and goBack step back one entry, first to (0,2) and then to (0,0).
	 */
	@Test
	public void goBackReturnsToThePagesVisitedBefore() throws Exception {
		TwixlReaderAndroidActivity activity = start();
		activity.checkForTpPagelink("tp-pagelink://intro/3");
		ReaderTestSupport.waitFor(() -> ReaderApplication.getCurrentPagePosition() == 2);
		activity.checkForTpPagelink("tp-pagelink://story/2");
		ReaderTestSupport.waitFor(() -> rendered(activity, 1, 1));

		assertTrue(TpLinkUtil.tpLinkDetect(activity, "tp-back://"));
		ReaderTestSupport.waitFor(() -> rendered(activity, 0, 2));
		assertAt(0, 2);
		activity.goBack();
		ReaderTestSupport.waitFor(() -> ReaderApplication.getCurrentPagePosition() == 0);
		assertAt(0, 0);
	}

	/**
	 * The first tap at (1,400) shows the bar with the current article's title, and the second
	 * hides it. After bookmarking, the contents list has one row per article. Choosing row 3 opens
	 * Fourth, closes the list, and shows the new page as not bookmarked. The bar then hides by
	 * itself once the scrubber timeout has passed.
	 */
	@Test
	public void topbarTogglesHidesAndOffersContentsAndBookmarks() throws Exception {
		TwixlReaderAndroidActivity activity = start();
		View bar = activity.findViewById(R.id.topbar);
		activity.tapCheck(1, 400, false, true);
		idle(300);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals("Intro", ((TextView) activity.findViewById(R.id.topbarTitle)).getText().toString());
		activity.tapCheck(1, 400, false, true);
		idle(300);
		assertEquals(View.GONE, bar.getVisibility());

		activity.tapCheck(1, 400, false, true);
		idle(300);
		View bookmark = activity.findViewById(R.id.topbarBookmark);
		bookmark.performClick();
		assertTrue(bookmark.isSelected());
		activity.findViewById(R.id.topbarContents).performClick();
		ListView toc = activity.findViewById(R.id.topbarToc);
		assertEquals(4, toc.getAdapter().getCount());
		toc.performItemClick(null, 3, 3);
		ReaderTestSupport.waitFor(() -> rendered(activity, 3, 0));
		assertAt(3, 0);
		assertEquals(View.GONE, toc.getVisibility());
		assertFalse(bookmark.isSelected());
		idle(timeout(activity) + 300);
		assertEquals(View.GONE, bar.getVisibility());
	}

	/**
	 * The value is used as milliseconds, because idle takes milliseconds.
	 */
	private static long timeout(TwixlReaderAndroidActivity activity) {
		return Math.round(activity.properties.getScrubberTimeout());
	}

	/**
	 * Built by hand rather than through ReaderTestSupport.start, because it needs the extra
	 * "useOldScrubber" and appType "library", on a large 600x900 dp screen. The scrubber's first
	 * child has one item per article. The current article's item is selected, clicking item 2
	 * moves both the reader and the selection, and the bar hides after the timeout.
	 */
	@Test
	@Config(qualifiers = "sw600dp-w600dp-h900dp")
	public void oldScrubberListsMarksAndJumps() throws Exception {
		ReaderTestSupport.reset();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TwixlReaderAndroidActivity.class);
		intent.putExtra("appType", "library");
		intent.putExtra("appPath", folder(false).getAbsolutePath());
		intent.putExtra("useOldScrubber", true);
		TwixlReaderAndroidActivity activity = Robolectric.buildActivity(TwixlReaderAndroidActivity.class, intent).setup().get();
		ReaderTestSupport.waitFor(() -> !activity.views.isEmpty());
		UIScrubber scrubber = activity.findViewById(R.id.oldScrubberBottomBar);
		ViewGroup items = (ViewGroup) scrubber.getChildAt(0);
		assertEquals(4, items.getChildCount());

		activity.tapCheck(1, 800, false, true);
		assertEquals(View.VISIBLE, scrubber.getVisibility());
		assertTrue(items.getChildAt(0).isSelected());
		items.getChildAt(2).performClick();
		ReaderTestSupport.waitFor(() -> rendered(activity, 2, 0));
		assertAt(2, 0);
		assertTrue(items.getChildAt(2).isSelected());
		assertFalse(items.getChildAt(0).isSelected());
		idle(timeout(activity) + 100);
		assertEquals(View.GONE, scrubber.getVisibility());
	}

	/** tapAreaCheck(x, y, left, top, height, width): a 100 high, 30 wide area at 10, 20. */
	@Test
	public void tapAreaTakesHeightBeforeWidth() {
		// With height 100 and width 30 the area spans x 10..40 and y 20..120, so (35,110) is
		// inside and (100,30) is outside. With the two swapped, the area would span x 10..110 and
		// y 20..50, and both results would flip.
		assertTrue(Util.tapAreaCheck(35, 110, 10, 20, 100, 30));
		assertFalse(Util.tapAreaCheck(100, 30, 10, 20, 100, 30));
	}

	/** Horizontal-only: Intro/3 is the article Intro_1003; Intro/abc finds Intro_1001 but opens nothing. */
	@Test
	public void pageLinkWithNonIntegerPageOpensNothing() throws Exception {
		// Link Intro/3 opens pager item 2. Non-integer pages for either article neither move the
		// reader nor show a toast.
		TwixlReaderAndroidActivity activity = ReaderTestSupport.start("preview", folder(true));
		activity.checkForTpPagelink("tp-pagelink://Intro/3");
		ReaderTestSupport.waitFor(() -> rendered(activity, 2, 0));
		assertAt(2, 0);

		activity.checkForTpPagelink("tp-pagelink://Intro/abc");
		activity.checkForTpPagelink("tp-pagelink://Story/x");
		idle(300);
		assertAt(2, 0);
		assertNull(ShadowToast.getLatestToast());
	}

	/**
	 * The flag is set after start, so only the render pass triggered here applies it. Only page 1
	 * of article 0 may hold a drawable; its neighbours 0 and 2 must stay empty.
	 */
	@Test
	public void lowMemoryDeviceKeepsOnlyTheVisiblePage() throws Exception {
		TwixlReaderAndroidActivity activity = start();
		ReaderApplication.lowMemoryDevice = true;
		ReaderApplication.articlemap.put(0, 1);
		activity.renderPagesFromUpDown();
		ReaderTestSupport.waitFor(() -> rendered(activity, 0, 1));

		assertFalse(rendered(activity, 0, 0));
		assertFalse(rendered(activity, 0, 2));
	}
}
