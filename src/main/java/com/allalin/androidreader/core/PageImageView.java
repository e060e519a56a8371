package com.allalin.androidreader.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.Publication;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The image of one page of an article, drawn at the page's scaled size. Only rendered pages hold
 * a bitmap.
 */
public class PageImageView extends ImageView {

	/**
	 * Told once a page has been rendered.
	 */
	public interface ArticleLoadingListener {
		void articleLoaded();
	}

	private TwixlReaderAndroidActivity mActivity;
	private ArrayList<Page> pages;
	private int index;

	public PageImageView(TwixlReaderAndroidActivity act, ArrayList<Page> pages, int index) {
		super(act);
		TMLog.ed(getClass(), "PageImageView");
		this.mActivity = act;
		this.pages = pages;
		this.index = index;
		setScaleType(ScaleType.FIT_XY);
	}

	public int getScaledWidth() {
		return (int) Math.round(pages.get(index).getWidth() * ReaderApplication.scale);
	}

	public int getScaledHeight() {
		return (int) Math.round(pages.get(index).getHeight() * ReaderApplication.scale);
	}

	/**
	 * Loads the page image, scaled to the page, unless it is already shown. Magazine builds read it
	 * from the bundled assets unless it is a PDF; everything else goes through FileLocator, which
	 * gives a PDF page rendered at the scaled size. The neighbours of a PDF page are rendered ahead.
	 */
	public void render() {
		TMLog.ed(getClass(), "render " + index);
		if (getDrawable() != null) {
			return;
		}
		Page page = pages.get(index);
		try {
			byte[] data = null;
			if (ReaderApplication.appType == Publication.Type.magazine && !isPdf(page)) {
				InputStream in = ReaderApplication.getAppContext().getAssets().open("magazine/" + page.getFull());
				data = IOUtils.toByteArray(in);
				in.close();
			} else {
				File file = FileLocator.getPathForUrl(page.getFull(), mActivity, Integer.parseInt(page.getNumber()), getScaledWidth(),
						getScaledHeight(), false);
				if (file.exists()) {
					data = FileUtils.readFileToByteArray(file);
				}
			}
			if (data != null) {
				setImageBitmap(decode(data, getScaledWidth(), getScaledHeight()));
			}
		} catch (Exception e) {
			TMLog.e(getClass(), "Page " + page.getFull() + " could not be loaded", e);
		} catch (OutOfMemoryError e) {
			TMLog.e(getClass(), "OutOfMemory", e);
			ReaderApplication.lowMemoryDevice = true;
		}
		if (isPdf(page)) {
			preloadPdf(index - 1);
			preloadPdf(index + 1);
		}
	}

	/**
	 * Drops the bitmap.
	 */
	public void reset() {
		TMLog.ed(getClass(), "reset " + index);
		setImageDrawable(null);
	}

	private void preloadPdf(int neighbour) {
		if (neighbour >= 0 && neighbour < pages.size() && isPdf(pages.get(neighbour))) {
			Page p = pages.get(neighbour);
			mActivity.preloadPdfRendering(p.getFull(), mActivity, Integer.parseInt(p.getNumber()), p.getWidth() * ReaderApplication.scale,
					p.getHeight() * ReaderApplication.scale, false);
		}
	}

	private static boolean isPdf(Page page) {
		return page.getFull().toLowerCase().endsWith(".pdf");
	}

	/**
	 * Decodes with the largest power-of-two sample size that keeps the image at least the page size,
	 * then scales it to the page exactly.
	 */
	private static Bitmap decode(byte[] data, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		int sample = FileLocator.getSampleSize(options.outWidth, options.outHeight, width, height);
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (bitmap == null || width <= 0 || height <= 0 || (bitmap.getWidth() == width && bitmap.getHeight() == height)) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
