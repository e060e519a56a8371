package com.allalin.androidreader.UIBase.scrollable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Scrollable;

/**
 * A scrollable that scrolls both ways and, when its zooming is on, zooms with two fingers. The
 * activity adds it without layout params, so it places and sizes itself at the scrollable's
 * scaled bounds. The content image fills a background container of the scaled content size, with
 * the interactive container above it.
 */
public class ScrollableZoomView extends FrameLayout {

	/**
	 * Largest zoom, as a factor of the scaled content size. The smallest is 1.
	 */
	private static final float MAX_ZOOM = 3f;

	private TwixlReaderAndroidActivity mActivity;
	private Scrollable s;
	private ScrollableBackgroundContainer backgroundContainer;
	private ScrollableInteractiveContainer interactiveContainer;
	private float zoom = 1f;
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;

	public ScrollableZoomView(Context context, Scrollable scrollable) {
		super(context);
		s = scrollable;
		mActivity = (TwixlReaderAndroidActivity) context;

		RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(s.getScaledW(), s.getScaledH());
		frameParams.setMargins(s.getScaledX(), s.getScaledY(), 0, 0);
		setLayoutParams(frameParams);

		backgroundContainer = new ScrollableBackgroundContainer(mActivity);
		interactiveContainer = new ScrollableInteractiveContainer(mActivity);
		interactiveContainer.setTag("default");

		RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(s.getScaledContentW(), s.getScaledContentH());
		ImageView content = new ImageView(mActivity);
		content.setScaleType(ImageView.ScaleType.FIT_XY);
		content.setImageBitmap(decodeContent());
		backgroundContainer.addView(content, contentParams);
		// Added after the image so it is drawn above it.
		backgroundContainer.addView(interactiveContainer, contentParams);

		// Zoom grows the content from its top left corner; the scroll offset then moves over it.
		backgroundContainer.setPivotX(0);
		backgroundContainer.setPivotY(0);
		addView(backgroundContainer, new FrameLayout.LayoutParams(s.getScaledContentW(), s.getScaledContentH()));

		ScrollableView.checkScrollableAutoplay(mActivity, s, interactiveContainer, s.getFullVisibleScale());

		gestureDetector = new GestureDetector(mActivity, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				moveTo(getScrollX() + distanceX, getScrollY() + distanceY);
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				TMLog.ed(getClass(), "onSingleTapConfirmed");
				// The tap is turned into content coordinates: scroll offset added, zoom taken off.
				mActivity.tapCheckScrollable(s, interactiveContainer, (int) ((e.getX() + getScrollX()) / zoom), (int) ((e.getY() + getScrollY()) / zoom));
				return true;
			}
		});

		scaleDetector = new ScaleGestureDetector(mActivity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
				float factor = newZoom / zoom;
				zoom = newZoom;
				backgroundContainer.setScaleX(zoom);
				backgroundContainer.setScaleY(zoom);
				// Keeps the content point under the fingers' focus in place.
				moveTo((getScrollX() + detector.getFocusX()) * factor - detector.getFocusX(), (getScrollY() + detector.getFocusY()) * factor - detector.getFocusY());
				return true;
			}
		});
	}

	/**
	 * Every touch goes to the detectors before the children, so a drag that starts on a button
	 * still scrolls. The page behind does not take over the gesture.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		if (s.isEnableZooming()) {
			scaleDetector.onTouchEvent(event);
		}
		gestureDetector.onTouchEvent(event);
		super.dispatchTouchEvent(event);
		return true;
	}

	/**
	 * Scrolls to x, y, kept inside the zoomed content.
	 */
	private void moveTo(float x, float y) {
		int maxX = Math.max(0, Math.round(s.getScaledContentW() * zoom) - getWidth());
		int maxY = Math.max(0, Math.round(s.getScaledContentH() * zoom) - getHeight());
		scrollTo(Math.max(0, Math.min(maxX, Math.round(x))), Math.max(0, Math.min(maxY, Math.round(y))));
	}

	/**
	 * Decodes the content image, halved as often as it stays at least the scaled content size, so
	 * a large image is not decoded at full size.
	 */
	private Bitmap decodeContent() {
		TMLog.ed(getClass(), "decodeContent");
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		FileLocator.decodeBitmap(s.getFile(), mActivity, s.getContentW(), s.getContentH(), true, options);
		options.inSampleSize = FileLocator.getSampleSize(options.outWidth, options.outHeight, s.getScaledContentW(), s.getScaledContentH());
		options.inJustDecodeBounds = false;
		return FileLocator.decodeBitmap(s.getFile(), mActivity, s.getContentW(), s.getContentH(), true, options);
	}
}
