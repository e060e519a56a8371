package com.allalin.androidreader;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * The start command: runs the reader screen under Robolectric on the publication folder given as
 * -Dpublication (default: the sample), with the host extras -DappType (default preview), and prints
 * what the screen shows. Left out of the test run unless named with -Dtest=StartReader.
 */
@RunWith(RobolectricTestRunner.class)
public class StartReader {

	@Test
	public void start() throws Exception {
		String path = System.getProperty("publication", "");
		File folder = path.isEmpty() ? ReaderTestSupport.sampleFolder() : new File(path).getAbsoluteFile();
		TwixlReaderAndroidActivity activity = ReaderTestSupport.start(System.getProperty("appType", "preview"), folder);
		System.out.println("Publication: " + folder);
		if (ShadowAlertDialog.getLatestAlertDialog() != null) {
			System.out.println("Alert: " + ShadowAlertDialog.getShownDialogs().size() + " shown");
		}
		System.out.println("Articles: " + activity.getTotalItems());
		System.out.println("Current article: " + (ReaderApplication.currentArticle + 1) + ", page: " + (ReaderApplication.getCurrentPagePosition() + 1));
		if (activity.getTotalItems() > 0) {
			ScrollView scrollView = activity.getScrollView(ReaderApplication.currentArticle);
			System.out.println("Views on the page (" + scrollView.getClass().getSimpleName() + "):");
			print(activity.getInteractiveContainer(), "  ");
		}
	}

	private static void print(View view, String indent) {
		System.out.println(indent + view.getClass().getSimpleName() + " tag=" + view.getTag() + " at " + view.getLeft() + "," + view.getTop() + " "
				+ view.getWidth() + "x" + view.getHeight() + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
