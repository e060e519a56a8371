package com.allalin.androidreader.UIBase.multistate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.R;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Multistate;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows one state image of a multistate at a time. State k is shown in child k % 3 (the
 * ImageViews zero, one and two), so at most three state images are decoded at once. A tap or a
 * swipe to the left shows the next state, a swipe to the right the previous one, and a double tap
 * toggles fullscreen when the multistate allows it. With an interval the state also changes on
 * its own while the flipper is in a window.
 *
 * Tags: R.id.multistate holds the Multistate, R.id.currentslide the shown state and
 * R.id.currentview the shown child. R.id.timer and R.id.timertask hold the running Timer and
 * TimerTask, which the activity cancels on pause. R.id.timerstarted is true while the timer
 * runs; the activity clears it on resume, which starts the timer again.
 */
public class MultistateViewFlipper extends ViewFlipper {

	private TwixlReaderAndroidActivity mActivity;
	private Multistate multistate;
	private GestureDetector gestureDetector;

	public MultistateViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				TMLog.ed(getClass(), "onSingleTapConfirmed");
				showState(getCurrentSlide() + 1);
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				TMLog.ed(getClass(), "onDoubleTap");
				if (!multistate.isAllowFullscreen()) {
					return false;
				}
				if (mActivity.isMultistateFullscreen) {
					goToNormalModeMultistate(mActivity, mActivity.getInteractiveContainer(), (ImageView) findViewById(R.id.zero),
							(ImageView) findViewById(R.id.one), (ImageView) findViewById(R.id.two), getCurrentSlide(), getDisplayedChild());
				} else {
					goToFullscreenMultistate();
				}
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				TMLog.ed(getClass(), "onFling");
				if (Math.abs(velocityX) <= Math.abs(velocityY)) {
					return false;
				}
				showState(getCurrentSlide() + (velocityX < 0 ? 1 : -1));
				return true;
			}
		});
	}

	/**
	 * Shows the first state and places the flipper at the multistate's bounds in the activity's
	 * interactive container. The activity only inflates it.
	 */
	public void attendMultistate(TwixlReaderAndroidActivity act, Multistate m) {
		TMLog.ed(getClass(), "attendMultistate");
		mActivity = act;
		multistate = m;
		setTag(R.id.multistate, m);
		super.setTag(R.id.timerstarted, false);
		showState(0);
		act.getInteractiveContainer().addView(this, m.getAboveZeroLayoutParams());
	}

	/**
	 * Moves the flipper from fullscreen back to its bounds in the interactive container, showing
	 * the state and child it had.
	 */
	public void goToNormalModeMultistate(TwixlReaderAndroidActivity act, RelativeLayout interactiveContainer, ImageView zero, ImageView one, ImageView two, int currentIndex, int currentView) {
		TMLog.ed(getClass(), "goToNormalModeMultistate");
		((ViewGroup) getParent()).removeView(this);
		setBackgroundColor(Color.TRANSPARENT);
		zero.setScaleType(ImageView.ScaleType.FIT_XY);
		one.setScaleType(ImageView.ScaleType.FIT_XY);
		two.setScaleType(ImageView.ScaleType.FIT_XY);
		setTag(R.id.currentslide, currentIndex);
		setTag(R.id.currentview, currentView);
		setDisplayedChild(currentView);
		interactiveContainer.addView(this, multistate.getAboveZeroLayoutParams());
		act.isMultistateFullscreen = false;
		act.currentFullscreenVF = null;
	}

	/**
	 * Stops the timer and drops the state images.
	 */
	public void cleanUp() {
		TMLog.ed(getClass(), "cleanUp");
		stopTimer();
		for (int i = 0; i < getChildCount(); i++) {
			ImageView iv = (ImageView) getChildAt(i);
			iv.setImageBitmap(null);
			iv.setTag(null);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Keeps the pager and the page from taking a swipe that starts on the flipper.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	public void setTag(int key, Object tag) {
		super.setTag(key, tag);
		if (key == R.id.timerstarted && Boolean.FALSE.equals(tag)) {
			startTimer();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		startTimer();
	}

	@Override
	protected void onDetachedFromWindow() {
		stopTimer();
		super.onDetachedFromWindow();
	}

	private int getCurrentSlide() {
		return (Integer) getTag(R.id.currentslide);
	}

	/**
	 * Shows state index, wrapped around the state list. Each ImageView remembers the state it
	 * holds in its tag, so an image is decoded only when its child moves to another state.
	 */
	private void showState(int index) {
		TMLog.ed(getClass(), "showState " + index);
		int count = multistate.getStates().size();
		int slide = (index % count + count) % count;
		int view = slide % getChildCount();
		ImageView iv = (ImageView) getChildAt(view);
		if (!Integer.valueOf(slide).equals(iv.getTag())) {
			iv.setImageBitmap(decodeState(multistate.getStates().get(slide)));
			iv.setTag(slide);
		}
		setDisplayedChild(view);
		setTag(R.id.currentslide, slide);
		setTag(R.id.currentview, view);
	}

	private void goToFullscreenMultistate() {
		TMLog.ed(getClass(), "goToFullscreenMultistate");
		((ViewGroup) getParent()).removeView(this);
		setBackgroundColor(Color.BLACK);
		for (int i = 0; i < getChildCount(); i++) {
			((ImageView) getChildAt(i)).setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		TwixlReaderAndroidActivity.root.addView(this, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		mActivity.isMultistateFullscreen = true;
		mActivity.currentFullscreenVF = this;
	}

	/**
	 * With an interval, tags a new Timer and TimerTask that show the next state every interval.
	 * A cancelled Timer takes no new task, so each start makes a new one.
	 */
	private void startTimer() {
		TMLog.ed(getClass(), "startTimer");
		if (multistate == null || multistate.getInterval() <= 0) {
			return;
		}
		stopTimer();
		long period = Math.round(multistate.getInterval() * 1000);
		Timer timer = new Timer(true);
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				post(new Runnable() {
					@Override
					public void run() {
						showState(getCurrentSlide() + 1);
					}
				});
			}
		};
		setTag(R.id.timer, timer);
		setTag(R.id.timertask, task);
		timer.schedule(task, period, period);
		setTag(R.id.timerstarted, true);
	}

	private void stopTimer() {
		TMLog.ed(getClass(), "stopTimer");
		TimerTask task = (TimerTask) getTag(R.id.timertask);
		Timer timer = (Timer) getTag(R.id.timer);
		if (task != null) {
			task.cancel();
		}
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}
		super.setTag(R.id.timerstarted, false);
	}

	/**
	 * Decodes a state image, halved as often as it stays at least the multistate's scaled size.
	 */
	private Bitmap decodeState(String url) {
		TMLog.ed(getClass(), "decodeState");
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		FileLocator.decodeBitmap(url, mActivity, 0, 0, false, options);
		options.inSampleSize = FileLocator.getSampleSize(options.outWidth, options.outHeight, multistate.getScaledW(), multistate.getScaledH());
		options.inJustDecodeBounds = false;
		return FileLocator.decodeBitmap(url, mActivity, 0, 0, false, options);
	}
}
