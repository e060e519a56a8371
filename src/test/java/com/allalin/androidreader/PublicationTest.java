/*
 * Tests how the reader picks and loads a publication: which size-named XML preview mode chooses
 * for the screen, the alert for a folder with no publication, and which orientation's pages
 * Util.getCorrectPages returns. The orientation test builds an Article in memory and sets the
 * static isPortrait flag directly, with no activity.
 */
package com.allalin.androidreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PublicationTest {

	/** On the default 320x470 screen preview picks the 480x320 XML (ratio 1.5) over 1024x768 (1.33). */
	@Test
	public void previewPicksBestFitXml() throws Exception {
		String xml = "<publication><article name=\"a\"><portrait><page full=\"p.png\" width=\"320\" height=\"480\"/></portrait></article></publication>";
		File folder = ReaderTestSupport.writePublication("publication_1024x768.xml", xml, "p.png 32x48");
		// Both files hold the same XML, so only the file name can decide which one is picked.
		Files.write(new File(folder, "publication_480x320.xml").toPath(), xml.getBytes("UTF-8"));

		TwixlReaderAndroidActivity activity = ReaderTestSupport.start("preview", folder);

		assertEquals("publication_480x320.xml", TwixlReaderAndroidActivity.publicationFilename);
		assertEquals(480, activity.xmlWidth);
		assertEquals(320, activity.xmlHeight);
		// The one article gives one view.
		assertEquals(1, activity.views.size());
	}

	@Test
	public void missingPublicationShowsAlert() throws Exception {
		// An empty temporary folder holds no publication XML at all.
		ReaderTestSupport.start("preview", Files.createTempDirectory("empty").toFile());

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(alert);
		assertEquals("The publication could not be opened.", shadowOf(alert).getMessage().toString());
	}

	/** Each orientation has its own pages; an orientation without pages shows the other one's. */
	@Test
	public void correctPagesForEachOrientation() {
		Article article = new Article();
		article.portraitPages.add(new Page());
		article.portraitPages.add(new Page());
		article.landscapePages.add(new Page());

		// isPortrait is static, so this test sets it before each lookup instead of relying on an
		// earlier value.
		TwixlReaderAndroidActivity.isPortrait = true;
		assertSame(article.portraitPages, Util.getCorrectPages(article));
		TwixlReaderAndroidActivity.isPortrait = false;
		assertSame(article.landscapePages, Util.getCorrectPages(article));
		// Clearing the landscape pages while landscape is still selected checks the fallback to
		// the portrait list.
		article.landscapePages.clear();
		assertSame(article.portraitPages, Util.getCorrectPages(article));
	}
}
