package com.allalin.androidreader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Shared helpers for the tests: publication folders and a started reader.
 */
public class ReaderTestSupport {

	/** The controller of the reader last started by start(). */
	public static ActivityController<TwixlReaderAndroidActivity> controller;

	/**
	 * The sample publication of src/test/resources/sample (two articles, the first with two pages).
	 */
	public static File sampleFolder() throws Exception {
		return new File(ReaderTestSupport.class.getResource("/sample/publication_480x320.xml").toURI()).getParentFile();
	}

	/**
	 * Writes xml as xmlFileName (e.g. "publication_480x320.xml") into a new temp folder, with a
	 * plain PNG for each image given as "name WIDTHxHEIGHT", e.g. "p1.png 320x480".
	 */
	public static File writePublication(String xmlFileName, String xml, String... images) throws Exception {
		File folder = Files.createTempDirectory("publication").toFile();
		Files.write(new File(folder, xmlFileName).toPath(), xml.getBytes(StandardCharsets.UTF_8));
		for (int i = 0; i < images.length; i++) {
			String[] parts = images[i].split("[ x]");
			BufferedImage image = new BufferedImage(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics graphics = image.getGraphics();
			graphics.setColor(Color.getHSBColor(i / 7f, 0.6f, 0.9f));
			graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
			File file = new File(folder, parts[0]);
			file.getParentFile().mkdirs();
			ImageIO.write(image, "png", file);
		}
		return folder;
	}

	/**
	 * Clears the static reader state a previous test left behind.
	 */
	public static void reset() {
		ReaderApplication.reset();
	}

	/**
	 * Starts the reader as a host would (extras appType, appPath, productTitle) and waits until the
	 * publication is parsed and rendered or an alert is shown. Screen size and orientation come
	 * from the test's @Config(qualifiers = ...).
	 */
	public static TwixlReaderAndroidActivity start(String appType, File folder) {
		reset();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TwixlReaderAndroidActivity.class);
		intent.putExtra("appType", appType);
		intent.putExtra("appPath", folder.getAbsolutePath());
		intent.putExtra("productTitle", "Sample");
		controller = Robolectric.buildActivity(TwixlReaderAndroidActivity.class, intent).setup();
		final TwixlReaderAndroidActivity activity = controller.get();
		waitFor(() -> !activity.views.isEmpty() || ShadowAlertDialog.getLatestAlertDialog() != null);
		return activity;
	}

	/**
	 * Runs the main looper (background tasks post back to it) until condition holds, at most 10
	 * seconds. Returns whether it holds.
	 */
	public static boolean waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}
}
