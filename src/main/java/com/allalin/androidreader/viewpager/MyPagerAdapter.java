package com.allalin.androidreader.viewpager;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;

import java.util.ArrayList;

/**
 * One page of the pager per article: the article's scroll view, added to the pager itself.
 */
public class MyPagerAdapter extends PagerAdapter {

	private ArrayList<ScrollView> views;

	public MyPagerAdapter(TwixlReaderAndroidActivity act, ArrayList<ScrollView> views) {
		TMLog.ed(getClass(), "MyPagerAdapter");
		this.views = views;
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		TMLog.ed(getClass(), "instantiateItem " + position);
		View view = views.get(position);
		// A view left in another pager by an earlier adapter is moved here.
		if (view.getParent() != container) {
			if (view.getParent() != null) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			container.addView(view);
		}
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		TMLog.ed(getClass(), "destroyItem " + position);
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
