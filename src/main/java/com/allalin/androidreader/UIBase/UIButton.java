package com.allalin.androidreader.UIBase;

import android.widget.ImageView;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.TMButton;

/**
 * Shows a button's normal image at the button's bounds. The view is tagged with the normal image
 * name, so tapCheck finds it with findViewWithTag(b.getNormal()) to toggle it. The caller adds it
 * with the button's getAboveZeroLayoutParams.
 */
public class UIButton extends ImageView {

	private TwixlReaderAndroidActivity mActivity;
	private TMButton b;
	private boolean highlighted;

	public UIButton(TwixlReaderAndroidActivity activity, TMButton button) {
		super(activity);
		TMLog.ed(getClass(), "UIButton");
		mActivity = activity;
		b = button;
		setTag(b.getNormal());
		setScaleType(ImageView.ScaleType.FIT_XY);
		showImage(b.getNormal());
	}

	/**
	 * Switches between the normal and the highlighted image. A button without a highlighted image
	 * keeps its normal one.
	 */
	public void toggle() {
		TMLog.ed(getClass(), "toggle");
		if (b.getHighlighted() == null || b.getHighlighted().equals("")) {
			return;
		}
		highlighted = !highlighted;
		showImage(highlighted ? b.getHighlighted() : b.getNormal());
	}

	/**
	 * Magazine builds read the image from the bundled assets. Everything else goes through
	 * FileLocator. An empty name or a missing file leaves the button without an image.
	 */
	private void showImage(String url) {
		TMLog.ed(getClass(), "showImage");
		if (url == null || url.equals("")) {
			return;
		}
		setImageBitmap(FileLocator.decodeBitmap(url, mActivity, 0, 0, false, null));
	}
}
