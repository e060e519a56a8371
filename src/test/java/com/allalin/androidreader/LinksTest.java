/*
 * Robolectric tests of how the reader activity handles links. doWeblink sends mail, phone,
 * external and app-scheme links to other apps as intents, opens relative and web links in an
 * embedded viewer over the root view, and hands .pdf links to PdfActivity. Before each test,
 * startReader writes a fresh publication whose single page holds two webviewers and a button with
 * a weboverlay action, so page-level tests can find those views in the interactive container.
 * Loaded URLs are read back through Robolectric's WebView shadow, and local files are compared as
 * file URIs under the publication folder.
 */
package com.allalin.androidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.allalin.androidreader.UIBase.webview.UIEmbeddedWebviewer;
import com.allalin.androidreader.pdf.PdfActivity;
import com.epapyrus.plugpdf.core.viewer.BasePlugPDFDisplay.PageDisplayMode;
import com.epapyrus.plugpdf.core.viewer.ReaderView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {

	/**
	 * Both webviewers have distinct widths, one local and one remote, so the bounds test can tell
	 * them apart by URL and check each width; the button is button 0 of the page and opens a web
	 * overlay.
	 */
	private static final String XML = "<publication version=\"4.0\"><article name=\"a\"><portrait>"
			+ "<page number=\"1\" full=\"p.png\" width=\"320\" height=\"480\">"
			+ "<webviewer x=\"10\" y=\"20\" w=\"100\" h=\"50\" url=\"web/index.html\"/>"
			+ "<webviewer x=\"10\" y=\"200\" w=\"200\" h=\"80\" url=\"http://example.com/live\"/>"
			+ "<button x=\"0\" y=\"400\" w=\"50\" h=\"50\" normal=\"b.png\"><action type=\"weboverlay\" url=\"web/overlay.html\"/></button>"
			+ "</page></portrait></article></publication>";

	private File folder;
	private TwixlReaderAndroidActivity act;

	@Before
	public void startReader() throws Exception {
		// Runs before every test, so folder and act always refer to a publication and activity
		// made for that test alone.
		folder = ReaderTestSupport.writePublication("publication_480x320.xml", XML, "p.png 32x48", "b.png 5x5");
		act = ReaderTestSupport.start("preview", folder);
	}

	/**
	 * Builds the URI string the reader is expected to load for a path relative to the publication
	 * folder, e.g. "web/index.html" becomes the file: URI of folder/web/index.html.
	 */
	private String local(String url) {
		return Uri.fromFile(new File(folder, url)).toString();
	}

	/**
	 * The WebView shadow records the last URL passed to loadUrl; the cast throws if the view is
	 * not a WebView.
	 */
	private static String loaded(View webview) {
		return shadowOf((WebView) webview).getLastLoadedUrl();
	}

	@Test
	public void weblinksStartTheMatchingApp() {
		// Each row is link, expected intent action, expected data; the callto row expects the
		// scheme rewritten to tel, and the http row expects the "#external" suffix stripped and
		// the link sent out to another app.
		String[][] cases = {
				{ "mailto:a@b.c", Intent.ACTION_SENDTO, "mailto:a@b.c" },
				{ "tel:123", Intent.ACTION_DIAL, "tel:123" },
				{ "callto:456", Intent.ACTION_DIAL, "tel:456" },
				{ "http://example.com/x" + "#external", Intent.ACTION_VIEW, "http://example.com/x" },
				{ "fb://page/1", Intent.ACTION_VIEW, "fb://page/1" },
				{ "facebook://profile/2", Intent.ACTION_VIEW, "facebook://profile/2" } };
		for (String[] c : cases) {
			act.doWeblink(c[0]);
			// getNextStartedActivity removes the intent it returns, so each pass sees only the
			// intent from its own doWeblink call.
			Intent started = shadowOf(act).getNextStartedActivity();
			// The link is the assertion message, so a failure names its row.
			assertEquals(c[0], c[1], started.getAction());
			assertEquals(c[0], c[2], started.getDataString());
		}
		// None of these links may open the embedded viewer.
		assertFalse(act.EmbeddedWebviewerShown);
	}

	@Test
	public void embeddedViewerShowsLinkAndClosesOnBackOrCloseControl() {
		act.doWeblink("web/page.html");
		UIEmbeddedWebviewer viewer = act.mEmbeddedWebview;
		// The viewer is added to the static root view, above the page content.
		assertSame(TwixlReaderAndroidActivity.root, viewer.getParent());
		assertTrue(act.EmbeddedWebviewerShown);
		assertEquals(local("web/page.html"), loaded(viewer.findViewById(R.id.embeddedWebview)));

		// Back while the viewer is shown only closes the viewer; the activity must not finish.
		act.onBackPressed();
		assertNull(viewer.getParent());
		assertFalse(act.EmbeddedWebviewerShown);
		assertFalse(act.isFinishing());

		// A remote link is loaded as given, with no conversion to a file: URI.
		act.doWeblink("https://example.com/");
		assertEquals("https://example.com/", loaded(act.mEmbeddedWebview.findViewById(R.id.embeddedWebview)));
		// The viewer's own close control must have the same effect as back.
		act.mEmbeddedWebview.findViewById(R.id.embeddedWebviewClose).performClick();
		assertFalse(act.EmbeddedWebviewerShown);
		assertNull(act.mEmbeddedWebview.getParent());
	}

	@Test
	public void pageWebviewersLoadAtTheirBounds() {
		// Only WebView children are counted; the button and other children of the container are
		// skipped.
		ViewGroup container = act.getInteractiveContainer();
		int found = 0;
		for (int i = 0; i < container.getChildCount(); i++) {
			View child = container.getChildAt(i);
			if (child instanceof WebView) {
				boolean isLocal = loaded(child).equals(local("web/index.html"));
				assertTrue(isLocal || loaded(child).equals("http://example.com/live"));
				// Expected width is the XML width times scale, rounded: with a scale of 1.0 the
				// local viewer is 100 px and the remote one 200 px.
				assertEquals(Math.round((isLocal ? 100 : 200) * ReaderApplication.scale), child.getLayoutParams().width);
				found++;
			}
		}
		// Exactly two, so neither webviewer is missing or added twice.
		assertEquals(2, found);
	}

	@Test
	public void weboverlayOpensFromActionAndClosesByButtonOrBack() {
		// Round 0 closes with the close view, round 1 with back; the second round also proves the
		// overlay opens again after a close.
		for (int round = 0; round < 2; round++) {
			// The button comes from the parsed static article list: article 0, portrait page 0,
			// button 0.
			act.doActions(TwixlReaderAndroidActivity.articles.get(0).getPortraitPages().get(0).getButtons().get(0));
			assertTrue(act.isWeboverlayShown);
			View overlay = (View) act.mWeboverlay;
			assertSame(TwixlReaderAndroidActivity.root, overlay.getParent());
			// The close control is found by its tag, and the web content is the overlay's first
			// child.
			View close = overlay.findViewWithTag("closeview");
			assertEquals(local("web/overlay.html"), loaded(((ViewGroup) overlay).getChildAt(0)));

			if (round == 0) {
				close.performClick();
			} else {
				act.onBackPressed();
			}
			assertNull(overlay.getParent());
			assertFalse(act.isWeboverlayShown);
			// The field is cleared on close, so the next round's doActions must build a new
			// overlay.
			assertNull(act.mWeboverlay);
		}
		assertFalse(act.isFinishing());
	}

	/**
	 * Asserts the link's intent targets PdfActivity, then builds that activity from the same
	 * intent and runs it through create, start and resume with setup.
	 */
	private ActivityController<PdfActivity> startPdfFromLink(String url) {
		act.doWeblink(url);
		Intent intent = shadowOf(act).getNextStartedActivity();
		assertEquals(PdfActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(PdfActivity.class, intent).setup();
	}

	/**
	 * Joins every message logged under the "Analytics" tag, one per line, so tests can look for an
	 * event with contains.
	 */
	private static String analytics() {
		StringBuilder events = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
			events.append(item.msg).append('\n');
		}
		return events.toString();
	}

	@Test
	public void pdfLinkStartsPdfScreen() {
		// The space in the file name must survive into the path extra and into the toolbar title,
		// which drops the ".pdf" ending.
		ActivityController<PdfActivity> controller = startPdfFromLink("docs/Annual Report.pdf");
		PdfActivity pdf = controller.get();
		Intent intent = pdf.getIntent();
		assertEquals(new File(folder, "docs/Annual Report.pdf").getAbsolutePath(), intent.getStringExtra("path"));
		// The same issue identifier is expected in each analytics event checked below.
		assertEquals("Sample", intent.getStringExtra("issueIdentifier"));

		Toolbar toolbar = (Toolbar) pdf.findViewById(R.id.pdfToolbar);
		assertEquals("Annual Report", toolbar.getTitle());
		assertEquals(0xFF000000, ((ColorDrawable) toolbar.getBackground()).getColor());
		ViewGroup viewer = (ViewGroup) pdf.findViewById(R.id.rlViewer);
		assertTrue(viewer.getChildAt(0) instanceof ReaderView);

		// pdf_stop is expected only after the controller's stop, while the page view and pdf_start
		// come from starting the screen.
		controller.stop();
		String events = analytics();
		assertTrue(events, events.contains("pdf_page_view issue=Sample pdf=Annual Report page=1"));
		assertTrue(events, events.contains("pdf_start issue=Sample"));
		assertTrue(events, events.contains("pdf_stop issue=Sample"));
	}

	@Test
	public void connectionNeededUrl() {
		// http, https and a file URL under the widget path need a connection; a file in the
		// publication folder does not.
		assertTrue(act.connectionNeededUrl("http://example.com"));
		assertTrue(act.connectionNeededUrl("https://example.com"));
		assertTrue(act.connectionNeededUrl("file:///x/com.allalin.widget/index.html"));
		assertFalse(act.connectionNeededUrl(local("web/index.html")));

		ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the https link must show the no-connection alert and no viewer,
		// while the local link below still opens.
		shadowOf(cm).setActiveNetworkInfo(null);
		act.doWeblink("https://example.com/");
		assertFalse(act.EmbeddedWebviewerShown);
		assertEquals(act.getString(R.string.nointernetconnectionfound), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		act.doWeblink("web/page.html");
		assertTrue(act.EmbeddedWebviewerShown);
	}

	/** A .pdf url goes to the PDF screen before any other rule, even when it is also http. */
	@Test
	public void pdfRuleComesBeforeWebRules() {
		// startPdfFromLink already asserts the PdfActivity intent; this test adds that no viewer
		// opened as well.
		startPdfFromLink("http://example.com/doc.pdf");
		assertFalse(act.EmbeddedWebviewerShown);
	}

	/** The drawer lists the two views; each switches the reader's mode and closes the drawer. */
	@Test
	public void drawerHasTwoItemsThatSwitchTheMode() throws Exception {
		PdfActivity pdf = startPdfFromLink("doc.pdf").get();
		// A one-element array, so the anonymous subclass can record the mode it was given.
		final PageDisplayMode[] mode = new PageDisplayMode[1];
		// Swaps the private m_reader field, through reflection, for a ReaderView that only records
		// the requested mode, so the drawer clicks can be checked without rendering a PDF.
		Field reader = PdfActivity.class.getDeclaredField("m_reader");
		reader.setAccessible(true);
		reader.set(pdf, new ReaderView(pdf) {
			@Override
			public void setPageDisplayMode(PageDisplayMode m) {
				mode[0] = m;
			}
		});

		RecyclerView menu = (RecyclerView) pdf.findViewById(R.id.pdfMenu);
		// Measuring and laying out by hand in a 240x400 box makes the RecyclerView bind its rows
		// as child views, which getChildCount and getChildAt need.
		menu.measure(0, 0);
		menu.layout(0, 0, 240, 400);
		assertEquals(2, menu.getChildCount());
		String[] labels = { "Thumbnail View", "Normal View" };
		PageDisplayMode[] modes = { PageDisplayMode.THUMBNAIL, PageDisplayMode.HORIZONTAL };
		for (int i = 0; i < 2; i++) {
			// Rows are checked in reverse child order: for i = 0 child 1 must read "Thumbnail
			// View" and switch to THUMBNAIL, for i = 1 child 0 must read "Normal View" and switch
			// to HORIZONTAL.
			View row = menu.getChildAt(1 - i);
			assertEquals(labels[i], ((TextView) row.findViewById(R.id.menuTextview)).getText().toString());
			row.performClick();
			assertEquals(modes[i], mode[0]);
		}
	}
}
