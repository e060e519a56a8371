/*
 * Deprecated touch listener that records when a press began and the touched view's tag, without
 * consuming any event.
 */
package com.allalin.androidreader.UIBase;

import android.view.MotionEvent;
import android.view.View;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.model.Page;

@Deprecated
public class UITouchHandler_ implements View.OnTouchListener{
	
	TwixlReaderAndroidActivity mActivity;
	Page p;
	private long pressStartTime;
	private Object tag;
	
	public UITouchHandler_(TwixlReaderAndroidActivity activity) {
		mActivity = activity;
		pressStartTime=System.currentTimeMillis();
	}

	public void setPageForAction(Page p) {
		this.p=p;
	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		
		// The press time and tag are captured only on ACTION_DOWN; returning false lets the view
		// and other listeners still handle the event.
		if(e.getAction() == MotionEvent.ACTION_DOWN) {
	        pressStartTime = System.currentTimeMillis();
	        tag = v.getTag();
		}
	    return false;
	}

}
