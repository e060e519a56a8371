/*
 * Shows a PDF in a full-screen PlugPDF reader with a toolbar and a side drawer menu. onCreate
 * reads the file path, password, name and optional issue identifier from the launching intent,
 * colors the toolbar and menu, and scans page sizes to pick a display mode. onPostCreate then
 * builds the drawer toggle and the ReaderView that uses that mode. The drawer menu switches
 * between that mode and thumbnails through menuItemSelected. When an issue identifier was
 * supplied, page views, starts and stops are reported to Analytics.
 */
package com.allalin.androidreader.pdf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.epapyrus.plugpdf.core.PlugPDF;
import com.epapyrus.plugpdf.core.PlugPDFException;
import com.epapyrus.plugpdf.core.PropertyManager;
import com.epapyrus.plugpdf.core.viewer.BasePlugPDFDisplay;
import com.epapyrus.plugpdf.core.viewer.DocumentState;
import com.epapyrus.plugpdf.core.viewer.ReaderListener;
import com.epapyrus.plugpdf.core.viewer.ReaderView;
import com.allalin.androidreader.Analytics;
import com.allalin.androidreader.R;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.androidreader.extra.TMLog;

import java.util.ArrayList;
import java.util.List;

public class PdfActivity extends ActionBarActivity implements PdfMenuAdapter.MenuItemSelectedListener {

    /**
     * Created in onPostCreate, not onCreate, so code running in onCreate must not touch it.
     */
    private ReaderView m_reader;
    private DrawerLayout menuDrawerLayout;
    private RecyclerView menuListview;
    private PdfMenuAdapter pdfMenuAdapter;
    private Toolbar toolbar;
    private String path;
    private String pdfName;
    private String issueIdentifier;
    private String password;
    private RelativeLayout rlViewer;
    /**
     * Chosen in onCreate from the page sizes; reapplied when the user picks Normal View and
     * whenever the reader reports a display mode change.
     */
    private BasePlugPDFDisplay.PageDisplayMode displayMode;
    /**
     * Computed once in onCreate from the screen size and sent with every tracked page view; a
     * square screen counts as portrait.
     */
    private boolean isPortrait;
    private ActionBarDrawerToggle actionBarDrawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TMLog.ed(getClass(), "onCreate");

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.pdf);

        final Intent intent = getIntent();

        path = intent.getStringExtra("path");
        password = intent.getStringExtra("pdfPassword");
        pdfName = intent.getStringExtra("pdfName");
        // Empty string when the extra is absent, so later checks compare with "" instead of null;
        // an empty identifier turns off every Analytics call in this class.
        issueIdentifier = intent.hasExtra("issueIdentifier") ? intent.getStringExtra("issueIdentifier") : "";

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Example: 1080x1920 gives true, 1920x1080 gives false, equal sides give true.
        isPortrait = dm.widthPixels <= dm.heightPixels;

        if (!issueIdentifier.equals("")) {
            Analytics.initAnalytics(this);
            // Records the opening page as page 1, using the same one-based numbering as
            // onGoToPage.
            Analytics.trackPdfPageView(issueIdentifier, 1, isPortrait, pdfName);
        }

        menuDrawerLayout = (DrawerLayout) findViewById(R.id.menuDrawerLayout);
        toolbar = (Toolbar) findViewById(R.id.pdfToolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(pdfName);

        menuListview = (RecyclerView) findViewById(R.id.pdfMenu);
        menuListview.setLayoutManager(new LinearLayoutManager(this));
        menuListview.setItemAnimator(new DefaultItemAnimator());
        menuListview.setBackgroundColor(Color.GRAY);

        pdfMenuAdapter = new PdfMenuAdapter(this);
        menuListview.setAdapter(pdfMenuAdapter);

        // Fills the drawer with its two entries; the list is rebuilt again on each drawer state
        // change.
        configureMenuItems();

        rlViewer = (RelativeLayout) findViewById(R.id.rlViewer);

        // Both colors come from the app's properties at full opacity (1.0) and are applied to the
        // toolbar and handed to the menu adapter.
        int backgroundColorInt = Util.getColorFromStringWithOpacity(PlistProperties.getNavigationBarBackgroundColor(), 1.0);
        int foregroundColorInt = Util.getColorFromStringWithOpacity(PlistProperties.getNavigationBarForegroundColor(), 1.0);

        if (toolbar != null) {
            toolbar.setBackgroundColor(backgroundColorInt);
            toolbar.setTitleTextColor(foregroundColorInt);
        }

        if (pdfMenuAdapter != null) {
            pdfMenuAdapter.setBackgroundColor(backgroundColorInt);
            pdfMenuAdapter.setForegroundColor(foregroundColorInt);
        }

        String key = "YOUR_PLUGPDF_LICENSE_KEY";

        try {
            // If the license is rejected the error is only logged and setup continues.
            PlugPDF.init(getApplicationContext(), key);
            PlugPDF.setUpdateCheckEnabled(false);
        } catch (PlugPDFException.InvalidLicense ex) {
            Log.e("KS", "error ", ex);
        }

        // Use the bilateral (two-page) display only when the document has no landscape pages
        Boolean hasPortrait = false;
        Boolean hasLandscape = false;
        try {
            // Opened only to read page sizes and released right after; the reader opens the same
            // path and password again in onPostCreate.
            PDFDocument doc = new PDFDocument(path, password);
            int pageCount = doc.getPageCount();
            for (int i = 0; i < pageCount; i++) {
                PointF pt = doc.getPageSize(i);
                // A page counts as portrait when its height is at least its width and as landscape
                // when its width is at least its height, so a square page sets both. Example:
                // 612x792 sets only hasPortrait; 500x500 sets both.
                if (pt.y >= pt.x)
                    hasPortrait = true;
                if (pt.x >= pt.y)
                    hasLandscape = true;
                // Stops early because once both flags are set the outcome below cannot change.
                if (hasPortrait && hasLandscape)
                    break;
            }
            doc.release();
        } catch (Exception e) {
            // On any exception the flags keep the values reached so far; if no page was read both
            // stay false and the single-page horizontal mode is used.
            TMLog.e(getClass(), e);
        }

        // Example: every page 612x792 gives the bilateral mode; a single 792x612 page anywhere
        // gives HORIZONTAL.
        if (hasPortrait && !hasLandscape) {
            PropertyManager.setUseBilateralCoverDisplay(true);
            displayMode = BasePlugPDFDisplay.PageDisplayMode.BILATERAL_HORIZONTAL;
        } else {
            displayMode = BasePlugPDFDisplay.PageDisplayMode.HORIZONTAL;
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Rebuilds the menu items on every drawer state change, not only when the drawer opens.
        actionBarDrawerToggle = new ActionBarDrawerToggle(this, menuDrawerLayout, toolbar, R.string.open_drawer, R.string.close_drawer) {
            @Override
            public void onDrawerStateChanged(int newState) {
                configureMenuItems();
            }
        };

        menuDrawerLayout.setDrawerListener(actionBarDrawerToggle);
        // Matches the toggle's icon to the drawer's current open or closed state.
        actionBarDrawerToggle.syncState();

        m_reader = new ReaderView(this);
        // Configured with the minimum fit and the mode chosen in onCreate before the document is
        // opened.
        m_reader.setFitType(BasePlugPDFDisplay.FitType.MINIMUM);
        m_reader.setPageDisplayMode(displayMode);
        m_reader.openFile(path, password);

        rlViewer.addView(m_reader);

        m_reader.setReaderListener(new ReaderListener() {
            @Override
            public void onSingleTapUp(MotionEvent e) {
            }

            @Override
            public void onDoubleTapUp(MotionEvent e) {
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public void onScroll(int x, int y) {
            }

            @Override
            public void onLoadFinish(DocumentState.OPEN state) {
            }

            @Override
            public void onGoToPage(int page, int pageCount) {
                // The reader's page index is zero-based, hence the +1; the first page is reported
                // as 1, as in onCreate.
                if (!issueIdentifier.equals(""))
                    Analytics.trackPdfPageView(issueIdentifier, (page + 1), isPortrait, pdfName);
            }

            @Override
            public void onChangeZoom(double zoom) {

            }

            @Override
            public void onSearchFinish(boolean found) {

            }

            @Override
            public void onChangeDisplayMode(BasePlugPDFDisplay.PageDisplayMode mode, int pageIndex) {
                // Ignores the mode passed in and restores the mode chosen in onCreate, then
                // returns to the reported page so the reading position is kept.
                m_reader.setPageDisplayMode(displayMode);
                m_reader.goToPage(pageIndex);
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();

        TMLog.ed(getClass(), "onStop");

        // Paired with onPdfStart in onStart; both are skipped when no issue identifier was given.
        if (!issueIdentifier.equals(""))
            Analytics.onPdfStop(issueIdentifier);
    }

    @Override
    protected void onStart() {
        super.onStart();

        TMLog.ed(getClass(), "onStart");

        if (!issueIdentifier.equals(""))
            Analytics.onPdfStart(issueIdentifier);
    }

    private void configureMenuItems() {
        // These labels must match the strings compared in menuItemSelected, because selection is
        // dispatched by text.
        List<String> menuItems = new ArrayList<>();
        menuItems.add("Normal View");
        menuItems.add("Thumbnail View");

        pdfMenuAdapter.setMenuItem(menuItems, this);
    }

    @Override
    public void menuItemSelected(String menuItem, int position) {
        menuDrawerLayout.closeDrawers();
        TMLog.i(getClass(), "Menu item selected: " + menuItem);

        // Matching ignores case and any other label does nothing; Normal View restores the mode
        // chosen in onCreate rather than a fixed mode.
        if (menuItem.equalsIgnoreCase("Normal View")) {
            m_reader.setPageDisplayMode(displayMode);
        } else if (menuItem.equalsIgnoreCase("Thumbnail View")) {
            m_reader.setPageDisplayMode(BasePlugPDFDisplay.PageDisplayMode.THUMBNAIL);
        }
    }
}
