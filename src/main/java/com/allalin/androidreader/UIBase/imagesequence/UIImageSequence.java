package com.allalin.androidreader.UIBase.imagesequence;

import android.view.View;
import android.widget.ImageView;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.ImageSequence;

/**
 * Shows the images of an image sequence one after another. Autoplay advances every interval
 * seconds while the view is attached; tap to advance moves one image per tap. At the last image
 * the sequence starts again when it loops and stops otherwise.
 */
public class UIImageSequence extends ImageView {
	private TwixlReaderAndroidActivity mActivity;
	private ImageSequence mSequence;
	private int current = 0;

	private Runnable advance = new Runnable() {
		@Override
		public void run() {
			if (next())
				postDelayed(this, interval());
		}
	};

	public UIImageSequence(TwixlReaderAndroidActivity activity, ImageSequence sequence) {
		super(activity);
		TMLog.ed(getClass(), "UIImageSequence");
		mActivity = activity;
		mSequence = sequence;
		setScaleType(ScaleType.FIT_XY);
		showImage(0);

		if (sequence.isTapToAdvance()) {
			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					next();
				}
			});
		}
	}

	/**
	 * Shows the next image and tells whether one follows it.
	 */
	private boolean next() {
		TMLog.ed(getClass(), "next");
		int count = mSequence.getImages().size();
		if (current + 1 < count) {
			showImage(current + 1);
		} else if (mSequence.isLoop() && count > 0) {
			showImage(0);
		}
		return mSequence.isLoop() || current + 1 < count;
	}

	private long interval() {
		TMLog.ed(getClass(), "interval");
		return Math.round(mSequence.getInterval() * 1000);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		TMLog.ed(getClass(), "onAttachedToWindow");
		if (mSequence.isAutoplay())
			postDelayed(advance, interval());
	}

	@Override
	protected void onDetachedFromWindow() {
		TMLog.ed(getClass(), "onDetachedFromWindow");
		removeCallbacks(advance);
		super.onDetachedFromWindow();
	}

	/**
	 * Decodes image index from the base path: from assets/magazine/ for magazine builds, else
	 * through FileLocator. Only the shown image is held.
	 */
	private void showImage(int index) {
		TMLog.ed(getClass(), "showImage");
		if (index >= mSequence.getImages().size())
			return;
		current = index;
		String url = mSequence.getBasepath() + "/" + mSequence.getImages().get(index);
		setImageBitmap(FileLocator.decodeBitmap(url, mActivity, 0, 0, false, null));
	}
}
