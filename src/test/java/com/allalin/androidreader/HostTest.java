/*
 * Robolectric tests of the reader activity running in different app types. They cover the
 * broadcasts a library host receives, the static publisher API, the timed explore bar, recreation
 * from memory, pause and resume of web views, render cache cleanup on stop, the app rater and the
 * version warning. The private helpers build a one-article publication, filter host broadcasts and
 * start a library reader with a given showNagScreen extra, while lifecycle steps go through
 * ReaderTestSupport.controller. Static state shared across tests is put back before each test
 * ends: the AllowAppRating setting in a finally block and VersionUtil's didShow flag through
 * resetDidShow.
 */
package com.allalin.androidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.staticlib.TwixlPublisherAPI;
import com.allalin.androidreader.util.AppRater;
import com.allalin.androidreader.util.VersionUtil;
import com.dd.plist.NSDictionary;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HostTest {

	/** One article with one page; the root attributes are filled in per test. */
	private static File publication(String attributes) throws Exception {
		// The file name matches the PHONE entry of PublicationUtil.XmlTypes, so the lookup of
		// known sizes finds it and the reader takes 480x320 as its XML size.
		return ReaderTestSupport.writePublication("publication_480x320.xml", "<publication " + attributes
				+ "><article name=\"a\"><portrait><page number=\"1\" full=\"p.png\" width=\"320\" height=\"480\"/></portrait>"
				+ "</article></publication>", "p.png 32x48");
	}

	/** The broadcasts sent to a library host so far. */
	private static List<Intent> hostMessages() {
		List<Intent> messages = new ArrayList<>();
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			// Only broadcasts whose action equals the package name count as host messages; any
			// other broadcast is ignored.
			if (RuntimeEnvironment.getApplication().getPackageName().equals(intent.getAction())) {
				messages.add(intent);
			}
		}
		return messages;
	}

	/** Starts the reader as a library host passing showNagScreen. */
	private static TwixlReaderAndroidActivity startLibrary(File folder, boolean showNagScreen) {
		ReaderTestSupport.reset();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TwixlReaderAndroidActivity.class);
		intent.putExtra("appType", "library").putExtra("appPath", folder.getAbsolutePath()).putExtra("showNagScreen", showNagScreen);
		final TwixlReaderAndroidActivity activity = Robolectric.buildActivity(TwixlReaderAndroidActivity.class, intent).setup().get();
		// Returns only once the activity has article views, so callers never see a reader that is
		// still parsing.
		ReaderTestSupport.waitFor(() -> !activity.views.isEmpty());
		return activity;
	}

	@Test
	public void libraryHostGetsMessagesOthersNone() throws Exception {
		TwixlReaderAndroidActivity activity = ReaderTestSupport.start("library", ReaderTestSupport.sampleFolder());
		// The first host message describes the launch: load_application, portrait, article 0.
		Intent load = hostMessages().get(0);
		assertEquals("load_application", load.getStringExtra("action"));
		assertTrue(load.getBooleanExtra("isPortrait", false));
		assertEquals(0, load.getIntExtra("article", -1));

		activity.myPager.setCurrentItem(1, false);
		// Moving the pager without animation and then reporting state 0
		// (ViewPager.SCROLL_STATE_IDLE) is what makes the activity send go_to_article for the new
		// item, here 1.
		activity.onPageScrollStateChanged(0);
		Intent article = hostMessages().get(hostMessages().size() - 1);
		assertEquals("go_to_article", article.getStringExtra("action"));
		assertEquals(1, article.getIntExtra("article", -1));

		int sent = hostMessages().size();
		// A preview reader sends nothing, so the count taken before it is unchanged.
		ReaderTestSupport.start("preview", ReaderTestSupport.sampleFolder());
		assertEquals(sent, hostMessages().size());
	}

	@Test
	public void staticApiShowsCustomViewAndStopsReader() throws Exception {
		TwixlReaderAndroidActivity activity = ReaderTestSupport.start("library", ReaderTestSupport.sampleFolder());
		View custom = new View(activity);
		TwixlPublisherAPI.addCustomView(custom);
		assertSame(activity.findViewById(R.id.mainlayout), custom.getParent());
		assertTrue(custom.isShown());

		// With false the activity finishes but stays registered as
		// ReaderApplication.readeractivity; with true appType is cleared as well.
		TwixlPublisherAPI.stopPublication(false);
		assertTrue(activity.isFinishing());
		assertSame(activity, ReaderApplication.readeractivity);

		activity = ReaderTestSupport.start("library", ReaderTestSupport.sampleFolder());
		TwixlPublisherAPI.stopPublication(true);
		assertTrue(activity.isFinishing());
		assertNull(ReaderApplication.appType);
	}

	@Test
	public void exploreBarShowsAndHidesItself() throws Exception {
		File folder = publication("version=\"4.0\" edition=\"explore\"");
		Context app = RuntimeEnvironment.getApplication();
		// A single app reads its publication from the app's files folder.
		FileUtils.copyDirectory(folder, app.getFilesDir());
		TwixlReaderAndroidActivity activity = ReaderTestSupport.start("single", app.getFilesDir());
		View bar = activity.findViewById(R.id.rlAnyoyingMessageContainer);
		assertEquals(View.VISIBLE, bar.getVisibility());

		// Advancing the main looper 6500 ms runs the timed hide of the explore bar.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6500));
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void libraryHostSuppressesExploreBar() throws Exception {
		File folder = publication("version=\"4.0\" edition=\"explore\"");
		// In a library the showNagScreen extra alone decides the explore bar: true keeps it
		// visible, false hides it.
		assertEquals(View.VISIBLE, startLibrary(folder, true).findViewById(R.id.rlAnyoyingMessageContainer).getVisibility());
		assertEquals(View.GONE, startLibrary(folder, false).findViewById(R.id.rlAnyoyingMessageContainer).getVisibility());
	}

	@Test
	public void recreatedReaderRendersFromMemoryOnSamePage() throws Exception {
		TwixlReaderAndroidActivity activity = ReaderTestSupport.start("library", ReaderTestSupport.sampleFolder());
		// Stores page index 1 for article 0, so the recreated reader must come back on the second
		// page.
		ReaderApplication.articlemap.put(0, 1);
		double scale = ReaderApplication.scale;

		TwixlReaderAndroidActivity recreated = ReaderTestSupport.controller.recreate().get();
		assertNotSame(activity, recreated);
		// Rendered at once: no parsing task had to run first.
		assertEquals(2, recreated.views.size());
		assertEquals(scale, ReaderApplication.scale, 0.0001);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(0, recreated.myPager.getCurrentItem());
		assertEquals(1, ReaderApplication.getCurrentPagePosition());
		// Pages stack vertically at one screen height each, so page index 1 means scrollY = 1 ×
		// height.
		assertEquals((int) ReaderApplication.height, recreated.views.get(0).getScrollY());
	}

	@Test
	public void pauseAndResumeReachWebViewsOfRootView() throws Exception {
		TwixlReaderAndroidActivity activity = ReaderTestSupport.start("library", ReaderTestSupport.sampleFolder());
		WebView web = new WebView(activity);
		TwixlPublisherAPI.addCustomView(web);

		ReaderTestSupport.controller.pause();
		assertTrue(shadowOf(web).wasOnPauseCalled());
		ReaderTestSupport.controller.resume();
		assertTrue(shadowOf(web).wasOnResumeCalled());
	}

	/** A sparse file of the given size in MB, modified at the given time. */
	private static File cached(File folder, String name, int mb, long modified) throws Exception {
		File file = new File(folder, name);
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			// setLength without writing makes a sparse file, so each "MB" (1,000,000 bytes) counts
			// toward the cache size without filling the disk.
			raf.setLength(mb * 1000000L);
		}
		file.setLastModified(modified);
		return file;
	}

	@Test
	public void stopCleansRenderCacheOldestFirstKeepingPdfs() throws Exception {
		ReaderTestSupport.start("library", ReaderTestSupport.sampleFolder());
		File cache = FileLocator.getPdfPath();
		cache.mkdirs();
		long now = System.currentTimeMillis();
		// Modification times 40, 30, 20 and 10 seconds ago set the age order that the cleanup
		// removes from.
		File oldest = cached(cache, "oldest.jpg", 300, now - 40000);
		File pdf = cached(cache, "book.pdf", 300, now - 30000);
		File older = cached(cache, "older.jpg", 150, now - 20000);
		File newest = cached(cache, "newest.jpg", 100, now - 10000);

		ReaderTestSupport.controller.pause().stop();
		// 850 MB: the two oldest renders go, which leaves 400 MB.
		assertFalse(oldest.exists());
		assertFalse(older.exists());
		assertTrue(pdf.exists());
		assertTrue(newest.exists());
	}

	@Test
	public void appRaterAsksOnceAtItsLaunchCount() throws Exception {
		// The private static settings dictionary is reached by reflection so that AllowAppRating
		// can be turned on; the finally block sets it back to false for the other tests.
		Field field = PlistProperties.class.getDeclaredField("settings");
		field.setAccessible(true);
		PlistProperties.getString("AllowAppRating", "");
		NSDictionary settings = (NSDictionary) field.get(null);
		settings.put("AllowAppRating", true);
		try {
			// A stored count of LAUNCHES_UNTIL_PROMPT - 1 makes the next launch number 5, which
			// meets launches >= 5 in AppRater; commit writes it before the activity reads it.
			RuntimeEnvironment.getApplication().getSharedPreferences(AppRater.PREFS, Context.MODE_PRIVATE).edit()
					.putInt(AppRater.LAUNCH_COUNT, AppRater.LAUNCHES_UNTIL_PROMPT - 1).commit();
			TwixlReaderAndroidActivity activity = ReaderTestSupport.start("library", ReaderTestSupport.sampleFolder());
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Idling the looper lets the click handler start the store activity before it is
			// checked.
			shadowOf(Looper.getMainLooper()).idle();
			Intent store = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			assertTrue(store.getDataString().endsWith("id=" + activity.getPackageName()));

			ShadowAlertDialog.reset();
			// The launch that showed the dialog also stored DONT_SHOW_AGAIN, so this launch shows
			// no dialog.
			ReaderTestSupport.start("library", ReaderTestSupport.sampleFolder());
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		} finally {
			settings.put("AllowAppRating", false);
		}
	}

	@Test
	public void versionWarningShowsOnceUntilReset() throws Exception {
		// A publication version newer than the reader's makes the warning show during startup.
		ReaderTestSupport.start("library", publication("version=\"99.0\""));
		assertTrue(VersionUtil.isShowing());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// didShow is static and still true, so this call does nothing until resetDidShow clears
		// it; the final reset keeps later tests free of this flag.
		VersionUtil.showVersionWarningIfNeeded();
		assertFalse(VersionUtil.isShowing());
		VersionUtil.resetDidShow();
		VersionUtil.showVersionWarningIfNeeded();
		assertTrue(VersionUtil.isShowing());
		VersionUtil.resetDidShow();
	}
}
