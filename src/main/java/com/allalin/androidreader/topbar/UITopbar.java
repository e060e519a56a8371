package com.allalin.androidreader.topbar;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Article;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The bar over the top of the reader, built in code on the root layout and hidden at first. It
 * shows the current article's name, a contents button that opens a list of the articles and a
 * bookmark button. The activity shows and hides it (toggleTopbar) and hides it after the
 * scrubber timeout. Bookmarks are "article/page" entries (page 1-based) kept per publication in
 * SharedPreferences.
 */
public class UITopbar {

	private static final String PREFS = "bookmarks";
	private static final int BACKGROUND = Color.argb(220, 30, 30, 30);

	private TwixlReaderAndroidActivity mActivity;
	private LinearLayout bar;
	private TextView title;
	private Button bookmark;
	private ListView toc;

	public UITopbar(TwixlReaderAndroidActivity activity, RelativeLayout root) {
		TMLog.ed(getClass(), "UITopbar");
		mActivity = activity;

		bar = new LinearLayout(activity);
		bar.setId(R.id.topbar);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setBackgroundColor(BACKGROUND);
		bar.setVisibility(View.GONE);

		Button contents = new Button(activity);
		contents.setId(R.id.topbarContents);
		contents.setText(R.string.topbar_contents);
		contents.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (toc.getVisibility() == View.VISIBLE) {
					hideTOC();
				} else {
					showTOC();
				}
			}
		});
		bar.addView(contents);

		title = new TextView(activity);
		title.setId(R.id.topbarTitle);
		title.setTextColor(Color.WHITE);
		title.setGravity(Gravity.CENTER);
		title.setSingleLine(true);
		bar.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		bookmark = new Button(activity);
		bookmark.setId(R.id.topbarBookmark);
		bookmark.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleBookmark();
			}
		});
		bar.addView(bookmark);

		RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		barParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		root.addView(bar, barParams);

		toc = new ListView(activity);
		toc.setId(R.id.topbarToc);
		toc.setBackgroundColor(BACKGROUND);
		toc.setVisibility(View.GONE);
		toc.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				hideTOC();
				mActivity.doArticleAndPageLink(position, -1, true);
				updateTitle();
				showIsBookmarked();
			}
		});
		RelativeLayout.LayoutParams tocParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		tocParams.addRule(RelativeLayout.BELOW, R.id.topbar);
		root.addView(toc, tocParams);
	}

	/**
	 * Shows the current article's name, or the product title when there is no article or it has
	 * no name.
	 */
	public void updateTitle() {
		TMLog.ed(getClass(), "updateTitle");
		Article a = TwixlReaderAndroidActivity.articles == null ? null : mActivity.getCurrentArticle();
		if (a != null && a.getName() != null && !a.getName().equals("")) {
			title.setText(a.getName());
		} else {
			title.setText(ReaderApplication.productTitle);
		}
	}

	public boolean isVisible() {
		TMLog.ed(getClass(), "isVisible");
		return bar.getVisibility() == View.VISIBLE;
	}

	public void show() {
		TMLog.ed(getClass(), "show");
		updateTitle();
		showIsBookmarked();
		bar.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the bar and its table of contents.
	 */
	public void hideEverything() {
		TMLog.ed(getClass(), "hideEverything");
		hideTOC();
		bar.setVisibility(View.GONE);
	}

	/**
	 * The list of articles. While it is open the bar does not hide itself (closeActionbar).
	 */
	private void showTOC() {
		TMLog.ed(getClass(), "showTOC");
		ArrayList<String> names = new ArrayList<String>();
		if (TwixlReaderAndroidActivity.articles != null) {
			for (Article a : TwixlReaderAndroidActivity.articles) {
				names.add(a.getName());
			}
		}
		toc.setAdapter(new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1, names));
		toc.setVisibility(View.VISIBLE);
		mActivity.closeActionbar = false;
	}

	public void hideTOC() {
		TMLog.ed(getClass(), "hideTOC");
		toc.setVisibility(View.GONE);
		mActivity.closeActionbar = true;
	}

	/**
	 * Marks the bookmark button when the current article and page are bookmarked.
	 */
	public void showIsBookmarked() {
		TMLog.ed(getClass(), "showIsBookmarked");
		boolean marked = getBookmarks().contains(currentEntry());
		bookmark.setSelected(marked);
		bookmark.setText(marked ? R.string.topbar_bookmarked : R.string.topbar_bookmark);
	}

	private void toggleBookmark() {
		TMLog.ed(getClass(), "toggleBookmark");
		Set<String> bookmarks = getBookmarks();
		if (!bookmarks.remove(currentEntry())) {
			bookmarks.add(currentEntry());
		}
		getPreferences().edit().putStringSet(publicationKey(), bookmarks).apply();
		showIsBookmarked();
		mActivity.resetThumbnailTocTimer();
	}

	/**
	 * A copy, since the set returned by SharedPreferences must not be changed.
	 */
	private Set<String> getBookmarks() {
		return new HashSet<String>(getPreferences().getStringSet(publicationKey(), new HashSet<String>()));
	}

	private SharedPreferences getPreferences() {
		return mActivity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * A publication is known by its folder and XML file name.
	 */
	private String publicationKey() {
		return ReaderApplication.subPath + "/" + TwixlReaderAndroidActivity.publicationFilename;
	}

	private String currentEntry() {
		return ReaderApplication.currentArticle + "/" + (ReaderApplication.getCurrentPagePosition() + 1);
	}
}
