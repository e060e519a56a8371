package com.allalin.androidreader.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;

/**
 * The pager of the articles. Swiping between articles can be turned off.
 */
public class TMViewPager extends ViewPager {

	private TwixlReaderAndroidActivity mActivity;
	private boolean pagingEnabled = true;

	public TMViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void linkActivity(TwixlReaderAndroidActivity act) {
		TMLog.ed(getClass(), "linkActivity");
		this.mActivity = act;
	}

	public void setPagingEnabled(boolean enabled) {
		TMLog.ed(getClass(), "setPagingEnabled " + enabled);
		this.pagingEnabled = enabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return pagingEnabled && super.onInterceptTouchEvent(ev);
	}

	/**
	 * The swipes the pager takes over from the article go to the activity's onTouch too.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mActivity != null) {
			mActivity.onTouch(this, ev);
		}
		return pagingEnabled && super.onTouchEvent(ev);
	}
}
