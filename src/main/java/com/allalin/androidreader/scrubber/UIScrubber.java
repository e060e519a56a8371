package com.allalin.androidreader.scrubber;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Article;

import java.util.ArrayList;

/**
 * The old scrubber: a bar in layout main (hidden at first) listing the articles side by side. A
 * tap on an item jumps to that article, and the current article is marked. A tap that hits nothing
 * on the page toggles the bar, and it hides itself after its timeout.
 */
public class UIScrubber extends HorizontalScrollView {

	private static final int BACKGROUND = Color.argb(220, 30, 30, 30);
	private static final int MARKED = Color.argb(255, 80, 80, 80);

	private TwixlReaderAndroidActivity mActivity;
	private LinearLayout items;
	private long timeout;

	private Runnable hide = new Runnable() {
		@Override
		public void run() {
			setVisibility(View.GONE);
		}
	};

	public UIScrubber(Context context, AttributeSet attrs) {
		super(context, attrs);
		TMLog.ed(getClass(), "UIScrubber");
		setBackgroundColor(BACKGROUND);
		items = new LinearLayout(context);
		items.setOrientation(LinearLayout.HORIZONTAL);
		addView(items);
	}

	/**
	 * The time in milliseconds the bar stays after it is shown or used.
	 */
	public void setTimeout(Number timeoutMs) {
		TMLog.ed(getClass(), "setTimeout");
		timeout = Math.round(timeoutMs.doubleValue());
	}

	/**
	 * One item per article, in article order, showing the article's name.
	 */
	public void setScrubberItems(TwixlReaderAndroidActivity activity, ArrayList<Article> articles) {
		TMLog.ed(getClass(), "setScrubberItems");
		mActivity = activity;
		items.removeAllViews();
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < articles.size(); i++) {
			final int index = i;
			TextView item = new TextView(getContext());
			item.setText(articles.get(i).getName());
			item.setTextColor(Color.WHITE);
			item.setGravity(Gravity.CENTER);
			item.setPadding(padding, padding, padding, padding);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mActivity.doArticleAndPageLink(index, -1, true);
					pageChanged(index);
					restartTimeout();
				}
			});
			items.addView(item);
		}
		pageChanged(ReaderApplication.currentArticle);
	}

	public void toggleScrubber() {
		TMLog.ed(getClass(), "toggleScrubber");
		if (getVisibility() == View.VISIBLE) {
			removeCallbacks(hide);
			setVisibility(View.GONE);
		} else {
			pageChanged(ReaderApplication.currentArticle);
			setVisibility(View.VISIBLE);
			bringToFront();
			restartTimeout();
		}
	}

	/**
	 * Marks the item of the given article and unmarks the others.
	 */
	public void pageChanged(int article) {
		TMLog.ed(getClass(), "pageChanged");
		for (int i = 0; i < items.getChildCount(); i++) {
			View item = items.getChildAt(i);
			item.setSelected(i == article);
			item.setBackgroundColor(i == article ? MARKED : Color.TRANSPARENT);
		}
	}

	private void restartTimeout() {
		TMLog.ed(getClass(), "restartTimeout");
		removeCallbacks(hide);
		postDelayed(hide, timeout);
	}
}
