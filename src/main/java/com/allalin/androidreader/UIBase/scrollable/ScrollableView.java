/*
 * Shows a tall page image inside a vertical ScrollView without decoding the whole image at once.
 * The constructor opens a BitmapRegionDecoder for the scrollable's file and cuts the page into
 * strips two thirds of the screen high. It decodes up to three full strips, plus a fixed remainder
 * strip at the bottom when one is left over, and stacks an interactive layer of sounds, movies,
 * web viewers and buttons above them. onScrollChanged then uses the three strip ImageViews as a
 * rolling window, re-decoding the strip that leaves view into the one about to enter. Taps reach
 * the activity in content coordinates, and cleanupInteractiveContainer releases the bitmaps, the
 * decoder and the interactive layer.
 */
package com.allalin.androidreader.UIBase.scrollable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.UIButton;
import com.allalin.androidreader.UIBase.UINestedMovie;
import com.allalin.androidreader.UIBase.UISound;
import com.allalin.androidreader.UIBase.webview.TMWebview;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.model.Scrollable;
import com.allalin.androidreader.model.Sound;
import com.allalin.androidreader.model.TMButton;
import com.allalin.androidreader.model.Webviewer;

import java.io.IOException;

public class ScrollableView extends ScrollView {

    private TwixlReaderAndroidActivity mActivity;
    private ScrollableBackgroundContainer backgroundContainer;
    private Scrollable s;
    private ScrollableInteractiveContainer interactiveContainer;
    private BitmapRegionDecoder bitmapDecoder;
    private int pageWidth;
    private int imageWidth;
    private int pageHeight;
    private int imageHeight;
    /**
     * Strip height in source-image pixels, matching SPLIT_HEIGHT in page pixels.
     */
    private int IMAGE_SPLIT_HEIGHT;
    /**
     * Strip height in page pixels, two thirds of ReaderApplication.height; a height of 1200 gives
     * 800.
     */
    private int SPLIT_HEIGHT = (int) (ReaderApplication.height * 2.0 / 3.0);
    private BitmapFactory.Options bitmapOptions;
    /**
     * Starts as the number of full strips and gains one when a remainder strip exists; scrolling
     * never reads it.
     */
    private int totalItems;
    private double latestVerticalHeight;
    private double latestVerticalImageHeight;
    /**
     * Number of full strips, so the highest 1-based strip position the rolling window may reach;
     * the remainder strip is never recycled.
     */
    private int maxImagePosition;
    /**
     * Which of imageview1..3 (1, 2 or 3) holds the topmost and bottommost strip of the window; the
     * middle view is the remaining number, in cycle order low, low+1, low+2 modulo 3.
     */
    private int lowImage = 1;
    private int highImage = 1;
    /**
     * 1-based strip numbers held by the low and high views; with three or more full strips they
     * differ by two.
     */
    private int lowImagePosition = 1;
    private int highImagePosition = 1;
    /**
     * lowImageY is the top of the low strip in page pixels; highImageY always stays one
     * SPLIT_HEIGHT below it, at the top of the middle strip.
     */
    private int lowImageY;
    private int highImageY;
    private ImageView imageview1;
    private ImageView imageview2;
    private ImageView imageview3;
    /**
     * Holds the remainder strip below the last full one; it is placed once and never moved.
     */
    private ImageView imageviewlatest;

    public ScrollableView(Context context, Scrollable scrollable) {
        super(context);
        s = scrollable;
        // The context must be the reader activity, otherwise this cast throws ClassCastException.
        mActivity = (TwixlReaderAndroidActivity) context;
        backgroundContainer = new ScrollableBackgroundContainer(mActivity);

        interactiveContainer = new ScrollableInteractiveContainer(mActivity);
        interactiveContainer.setTag("default");

        try {
            // Magazine builds read non-PDF files through the asset region decoder; everything else
            // resolves a file path for the content size and opens a shareable decoder on it.
            if (ReaderApplication.appType == Publication.Type.magazine && !s.getFile().endsWith(".pdf")) {
                bitmapDecoder = FileLocator.newAssetRegionDecoder(s.getFile());
            } else {
                bitmapDecoder = BitmapRegionDecoder.newInstance(FileLocator.getPathForUrl(s.getFile(), ReaderApplication.readeractivity, 0, s.getContentW(), s.getContentH(), true).toString(), true);
            }
        } catch (IOException e) {
            TMLog.e(ScrollableView.class, e);
            // Without its image the scrollable stays empty.
            return;
        }
        pageWidth = s.getScaledContentW();
        imageWidth = bitmapDecoder.getWidth();
        pageHeight = s.getScaledContentH();
        imageHeight = bitmapDecoder.getHeight();
        // Multiplying before dividing keeps integer precision: image height 1500, strip 800 and
        // page height 3000 give 1500*800/3000 = 400 image rows per strip.
        IMAGE_SPLIT_HEIGHT = (imageHeight * SPLIT_HEIGHT / pageHeight);
        bitmapOptions = new BitmapFactory.Options();

        // Continuing the example: 3000/800 gives 3 full strips, 3000%800 leaves a 600-pixel
        // remainder strip, and 1500 - 3*400 leaves 300 image rows for it.
        totalItems = pageHeight / SPLIT_HEIGHT;
        latestVerticalHeight = pageHeight % SPLIT_HEIGHT;
        latestVerticalImageHeight = imageHeight - totalItems * IMAGE_SPLIT_HEIGHT;
        maxImagePosition = totalItems;
        lowImageY = 0;
        highImageY = SPLIT_HEIGHT;

        // Each block decodes strip n from image rows (n-1)*IMAGE_SPLIT_HEIGHT to
        // n*IMAGE_SPLIT_HEIGHT, stretches it with FIT_XY to pageWidth by SPLIT_HEIGHT and places
        // it at top margin (n-1)*SPLIT_HEIGHT.
        if (totalItems > 0) {
            imageview1 = new ImageView(context);
            Bitmap horizontalBitmap = bitmapDecoder.decodeRegion(new Rect(0, 0, imageWidth, IMAGE_SPLIT_HEIGHT), bitmapOptions);
            imageview1.setLayerType(View.LAYER_TYPE_NONE, null);
            imageview1.setImageBitmap(horizontalBitmap);
            imageview1.setScaleType(ImageView.ScaleType.FIT_XY);

            RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(pageWidth, SPLIT_HEIGHT);
            layoutParams1.setMargins(0, 0, 0, 0);
            imageview1.setLayoutParams(layoutParams1);

            this.backgroundContainer.addView(imageview1);
        }

        if (totalItems > 1) {
            imageview2 = new ImageView(context);
            Bitmap horizontalBitmap = bitmapDecoder.decodeRegion(new Rect(0, IMAGE_SPLIT_HEIGHT, imageWidth, IMAGE_SPLIT_HEIGHT * 2), bitmapOptions);
            imageview2.setLayerType(View.LAYER_TYPE_NONE, null);
            imageview2.setImageBitmap(horizontalBitmap);
            imageview2.setScaleType(ImageView.ScaleType.FIT_XY);

            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(pageWidth, SPLIT_HEIGHT);
            layoutParams2.setMargins(0, SPLIT_HEIGHT, 0, 0);
            imageview2.setLayoutParams(layoutParams2);

            this.backgroundContainer.addView(imageview2);
            // highImage and highImagePosition follow the last view created, so with fewer than
            // three full strips highImagePosition already equals maxImagePosition and the scroll
            // loops never run.
            highImage = 2;
            highImagePosition = 2;
        }

        if (totalItems > 2) {
            imageview3 = new ImageView(context);
            Bitmap horizontalBitmap = bitmapDecoder.decodeRegion(new Rect(0, IMAGE_SPLIT_HEIGHT * 2, imageWidth, IMAGE_SPLIT_HEIGHT * 3), bitmapOptions);
            imageview3.setLayerType(View.LAYER_TYPE_NONE, null);
            imageview3.setImageBitmap(horizontalBitmap);
            imageview3.setScaleType(ImageView.ScaleType.FIT_XY);

            RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(pageWidth, SPLIT_HEIGHT);
            layoutParams3.setMargins(0, SPLIT_HEIGHT * 2, 0, 0);
            imageview3.setLayoutParams(layoutParams3);

            this.backgroundContainer.addView(imageview3);
            highImage = 3;
            highImagePosition = 3;
        }

        // The remainder strip covers whatever image rows the full strips leave and is sized to the
        // leftover page height instead of SPLIT_HEIGHT.
        if (latestVerticalHeight > 0) {
            imageviewlatest = new ImageView(context);
            Bitmap horizontalBitmap = bitmapDecoder.decodeRegion(new Rect(0, totalItems * IMAGE_SPLIT_HEIGHT, imageWidth, (int) (totalItems * IMAGE_SPLIT_HEIGHT + latestVerticalImageHeight)), bitmapOptions);
            imageviewlatest.setImageBitmap(horizontalBitmap);
            imageviewlatest.setScaleType(ImageView.ScaleType.FIT_XY);

            RelativeLayout.LayoutParams layoutParamslatest = new RelativeLayout.LayoutParams(pageWidth, (int) (latestVerticalHeight));
            layoutParamslatest.setMargins(0, totalItems * SPLIT_HEIGHT, 0, 0);
            imageviewlatest.setLayoutParams(layoutParamslatest);

            this.backgroundContainer.addView(imageviewlatest);
            totalItems += 1;
        }

        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);

        final RelativeLayout container = new RelativeLayout(mActivity);

        RelativeLayout.LayoutParams fullPageParams = new RelativeLayout.LayoutParams(s.getScaledContentW(), s.getScaledContentH());
        // One params object sized to the scaled page serves all three nestings; adding the
        // interactive layer after the strips draws it above them, and recycling strips later does
        // not change that order.
        backgroundContainer.addView(interactiveContainer, fullPageParams);
        container.addView(backgroundContainer, fullPageParams);

        this.addView(container, fullPageParams);

        this.setLayoutParams(fullPageParams);

        // Interactive items are laid out with the scrollable's full visible scale.
        checkScrollableAutoplay(mActivity, s, interactiveContainer, s.getFullVisibleScale());

        class GestureListener extends GestureDetector.SimpleOnGestureListener {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                TMLog.ed(getClass(), "onSingleTapConfirmed");

                // Adding getScrollY turns the tap into page coordinates: a tap at y 300 while
                // scrolled by 1000 is checked at 1300.
                mActivity.tapCheckScrollable(s, interactiveContainer, (int) e.getX(), (int) e.getY() + getScrollY());
                return super.onSingleTapConfirmed(e);
            }
        }

        final GestureDetector gestureDetector = new GestureDetector(mActivity, new GestureListener());

        View.OnTouchListener gestureTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // When the detector returns true, the ScrollView's own touch handling is skipped
                // for that event.
                return gestureDetector.onTouchEvent(event);
            }
        };
        this.setOnTouchListener(gestureTouchListener);
    }

    /**
     * Check Scrollable Autoplays
     */
    static void checkScrollableAutoplay(TwixlReaderAndroidActivity activity, Scrollable s, RelativeLayout childContainer, float defaultScale) {
        TMLog.ed(ScrollableView.class, "checkScrollableAutoplay");

        // Only sounds flagged auto are started here, each after its own delay.
        for (int j = 0; j < s.getSounds().size(); j++) {
            Sound sound = s.getSounds().get(j);
            if (sound.isAuto()) {
                UISound.createAudio(activity, sound, (int) sound.getDelay());
            }
        }

        for (int j = 0; j < s.getMovies().size(); j++) {
            Movie movie = s.getMovies().get(j);
            // Every movie gets a placeholder at its position; autoplay movies are also loaded into
            // the container straight away.
            addNestedMoviePlaceholder(activity, childContainer, movie, defaultScale);
            if (movie.isAutoplay()) {
                loadNestedMovie(activity, s, childContainer, movie, defaultScale);
            }
        }

        for (int j = 0; j < s.getWebviewers().size(); j++) {
            Webviewer wv = s.getWebviewers().get(j);
            addWebViewer(activity, childContainer, wv);
        }

        // Buttons are tagged with their normal image, so tapCheckScrollable can find them.
        for (int j = 0; j < s.getButtons().size(); j++) {
            TMButton b = s.getButtons().get(j);
            // The button is placed with the layout params its model supplies.
            childContainer.addView(new UIButton(activity, b), b.getAboveZeroLayoutParams());
        }
    }

    /**
     * Adds a TMWebView to the 'Scrollable' Interactive Container
     */
    private static void addWebViewer(TwixlReaderAndroidActivity activity, RelativeLayout childContainer, Webviewer wv) {
        TMLog.ed(ScrollableView.class, "addWebViewer");

        // Web viewer bounds are scaled by the application scale only, not by the scrollable scale
        // that movies use.
        int webviewerx = (int) Math.round(ReaderApplication.scale * wv.getX());
        int webviewery = (int) Math.round(ReaderApplication.scale * wv.getY());
        int webviewerw = (int) Math.round(ReaderApplication.scale * wv.getW());
        int webviewerh = (int) Math.round(ReaderApplication.scale * wv.getH());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(webviewerw, webviewerh);
        lp.setMargins(webviewerx, webviewery, 0, 0);
        TMWebview tmwv = new TMWebview(activity, wv, childContainer);
        childContainer.addView(tmwv.getLayout(), lp);
        // The asset load is reported only after the web view's layout has been added.
        activity.sendMessageBack("assetLoad", wv.getUrl());
    }

    /**
     * Add the Nested Movie Placeholder to the 'Scrollable' Interactive Container
     */
    private static void addNestedMoviePlaceholder(TwixlReaderAndroidActivity activity, RelativeLayout childContainer, Movie movie, float scrollableScale) {
        TMLog.ed(ScrollableView.class, "addNestedMoviePlaceholder");

        // Bounds are scaled twice; x 100 with scrollable scale 0.5 and application scale 2 becomes
        // a 100-pixel margin.
        int videoH = (int) Math.round(movie.getH() * scrollableScale * ReaderApplication.scale);
        int videoW = (int) Math.round(movie.getW() * scrollableScale * ReaderApplication.scale);
        int marginX = (int) Math.round(movie.getX() * scrollableScale * ReaderApplication.scale);
        int marginY = (int) Math.round(movie.getY() * scrollableScale * ReaderApplication.scale);
        RelativeLayout.LayoutParams lpnested = new RelativeLayout.LayoutParams(videoW, videoH);
        lpnested.setMargins(marginX, marginY, 0, 0);
        RelativeLayout placeholder = new RelativeLayout(activity);
        // The tag joins "Placeholder" with the movie id, so each movie's placeholder carries its
        // own tag.
        placeholder.setTag("Placeholder" + movie.getId());
        childContainer.addView(placeholder, lpnested);
    }

    /**
     * Loads a NestedMovie into the ScrollableInteractiveContainer
     */
    private static void loadNestedMovie(TwixlReaderAndroidActivity activity, Scrollable s, RelativeLayout childContainer, Movie autoplaymovie, float scrollableScale) {
        TMLog.ed(ScrollableView.class, "loadNestedMovie");
        UINestedMovie uimovie;
        TextureView scaleablemovie;
        RelativeLayout.LayoutParams lpnested = new RelativeLayout.LayoutParams((int) Math.round(autoplaymovie.getW() * scrollableScale * ReaderApplication.scale), (int) Math.round(autoplaymovie.getH() * scrollableScale * ReaderApplication.scale));
        lpnested.setMargins((int) Math.round(autoplaymovie.getX() * scrollableScale * ReaderApplication.scale), (int) Math.round(autoplaymovie.getY() * scrollableScale * ReaderApplication.scale), 0, 0);
        // A reference comparison: if this movie object is already the current one, nothing is
        // added and no second set of controls is created.
        if (UINestedMovie.currentMovie != autoplaymovie) {
            // Earlier movies are removed from the container before the new texture view is added.
            activity.removePreviousMovies(childContainer);
            uimovie = new UINestedMovie();
            scaleablemovie = uimovie.createScaleableMovie(activity, autoplaymovie, UINestedMovie.MovieLayoutType.SCROLLABLE, 0, 0);
            childContainer.addView(scaleablemovie, lpnested);
            // currentMovie is static, so it is shared by every ScrollableView and decides the
            // early return above for all of them.
            UINestedMovie.currentMovie = autoplaymovie;
        } else {
            return;
        }
        UINestedMovie.videocontrols = uimovie.initMovieControls(activity, autoplaymovie, s);
        UINestedMovie.videocontrols.bringToFront();
        // The controls are added with the same bounds as the movie view, so they sit over it.
        activity.addMovieControlsToContainer(UINestedMovie.videocontrols, childContainer, autoplaymovie, lpnested);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // A zero scroll delta falls through to the downward branch, where the loop condition stops
        // it.
        super.onScrollChanged(l, t, oldl, oldt);

        // Moves one strip for each strip passed. Scrolling up recycles the bottommost view into the
        // strip above the window. Scrolling down recycles the topmost view into the strip below
        // it.
        if (t - oldt < 0) {

            // Runs once per strip passed. For example, with strips 800 high and the window on
            // strips 2..4 (lowImageY 800), scrolling to t = 700 moves the high view to strip 1 at
            // y 0, leaving the window on strips 1..3 with lowImageY 0. The lowImagePosition > 1
            // bound keeps the window from going above the first strip.
            while ((lowImagePosition > 1) && (t < lowImageY)) {
                if (highImage == 1) {

                    // Image rows (lowImagePosition-2)*IMAGE_SPLIT_HEIGHT onward hold the strip
                    // just above the current low one, in zero-based strip terms.
                    Bitmap horizontalBitmap = bitmapDecoder.decodeRegion(new Rect(0, IMAGE_SPLIT_HEIGHT * (lowImagePosition - 2), imageWidth, IMAGE_SPLIT_HEIGHT * (lowImagePosition - 1)), bitmapOptions);
                    imageview1.setImageBitmap(horizontalBitmap);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pageWidth, SPLIT_HEIGHT);
                    layoutParams.setMargins(0, SPLIT_HEIGHT * (lowImagePosition - 2), 0, 0);
                    imageview1.setLayoutParams(layoutParams);

                    // The recycled view becomes the new low view and the middle view becomes the
                    // new high one, keeping the low, low+1, low+2 cycle intact.
                    highImage = 3;
                    lowImage = 1;
                    lowImagePosition -= 1;
                    highImagePosition -= 1;
                    lowImageY -= SPLIT_HEIGHT;
                    highImageY -= SPLIT_HEIGHT;

                } else if (highImage == 2) {

                    Bitmap horizontalBitmap = bitmapDecoder.decodeRegion(new Rect(0, IMAGE_SPLIT_HEIGHT * (lowImagePosition - 2), imageWidth, IMAGE_SPLIT_HEIGHT * (lowImagePosition - 1)), bitmapOptions);
                    imageview2.setImageBitmap(horizontalBitmap);
                    RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(pageWidth, SPLIT_HEIGHT);
                    layoutParams2.setMargins(0, SPLIT_HEIGHT * (lowImagePosition - 2), 0, 0);
                    imageview2.setLayoutParams(layoutParams2);

                    highImage = 1;
                    lowImage = 2;
                    lowImagePosition -= 1;
                    highImagePosition -= 1;
                    lowImageY -= SPLIT_HEIGHT;
                    highImageY -= SPLIT_HEIGHT;

                } else if (highImage == 3) {

                    Bitmap horizontalBitmap = bitmapDecoder.decodeRegion(new Rect(0, IMAGE_SPLIT_HEIGHT * (lowImagePosition - 2), imageWidth, IMAGE_SPLIT_HEIGHT * (lowImagePosition - 1)), bitmapOptions);
                    imageview3.setImageBitmap(horizontalBitmap);
                    RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(pageWidth, SPLIT_HEIGHT);
                    layoutParams3.setMargins(0, SPLIT_HEIGHT * (lowImagePosition - 2), 0, 0);
                    imageview3.setLayoutParams(layoutParams3);

                    highImage = 2;
                    lowImage = 3;
                    lowImagePosition -= 1;
                    highImagePosition -= 1;
                    lowImageY -= SPLIT_HEIGHT;
                    highImageY -= SPLIT_HEIGHT;

                }

            }
        } else {

            // Scrolling past the top of the middle strip means the low strip is out of view above.
            // For example, with 5 full strips of 800 and t = 850, the low view is moved to strip 4
            // at y 2400 and decodes image rows 1200 to 1600 (IMAGE_SPLIT_HEIGHT 400). Stopping at
            // maxImagePosition leaves the remainder strip to its own fixed view. If the decoder
            // failed to open, maxImagePosition is 0 and this loop never runs.
            while ((maxImagePosition > highImagePosition) && (t > highImageY)) {

                if (lowImage == 1) {

                    // highImagePosition used as a zero-based index is the strip just below the
                    // current high one.
                    Bitmap horizontalBitmap = bitmapDecoder.decodeRegion(new Rect(0, IMAGE_SPLIT_HEIGHT * highImagePosition, imageWidth, IMAGE_SPLIT_HEIGHT * (highImagePosition + 1)), bitmapOptions);
                    imageview1.setImageBitmap(horizontalBitmap);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pageWidth, SPLIT_HEIGHT);
                    layoutParams.setMargins(0, SPLIT_HEIGHT * highImagePosition, 0, 0);
                    imageview1.setLayoutParams(layoutParams);

                    // The recycled view becomes the high view and the next one in the cycle
                    // becomes the low view.
                    highImage = 1;
                    lowImage = 2;
                    lowImagePosition += 1;
                    highImagePosition += 1;
                    lowImageY += SPLIT_HEIGHT;
                    highImageY += SPLIT_HEIGHT;

                } else if (lowImage == 2) {

                    Bitmap horizontalBitmap = bitmapDecoder.decodeRegion(new Rect(0, IMAGE_SPLIT_HEIGHT * highImagePosition, imageWidth, IMAGE_SPLIT_HEIGHT * (highImagePosition + 1)), bitmapOptions);
                    imageview2.setImageBitmap(horizontalBitmap);
                    RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(pageWidth, SPLIT_HEIGHT);
                    layoutParams2.setMargins(0, SPLIT_HEIGHT * highImagePosition, 0, 0);
                    imageview2.setLayoutParams(layoutParams2);

                    highImage = 2;
                    lowImage = 3;
                    lowImagePosition += 1;
                    highImagePosition += 1;
                    lowImageY += SPLIT_HEIGHT;
                    highImageY += SPLIT_HEIGHT;

                } else if (lowImage == 3) {

                    Bitmap horizontalBitmap = bitmapDecoder.decodeRegion(new Rect(0, IMAGE_SPLIT_HEIGHT * highImagePosition, imageWidth, IMAGE_SPLIT_HEIGHT * (highImagePosition + 1)), bitmapOptions);
                    imageview3.setImageBitmap(horizontalBitmap);
                    RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(pageWidth, SPLIT_HEIGHT);
                    layoutParams3.setMargins(0, SPLIT_HEIGHT * highImagePosition, 0, 0);
                    imageview3.setLayoutParams(layoutParams3);

                    highImage = 3;
                    lowImage = 1;
                    lowImagePosition += 1;
                    highImagePosition += 1;
                    lowImageY += SPLIT_HEIGHT;
                    highImageY += SPLIT_HEIGHT;

                }

            }

        }
    }

    /**
     * Scroll to top of Scrollable
     */
    public void scrollToTop() {
        TMLog.ed(getClass(), "scrollToTop");
        // The scroll is queued on the view's message queue, so fullScroll runs later on the UI
        // thread rather than inside the caller.
        this.post(new Runnable() {
            public void run() {
                fullScroll(View.FOCUS_UP);
            }
        });
    }

    /**
     * Scroll to bottom of Scrollable
     */
    public void scrollToBottom() {
        TMLog.ed(getClass(), "scrollToBottom");
        this.post(new Runnable() {
            public void run() {
                fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    /**
     * Releases the image bitmaps, recycles the region decoder and cleans up the Interactive Container.
     */
    public void cleanupInteractiveContainer() {
        TMLog.ed(getClass(), "cleanupInteractiveContainer");

        // Views may be null when there were fewer than three full strips, no remainder, or the
        // decoder failed to open.
        if(imageview1!=null) {
            imageview1.setImageBitmap(null);
        }
        if(imageview2!=null) {
            imageview2.setImageBitmap(null);
        }
        if(imageview3!=null) {
            imageview3.setImageBitmap(null);
        }
        if(imageviewlatest!=null) {
            imageviewlatest.setImageBitmap(null);
        }

        if (bitmapDecoder != null) {
            // After recycle the decoder can no longer decode regions, so this call belongs at the
            // end of the view's use.
            bitmapDecoder.recycle();
        }

        // The interactive container is created before the decoder is opened, so it exists even
        // when the constructor returned early.
        interactiveContainer.cleanup();
    }

}
