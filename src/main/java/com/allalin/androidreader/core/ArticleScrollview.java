package com.allalin.androidreader.core;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.multistate.MultistateViewFlipper;
import com.allalin.androidreader.UIBase.scrollable.ScrollableView;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Page;

import java.util.ArrayList;

/**
 * The vertical stack of an article's pages. Its first child is the container that holds one
 * PageImageView per page (tagged with the Integer page index, each one screen high) followed by
 * the interactive views of the current page. Scrolling always settles on a whole page.
 */
public class ArticleScrollview extends ScrollView {

	private TwixlReaderAndroidActivity mActivity;
	private int articleIndex;
	private int pageCount;
	private int pageHeight;
	private boolean scrollEnabled;
	private RelativeLayout container;
	private GestureDetector gestureDetector;

	/**
	 * Set by fling during a touch, so the release does not settle a second time.
	 */
	private boolean flung;
	/**
	 * The page a smooth scroll is heading for, or -1.
	 */
	private int targetPage = -1;

	public ArticleScrollview(TwixlReaderAndroidActivity act, int articleIndex, ArrayList<Page> pages, double pageHeight, boolean scrollEnabled) {
		super(act);
		TMLog.ed(getClass(), "ArticleScrollview " + articleIndex);
		this.mActivity = act;
		this.articleIndex = articleIndex;
		this.pageCount = pages.size();
		this.pageHeight = (int) pageHeight;
		this.scrollEnabled = scrollEnabled;

		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);

		container = new RelativeLayout(act);
		// The container is as high as all pages, so every page can be scrolled to the top.
		container.setMinimumHeight(pageCount * this.pageHeight);
		for (int i = 0; i < pageCount; i++) {
			PageImageView page = new PageImageView(act, pages, i);
			page.setTag(i);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(page.getScaledWidth(), page.getScaledHeight());
			int top = (int) Math.round(ReaderApplication.offsetY);
			lp.setMargins((int) Math.round(ReaderApplication.offsetX), i * this.pageHeight + top, 0,
					Math.max(0, this.pageHeight - top - page.getScaledHeight()));
			container.addView(page, lp);
		}
		addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, pageCount * this.pageHeight));

		gestureDetector = new GestureDetector(act, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				TMLog.ed(this.getClass(), "onSingleTapConfirmed");
				// The tap is reported in the coordinates of the page shown.
				mActivity.tapCheck(e.getX(), e.getY() + getScrollY() - getCurrentPage() * ArticleScrollview.this.pageHeight, false, true);
				return true;
			}
		});
	}

	/**
	 * Renders a page. Indexes that are not pages are ignored.
	 */
	public void renderPage(int page) {
		TMLog.ed(getClass(), "renderPage " + page);
		PageImageView view = getPage(page);
		if (view != null) {
			view.render();
		}
	}

	/**
	 * Renders a page and then tells the listener.
	 */
	public void renderPage(int page, PageImageView.ArticleLoadingListener listener) {
		TMLog.ed(getClass(), "renderPage listener " + page);
		renderPage(page);
		listener.articleLoaded();
	}

	/**
	 * Removes the interactive views added for the current page: everything in the container that is
	 * not a page. Scrollables and multistates run their own cleanup first.
	 */
	public void removePreviousAutoPlay() {
		TMLog.ed(getClass(), "removePreviousAutoPlay");
		for (int i = container.getChildCount() - 1; i >= 0; i--) {
			View child = container.getChildAt(i);
			if (child instanceof PageImageView) {
				continue;
			}
			if (child instanceof ScrollableView) {
				((ScrollableView) child).cleanupInteractiveContainer();
			} else if (child instanceof MultistateViewFlipper) {
				((MultistateViewFlipper) child).cleanUp();
			}
			container.removeViewAt(i);
		}
	}

	/**
	 * Drops the bitmaps of all pages.
	 */
	public void cleanUp() {
		TMLog.ed(getClass(), "cleanUp");
		for (int i = 0; i < pageCount; i++) {
			cleanUp(i);
		}
	}

	/**
	 * Drops the bitmap of one page. Indexes that are not pages are ignored.
	 */
	public void cleanUp(int page) {
		TMLog.ed(getClass(), "cleanUp " + page);
		PageImageView view = getPage(page);
		if (view != null) {
			view.reset();
		}
	}

	private PageImageView getPage(int page) {
		View view = container.getChildAt(page);
		return view instanceof PageImageView ? (PageImageView) view : null;
	}

	private int getCurrentPage() {
		return ReaderApplication.articlemap.get(articleIndex);
	}

	/**
	 * Every touch goes to the activity (which restarts the topbar timer) and to the tap detector,
	 * also when a child handles it.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		mActivity.onTouch(this, ev);
		gestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return scrollEnabled && super.onInterceptTouchEvent(ev);
	}

	/**
	 * A drag that ends without a fling settles on the page that fills most of the screen.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!scrollEnabled) {
			return true;
		}
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			flung = false;
		}
		boolean handled = super.onTouchEvent(ev);
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !flung) {
			settle((getScrollY() + pageHeight / 2) / pageHeight);
		}
		return handled;
	}

	/**
	 * A fling moves to the next page in its direction instead of scrolling freely.
	 */
	@Override
	public void fling(int velocityY) {
		TMLog.ed(getClass(), "fling");
		flung = true;
		int page = getScrollY() / pageHeight;
		settle(velocityY > 0 ? page + 1 : page);
	}

	private void settle(int page) {
		TMLog.ed(getClass(), "settle " + page);
		page = Math.max(0, Math.min(pageCount - 1, page));
		if (getScrollY() == page * pageHeight) {
			targetPage = -1;
			pageSettled(page);
		} else {
			targetPage = page;
			smoothScrollTo(0, page * pageHeight);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (targetPage >= 0 && t == targetPage * pageHeight) {
			int page = targetPage;
			targetPage = -1;
			pageSettled(page);
		}
	}

	/**
	 * A new page of the current article: the page window around it is rendered and its autoplay
	 * elements start.
	 */
	private void pageSettled(int page) {
		TMLog.ed(getClass(), "pageSettled " + page);
		if (articleIndex != ReaderApplication.currentArticle || page == getCurrentPage()) {
			return;
		}
		ReaderApplication.articlemap.put(articleIndex, page);
		mActivity.renderPagesFromUpDown();
		mActivity.checkAutoPlay();
	}
}
