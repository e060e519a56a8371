package com.allalin.androidreader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;

import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.util.StringUtil;
import com.epapyrus.plugpdf.core.PDFDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Finds the files of a publication. Its relative urls are resolved under the folder the host named
 * in ReaderApplication.subPath (library: appPath; kiosk: appPath/publication/; preview: appPath).
 * PDF pages are rendered to images in the render cache, getPdfPath().
 */
public class FileLocator {

	/**
	 * The folder of the publication. null means it is taken again from subPath on the next lookup.
	 */
	public static File rootFolder;
	private static String rootSubPath;

	public static void reset() {
		TMLog.ed(FileLocator.class, "reset");
		rootFolder = null;
	}

	/**
	 * The file of a publication-relative url. For a PDF page (a url ending in .pdf with a width and
	 * height) it is the page rendered at width x height pixels, which is rendered first unless it
	 * is already in the render cache. A page that cannot be rendered gives the file it would have
	 * been, which does not exist.
	 */
	public static File getPathForUrl(String url, Activity activity, int pageNumber, double width, double height, boolean transparency) {
		TMLog.ed(FileLocator.class, "getPathForUrl: " + url);
		File file = new File(getRootFolder(), url);
		if (!url.toLowerCase().endsWith(".pdf") || width <= 0 || height <= 0) {
			return file;
		}
		int w = (int) Math.round(width);
		int h = (int) Math.round(height);
		File rendered = new File(getPdfPath(), file.getName() + "_" + pageNumber + "_" + w + "x" + h + (transparency ? ".png" : ".jpg"));
		renderPdfPage(file, pageNumber, w, h, transparency, rendered);
		return rendered;
	}

	/**
	 * Decodes a publication image with the given options (null for the defaults). Magazine builds
	 * read it from the bundled assets unless it is a PDF; everything else goes through
	 * getPathForUrl, which gives a PDF rendered at width x height. Null when it cannot be read.
	 */
	public static Bitmap decodeBitmap(String url, Activity activity, double width, double height, boolean transparency,
			BitmapFactory.Options options) {
		TMLog.ed(FileLocator.class, "decodeBitmap: " + url);
		if (ReaderApplication.appType != Publication.Type.magazine || url.endsWith(".pdf")) {
			return BitmapFactory.decodeFile(getPathForUrl(url, activity, 0, width, height, transparency).toString(), options);
		}
		try {
			InputStream in = ReaderApplication.getAppContext().getAssets().open("magazine/" + url);
			try {
				return BitmapFactory.decodeStream(in, null, options);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			TMLog.e(FileLocator.class, e);
			return null;
		}
	}

	/**
	 * A region decoder for an image bundled in the assets of a magazine build. The asset stream is
	 * closed once the decoder has read it.
	 */
	public static BitmapRegionDecoder newAssetRegionDecoder(String url) throws IOException {
		TMLog.ed(FileLocator.class, "newAssetRegionDecoder: " + url);
		InputStream in = ReaderApplication.getAppContext().getAssets().open("magazine/" + url);
		try {
			return BitmapRegionDecoder.newInstance(in, true);
		} finally {
			in.close();
		}
	}

	/**
	 * The largest power-of-two sample size that keeps an outWidth x outHeight image at least
	 * width x height, e.g. 1000x800 for 300x200 gives 2. 1 when no size is given.
	 */
	public static int getSampleSize(int outWidth, int outHeight, int width, int height) {
		int sample = 1;
		while (width > 0 && height > 0 && outWidth / (sample * 2) >= width && outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		return sample;
	}

	/**
	 * Pages are rendered one at a time, so a page asked for twice is rendered once.
	 */
	private static synchronized void renderPdfPage(File pdf, int pageNumber, int width, int height, boolean transparency, File rendered) {
		TMLog.ed(FileLocator.class, "renderPdfPage");
		if (rendered.exists()) {
			return;
		}
		try {
			// Page numbers are 1-based, the document's page index is 0-based.
			PDFDocument doc = new PDFDocument(pdf.toString(), "");
			Bitmap bitmap = doc.renderPage(pageNumber - 1, width, height, transparency);
			doc.release();
			if (bitmap != null) {
				rendered.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(rendered);
				bitmap.compress(transparency ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
				out.close();
			}
		} catch (Exception e) {
			TMLog.e(FileLocator.class, "Page " + pageNumber + " of " + pdf + " could not be rendered", e);
		}
	}

	/**
	 * The folder of the PDFs' rendered pages: one folder per publication in the app's cache, e.g.
	 * cache/pdf/tmp-books-issue1 for /tmp/books/issue1.
	 */
	public static File getPdfPath() {
		TMLog.ed(FileLocator.class, "getPdfPath");
		return new File(getRenderCache(), StringUtil.slug(getRootFolder().getAbsolutePath()));
	}

	/**
	 * Removes what earlier publications left in the render cache. The current publication's
	 * renders stay, and so does any folder that holds the publication itself.
	 */
	public static void removeUnusedDirsAndFiles() {
		TMLog.ed(FileLocator.class, "removeUnusedDirsAndFiles");
		File current = getPdfPath();
		String publication = getRootFolder().getAbsolutePath() + File.separator;
		File[] entries = getRenderCache().listFiles();
		if (entries == null) {
			return;
		}
		for (File entry : entries) {
			if (!entry.equals(current) && !publication.startsWith(entry.getAbsolutePath() + File.separator)) {
				delete(entry);
			}
		}
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		if (!file.delete()) {
			TMLog.w(FileLocator.class, "Could not delete " + file);
		}
	}

	private static File getRenderCache() {
		return new File(ReaderApplication.getAppContext().getCacheDir(), "pdf");
	}

	/**
	 * subPath names the folder; a relative one is taken under the app's files folder, and none (a
	 * single app) means that folder itself. A new subPath (another host start) is resolved again.
	 */
	private static File getRootFolder() {
		String subPath = ReaderApplication.subPath == null ? "" : ReaderApplication.subPath;
		if (rootFolder == null || !subPath.equals(rootSubPath)) {
			rootSubPath = subPath;
			File sub = new File(subPath);
			rootFolder = sub.isAbsolute() ? sub : new File(ReaderApplication.getAppContext().getFilesDir(), subPath);
		}
		return rootFolder;
	}
}
