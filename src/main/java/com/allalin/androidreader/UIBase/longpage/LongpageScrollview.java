/*
 * Shows a tall page image inside a vertical scroll view by decoding it in horizontal strips
 * through a BitmapRegionDecoder rather than as one bitmap. The constructor sizes an inner
 * container to the whole scaled page height. It decodes up to three full strips into three image
 * views, plus one fixed view for the shorter last strip, and keeps an interactive container above
 * them. As the page scrolls, onScrollChanged reuses the three views as a ring, decoding the next
 * or previous strip into whichever view has left the visible band. Single taps go to the activity
 * in page coordinates, and cleanup releases the bitmaps and the decoder.
 */
package com.allalin.androidreader.UIBase.longpage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.Publication;

import java.io.IOException;

public class LongpageScrollview extends ScrollView {
	public LongpageInteractiveContainer interactiveContainer;
	private LongpageBackgroundContainer backgroundContainer;

	TwixlReaderAndroidActivity mActivity;

	private int offsetX;
	private int offsetY;

	private int pageWidth;
	private int pageHeight;

	private int imageWidth;
	private int imageHeight;

	private BitmapRegionDecoder bitmapDecoder;
	private BitmapFactory.Options bitmapOptions;

	/**
	 * Number of strips: the full SPLIT_HEIGHT strips, plus one more once the constructor counts
	 * the shorter tail strip.
	 */
	private int totalItems;
	/**
	 * Screen pixels and image rows of the tail strip left after the full strips.
	 */
	private double latestVerticalHeight;
	private double latestVerticalImageHeight;

	/**
	 * Highest 1-based full-strip number the ring may load; it excludes the tail strip, which keeps
	 * its own fixed view.
	 */
	private int maxImagePosition;

	/**
	 * 1-based numbers of the top and bottom full strips now held by the ring views; they always
	 * move together and differ by two once three views exist.
	 */
	private int lowImagePosition = 1;
	private int highImagePosition = 1;

	/**
	 * Scroll offsets that trigger a shift: scrolling above lowImageY loads the strip above, and
	 * passing highImageY loads the strip below; each shift moves both by SPLIT_HEIGHT.
	 */
	private int lowImageY;
	private int highImageY;

	/**
	 * Which ring view (1, 2 or 3) holds the top strip and which holds the bottom strip.
	 */
	private int lowImage = 1;
	private int highImage = 1;


	/**
	 * The first three views form the ring; imageviewlatest only ever shows the tail strip.
	 */
	private ImageView imageview1;
	private ImageView imageview2;
	private ImageView imageview3;
	private ImageView imageviewlatest;

	/**
	 * Screen pixels per strip: two thirds of ReaderApplication.height, so a height of 1200 gives
	 * 800 px strips.
	 */
	private int SPLIT_HEIGHT = (int) (ReaderApplication.height * 2.0 / 3.0);
	/**
	 * Image rows per strip, scaled from SPLIT_HEIGHT by the image-to-page height ratio: 3000 * 800
	 * / 6000 = 400; integer division rounds down, and latestVerticalImageHeight takes whatever
	 * rows the full strips leave.
	 */
	private int IMAGE_SPLIT_HEIGHT;


	/**
	 * The context is cast to the reader activity, so it must be one.
	 */
	public LongpageScrollview(Context context, Page longpage) {
		super(context);

		mActivity = (TwixlReaderAndroidActivity) context;

		backgroundContainer = new LongpageBackgroundContainer(mActivity);
		interactiveContainer = new LongpageInteractiveContainer(mActivity);
		interactiveContainer.setTag("default");

		RelativeLayout container = new RelativeLayout(context);

		// set scrollview parameters
		this.setVerticalScrollBarEnabled(false);
		this.setHorizontalScrollBarEnabled(false);

		// set screen bounds parameters
		this.offsetX = (int) Math.round(ReaderApplication.offsetX);
		this.offsetY = (int) Math.round(ReaderApplication.offsetY);

		// set containers parameters
		RelativeLayout.LayoutParams tmpLP = new RelativeLayout.LayoutParams((int) ReaderApplication.width, (int) Math.round(longpage.getHeight() * ReaderApplication.scale));
		// The inner container gets the full scaled page height so the scroll range covers the
		// whole page, though only a few strips are decoded at a time.
		container.setLayoutParams(tmpLP);
		backgroundContainer.addView(interactiveContainer, tmpLP);
		container.addView(backgroundContainer, tmpLP);
		this.addView(container, tmpLP);

		try {
			// Magazine apps read non-PDF page images through an asset decoder; every other case
			// opens a file path from FileLocator, passing the page number and scaled size.
			if ((ReaderApplication.appType == Publication.Type.magazine) && (!longpage.getFull().endsWith(".pdf"))) {
				bitmapDecoder = FileLocator.newAssetRegionDecoder(longpage.getFull());
			} else {
				bitmapDecoder = BitmapRegionDecoder.newInstance(FileLocator.getPathForUrl(
						longpage.getFull(), ReaderApplication.readeractivity,
						Integer.parseInt(longpage.getNumber()),
						longpage.getWidth() * ReaderApplication.scale, longpage.getHeight()
								* ReaderApplication.scale, false).toString(), true);
			}
		} catch (IOException e) {
			// The fields keep their starting values, so neither loop in onScrollChanged can run
			// without a decoder, and the tap listener and background are never set.
			TMLog.e(LongpageScrollview.class, e);
			// Without its image the page shows no strips.
			return;
		}

		// pageWidth stays unscaled and is multiplied by scale for each view's width, while
		// pageHeight is stored already scaled.
		this.pageWidth = (int) longpage.getWidth();
		this.imageWidth = bitmapDecoder.getWidth();
		this.pageHeight = (int) (longpage.getHeight() * ReaderApplication.scale);
		this.imageHeight = bitmapDecoder.getHeight();

		this.IMAGE_SPLIT_HEIGHT = (imageHeight * SPLIT_HEIGHT) / pageHeight;

		this.bitmapOptions = new BitmapFactory.Options();
		// With those numbers: 6000 / 800 = 7 full strips, a 400 px screen tail, and 3000 - 7 * 400
		// = 200 image rows for that tail.
		this.totalItems = pageHeight / SPLIT_HEIGHT;
		this.latestVerticalHeight = pageHeight % SPLIT_HEIGHT;
		this.latestVerticalImageHeight = imageHeight - totalItems * IMAGE_SPLIT_HEIGHT;
		// Set before the tail is added to totalItems, so the ring never decodes the tail region.
		this.maxImagePosition = this.totalItems;
		
		// Thresholds start at 0 and one strip down, matching the first three strips placed below.
		this.lowImageY = 0;
		this.highImageY = SPLIT_HEIGHT;

		Bitmap imageBmp;

		// Each of the first three full strips gets its own view at offsetY plus its index times
		// SPLIT_HEIGHT; with fewer than three full strips the later views stay null, and the ring
		// never runs because highImagePosition already equals maxImagePosition.
		if (totalItems > 0) {
			imageview1 = new ImageView(context);
			imageBmp = bitmapDecoder.decodeRegion(new Rect(0, 0, imageWidth, IMAGE_SPLIT_HEIGHT),
					bitmapOptions);
			imageview1.setLayerType(View.LAYER_TYPE_NONE, null);
			imageview1.setImageBitmap(imageBmp);
			imageview1.setScaleType(ImageView.ScaleType.FIT_XY);
			tmpLP = new RelativeLayout.LayoutParams((int) (pageWidth * ReaderApplication.scale), SPLIT_HEIGHT);
			tmpLP.setMargins(offsetX, offsetY, 0, 0);
			imageview1.setLayoutParams(tmpLP);
			backgroundContainer.addView(imageview1);
		}

		if (totalItems > 1) {
			imageview2 = new ImageView(context);
			imageBmp = bitmapDecoder.decodeRegion(new Rect(0, IMAGE_SPLIT_HEIGHT, imageWidth, IMAGE_SPLIT_HEIGHT * 2), bitmapOptions);
			imageview2.setLayerType(View.LAYER_TYPE_NONE, null);
			imageview2.setImageBitmap(imageBmp);
			imageview2.setScaleType(ImageView.ScaleType.FIT_XY);
			tmpLP = new RelativeLayout.LayoutParams((int) (pageWidth * ReaderApplication.scale), SPLIT_HEIGHT);
			tmpLP.setMargins(offsetX, offsetY + SPLIT_HEIGHT, 0, 0);
			imageview2.setLayoutParams(tmpLP);
			backgroundContainer.addView(imageview2);
			
			// highImage and highImagePosition follow the last view created so far.
			highImage = 2;
			highImagePosition = 2;
		}

		if (totalItems > 2) {
			imageview3 = new ImageView(context);
			imageBmp = bitmapDecoder.decodeRegion(new Rect(0, (IMAGE_SPLIT_HEIGHT * 2), imageWidth,
					(IMAGE_SPLIT_HEIGHT * 3)), bitmapOptions);
			imageview3.setLayerType(View.LAYER_TYPE_NONE, null);
			imageview3.setImageBitmap(imageBmp);
			imageview3.setScaleType(ImageView.ScaleType.FIT_XY);
			tmpLP = new RelativeLayout.LayoutParams((int) (pageWidth * ReaderApplication.scale), SPLIT_HEIGHT);
			tmpLP.setMargins(offsetX, offsetY + (SPLIT_HEIGHT * 2), 0, 0);
			imageview3.setLayoutParams(tmpLP);
			backgroundContainer.addView(imageview3);
			
			highImage = 3;
			highImagePosition = 3;
		}
		
		// The tail view is decoded once and sized to latestVerticalHeight; with 7 full strips it
		// covers image rows 2800 to 3000, placed 5600 px below offsetY.
		if (latestVerticalHeight > 0) {
			imageviewlatest = new ImageView(context);
			imageBmp = bitmapDecoder.decodeRegion(new Rect(0, (totalItems * IMAGE_SPLIT_HEIGHT),
					imageWidth, (int) ((totalItems * IMAGE_SPLIT_HEIGHT + latestVerticalImageHeight))),
					bitmapOptions);
			imageviewlatest.setImageBitmap(imageBmp);
			imageviewlatest.setScaleType(ImageView.ScaleType.FIT_XY);
			tmpLP = new RelativeLayout.LayoutParams((int) (pageWidth * ReaderApplication.scale),
					(int) (latestVerticalHeight));
			tmpLP.setMargins(offsetX, offsetY + (totalItems * SPLIT_HEIGHT), 0, 0);
			imageviewlatest.setLayoutParams(tmpLP);
			backgroundContainer.addView(imageviewlatest);

			totalItems++;
		}

		// The interactive container was added before the strips; it goes back on top of them.
		backgroundContainer.bringChildToFront(interactiveContainer);

		// Scroller background color from the activity's properties, at full opacity.
		this.setBackgroundColor(Util.getColorFromStringWithOpacity(mActivity.properties.getScrollerBackground(), 1.0));

		// Only single taps confirmed as not part of a double tap are forwarded.
		class GestureListener extends GestureDetector.SimpleOnGestureListener {
			@Override
			public boolean onSingleTapConfirmed(final MotionEvent e) {
				TMLog.ed(this.getClass(), "onSingleTapConfirmed");

				// Only y is shifted by getScrollY, turning the touch point into a position on the
				// scrolled page; x is passed as is.
				mActivity.tapCheck(e.getX(), e.getY() + getScrollY(), false, false);

				return super.onSingleTapConfirmed(e);
			}
		}

		final GestureDetector gestureDetector = new GestureDetector(mActivity, new GestureListener());

		OnTouchListener gestureTouchListener = new OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				// Every touch on the scroll view is fed to the detector first.
				return gestureDetector.onTouchEvent(event);
			}
		};

		this.setOnTouchListener(gestureTouchListener);
	}

	/**
	 * Moves one strip for each strip the scroll has passed. The view at the far end is decoded
	 * again with the next strip and placed past the other two.
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);

		Bitmap imageBmp;
		RelativeLayout.LayoutParams tmpLP;

		// A zero change in t counts as downward.
		if (t - oldt < 0) { // scroll going up
			// The loop shifts once per strip passed, so a fling or fullScroll across several
			// strips decodes each strip in between. Trace: with positions 2..4, highImage 1 and
			// lowImageY 800, t 700 makes imageview1 decode rows 0 to 400 as strip 1 at offsetY,
			// then highImage is 3, lowImage 1, positions 1..3.
			while ((lowImagePosition > 1) && (t < lowImageY)) {
				// The view holding the bottom strip moves to the top, and highImage steps back
				// cyclically: 1 to 3, 2 to 1, 3 to 2.
				if (highImage == 1) {
					imageBmp = bitmapDecoder.decodeRegion(new Rect(0, IMAGE_SPLIT_HEIGHT * (lowImagePosition - 2), imageWidth,
							(IMAGE_SPLIT_HEIGHT) * (lowImagePosition - 1)), bitmapOptions);
					imageview1.setImageBitmap(imageBmp);
					tmpLP = new RelativeLayout.LayoutParams((int) (pageWidth * ReaderApplication.scale),
							SPLIT_HEIGHT);
					tmpLP.setMargins(offsetX, offsetY + (SPLIT_HEIGHT * (lowImagePosition - 2)), 0, 0);
					imageview1.setLayoutParams(tmpLP);

					highImage = 3;
					lowImage = 1;
					lowImagePosition--;
					highImagePosition--;
					lowImageY = lowImageY - SPLIT_HEIGHT;
					highImageY = highImageY - SPLIT_HEIGHT;
				}

				else if (highImage == 2) {
					imageBmp = bitmapDecoder.decodeRegion(new Rect(0, IMAGE_SPLIT_HEIGHT * (lowImagePosition - 2), imageWidth,
							(IMAGE_SPLIT_HEIGHT) * (lowImagePosition - 1)), bitmapOptions);
					imageview2.setImageBitmap(imageBmp);
					tmpLP = new RelativeLayout.LayoutParams((int) (pageWidth * ReaderApplication.scale),
							SPLIT_HEIGHT);
					tmpLP.setMargins(offsetX, offsetY + (SPLIT_HEIGHT * (lowImagePosition - 2)), 0, 0);
					imageview2.setLayoutParams(tmpLP);

					highImage = 1;
					lowImage = 2;
					lowImagePosition--;
					highImagePosition--;
					lowImageY = lowImageY - SPLIT_HEIGHT;
					highImageY = highImageY - SPLIT_HEIGHT;
				}

				else if (highImage == 3) {
					imageBmp = bitmapDecoder.decodeRegion(new Rect(0, IMAGE_SPLIT_HEIGHT * (lowImagePosition - 2), imageWidth,
							(IMAGE_SPLIT_HEIGHT) * (lowImagePosition - 1)), bitmapOptions);
					imageview3.setImageBitmap(imageBmp);
					tmpLP = new RelativeLayout.LayoutParams((int) (pageWidth * ReaderApplication.scale),
							SPLIT_HEIGHT);
					tmpLP.setMargins(offsetX, offsetY + (SPLIT_HEIGHT * (lowImagePosition - 2)), 0, 0);
					imageview3.setLayoutParams(tmpLP);

					highImage = 2;
					lowImage = 3;
					lowImagePosition--;
					highImagePosition--;
					lowImageY = lowImageY - SPLIT_HEIGHT;
					highImageY = highImageY - SPLIT_HEIGHT;
				}
			}

		} else { // scroll going down
			// Trace: from positions 1..3 with lowImage 1, t 900 passes highImageY 800, so
			// imageview1 decodes rows 1200 to 1600 and moves 2400 px below offsetY as strip 4;
			// highImage becomes 1, lowImage 2, and the thresholds become 800 and 1600.
			while ((maxImagePosition > highImagePosition) && (t > highImageY)) {
				// The view holding the top strip moves to the bottom, and lowImage advances
				// cyclically: 1 to 2, 2 to 3, 3 to 1.
				if (lowImage == 1) {
					imageBmp = bitmapDecoder.decodeRegion(new Rect(0, IMAGE_SPLIT_HEIGHT * (highImagePosition), imageWidth,
							(IMAGE_SPLIT_HEIGHT) * (highImagePosition + 1)), bitmapOptions);
					imageview1.setImageBitmap(imageBmp);
					tmpLP = new RelativeLayout.LayoutParams((int) (pageWidth * ReaderApplication.scale),
							SPLIT_HEIGHT);
					tmpLP.setMargins(offsetX, offsetY + (SPLIT_HEIGHT * highImagePosition), 0, 0);
					imageview1.setLayoutParams(tmpLP);

					highImage = 1;
					lowImage = 2;
					lowImagePosition++;
					highImagePosition++;
					lowImageY = lowImageY + SPLIT_HEIGHT;
					highImageY = highImageY + SPLIT_HEIGHT;
				}

				else if (lowImage == 2) {
					imageBmp = bitmapDecoder.decodeRegion(new Rect(0, IMAGE_SPLIT_HEIGHT * highImagePosition, imageWidth,
							(IMAGE_SPLIT_HEIGHT) * (highImagePosition + 1)), bitmapOptions);
					imageview2.setImageBitmap(imageBmp);
					tmpLP = new RelativeLayout.LayoutParams((int) (pageWidth * ReaderApplication.scale),
							SPLIT_HEIGHT);
					tmpLP.setMargins(offsetX, offsetY + (SPLIT_HEIGHT * highImagePosition), 0, 0);
					imageview2.setLayoutParams(tmpLP);

					highImage = 2;
					lowImage = 3;
					lowImagePosition++;
					highImagePosition++;
					lowImageY = lowImageY + SPLIT_HEIGHT;
					highImageY = highImageY + SPLIT_HEIGHT;
				}

				else if (lowImage == 3) {
					imageBmp = bitmapDecoder.decodeRegion(new Rect(0, IMAGE_SPLIT_HEIGHT * highImagePosition, imageWidth,
							(IMAGE_SPLIT_HEIGHT) * (highImagePosition + 1)), bitmapOptions);
					imageview3.setImageBitmap(imageBmp);
					tmpLP = new RelativeLayout.LayoutParams((int) (pageWidth * ReaderApplication.scale),
							SPLIT_HEIGHT);
					tmpLP.setMargins(offsetX, offsetY + (SPLIT_HEIGHT * highImagePosition), 0, 0);
					imageview3.setLayoutParams(tmpLP);

					highImage = 3;
					lowImage = 1;
					lowImagePosition++;
					highImagePosition++;
					lowImageY = lowImageY + SPLIT_HEIGHT;
					highImageY = highImageY + SPLIT_HEIGHT;
				}
			}
		}

	}

	/**
	 * Posted so the scroll runs later on the UI thread's queue; the resulting scroll change then
	 * shifts the ring strip by strip.
	 */
	public void scrollToTop() {
		TMLog.ed(this.getClass(), "scrollToTop");
		this.post(new Runnable() {
			public void run() {
				LongpageScrollview.this.fullScroll(View.FOCUS_UP);
			}
		});
	}

	public void scrollToBottom() {
		TMLog.ed(this.getClass(), "scrollToBottom");
		this.post(new Runnable() {
			public void run() {
				LongpageScrollview.this.fullScroll(View.FOCUS_DOWN);
			}
		});
	}

	/**
	 * Call only once the view will not scroll again, since a recycled decoder cannot decode
	 * further strips.
	 */
	public void cleanup() {
		TMLog.ed(this.getClass(), "cleanupInteractiveContainer");

		if (imageview1 != null)
			imageview1.setImageBitmap(null);
		if (imageview2 != null)
			imageview2.setImageBitmap(null);
		if (imageview3 != null)
			imageview3.setImageBitmap(null);
		if (imageviewlatest != null)
			imageviewlatest.setImageBitmap(null);

		// Null when the decoder could not be opened in the constructor.
		if (bitmapDecoder != null)
			bitmapDecoder.recycle();

		interactiveContainer.cleanup();
	}
}
