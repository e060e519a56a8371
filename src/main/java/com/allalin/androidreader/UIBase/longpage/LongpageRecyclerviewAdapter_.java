/*
 * Cuts a long page image into a grid of tiles and shows each horizontal band as one RecyclerView
 * row. The constructor opens a region decoder for the page, either from assets or from a located
 * file. It then works out how many full columns and rows of SPLIT_HEIGHT pixels fit, and what is
 * left over in each direction. Binding a row clears the reused holder, decodes every tile of that
 * band and lays the tiles out left to right in the row's RelativeLayout. Tiles are cut in image
 * pixels and shown multiplied by the application scale.
 */
package com.allalin.androidreader.UIBase.longpage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.util.ViewUtil;

import java.io.File;
import java.io.IOException;

/**
 * Adapter to manage the recyclerview for a longpage and tiles of imageviews.
 */
@Deprecated
public class LongpageRecyclerviewAdapter_ extends RecyclerView.Adapter<LongpageRecyclerviewAdapter_.LongpageViewHolder> {
    private Context context;
    /**
     * View type of the final row when the page height leaves a remainder shorter than
     * SPLIT_HEIGHT.
     */
    private int LAST_TYPE = 2;
    /**
     * Side length in image pixels of each tile, used both for the width of a column and the height
     * of a row.
     */
    private int SPLIT_HEIGHT = 700;


    private int pageHeight;
    private int pageWidth;
    private BitmapFactory.Options bitmapOptions;


    private BitmapRegionDecoder bitmapDecoder;
    /**
     * Position passed to the most recent bind, which need not be the row on screen.
     */
    public int currentPosition;

    private int totalItems;
    private int horizontalPieces;

    /**
     * Remainders of height and width after whole tiles; zero when the size divides evenly.
     */
    private double latestVerticalHeight;
    private double latestHorizontalWidth;
    public LongpageViewHolder longpageViewHolder;

    public LongpageRecyclerviewAdapter_(Context context, Page longpage) {

        this.context = context;

        try {
            if (ReaderApplication.appType == Publication.Type.magazine) {
                bitmapDecoder = FileLocator.newAssetRegionDecoder(longpage.getFull());
            } else {
                File imageUrl = FileLocator.getPathForUrl(longpage.getFull(), ReaderApplication.readeractivity, Integer.parseInt(longpage.getNumber()), longpage.getWidth() * ReaderApplication.scale, longpage.getHeight() * ReaderApplication.scale, false);
                bitmapDecoder = BitmapRegionDecoder.newInstance(imageUrl.toString(), true);
            }

            // The remainder becomes the narrow final column.
            horizontalPieces = bitmapDecoder.getWidth() / SPLIT_HEIGHT;
            // Example: a width of 1500 gives two full columns and a last column 100 pixels wide.
            latestHorizontalWidth = bitmapDecoder.getWidth() % SPLIT_HEIGHT;

        } catch (IOException e) {
            TMLog.e(LongpageRecyclerviewAdapter_.class, e);
            // Without its image the page has no rows.
            return;
        }


        pageWidth = (int) Math.round(ReaderApplication.width);
        pageHeight = (int) longpage.getHeight();

        bitmapOptions = new BitmapFactory.Options();

        // Example: a height of 1500 gives two full rows and a remainder of 100, so three rows
        // after the increment below.
        totalItems = (int) (longpage.getHeight() / SPLIT_HEIGHT);
        latestVerticalHeight = longpage.getHeight() % SPLIT_HEIGHT;


        if (latestVerticalHeight > 0) {
            totalItems++;
        }

    }


    @Override
    public int getItemViewType(int position) {
        TMLog.ed(getClass(), "getItemViewType");

        final int FULL_TYPE = 1;

        // Check if latestVertical height is not an edge case.
        if (getItemCount() - 1 == position && latestVerticalHeight > 0) {
            // A separate type keeps the shorter row from being reused for full rows, since
            // onCreateViewHolder fixes the container height by type.
            return LAST_TYPE;
        }
        return FULL_TYPE;
    }

    @Override
    public LongpageViewHolder onCreateViewHolder(ViewGroup viewGroup, final int type) {
        TMLog.ed(getClass(), "onCreateViewHolder");
        RelativeLayout horizontalContainer = new RelativeLayout(context);
        double rowHeight = type == LAST_TYPE ? latestVerticalHeight : SPLIT_HEIGHT;
        horizontalContainer.setLayoutParams(new LinearLayout.LayoutParams(pageWidth, (int) (rowHeight * ReaderApplication.scale)));


        longpageViewHolder = new LongpageViewHolder(horizontalContainer);
        return longpageViewHolder;
    }

    @Override
    public void onBindViewHolder(LongpageViewHolder longpageViewHolder, int position) {
        TMLog.ed(getClass(), "onBindViewHolder");

        currentPosition = position;

        // Tiles from the row this holder showed before are recycled and removed first, so reuse
        // does not stack old tiles.
        longpageViewHolder.cleanup();

        int yPosition = position * SPLIT_HEIGHT;


        boolean lastRow = (position == getItemCount() - 1);

        // The last row takes the height remainder, or a full tile height when there is none; with
        // a height of 1500 the last row spans 1400 to 1500.
        double rowHeight = lastRow ? latestVerticalHeight == 0 ? SPLIT_HEIGHT : latestVerticalHeight : SPLIT_HEIGHT;
        int bottomYposition = (int) Math.round(rowHeight + yPosition);

        // Start horizontal pieces
        for (int i = 0; i < horizontalPieces; i++) {
            // Column i covers x from 700 * i to 700 * (i + 1) across the band between yPosition
            // and bottomYposition.
            Bitmap horizontalBitmap = bitmapDecoder.decodeRegion(new Rect(SPLIT_HEIGHT * i, yPosition, SPLIT_HEIGHT * (i + 1), bottomYposition), bitmapOptions);
            longpageViewHolder.addBitmap(horizontalBitmap);
        }

        // Render latest horizontal
        int lastPiecesStartPoint = (horizontalPieces) * SPLIT_HEIGHT;
        // One more tile is decoded after the full columns when the width leaves a remainder,
        // covering from horizontalPieces * SPLIT_HEIGHT across the remaining width.
        if (latestHorizontalWidth > 0) {
            Bitmap horizontalBitmap = bitmapDecoder.decodeRegion(new Rect(lastPiecesStartPoint, yPosition, (int) (lastPiecesStartPoint + latestHorizontalWidth), bottomYposition), bitmapOptions);
            longpageViewHolder.addBitmap(horizontalBitmap);
        }

    }

    @Override
    public int getItemCount() {
        return totalItems;
    }

    public int getPageHeight() {
        return this.pageHeight;
    }


    public class LongpageViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout horizontalContainer;
        private int previousPageViewId;

        public LongpageViewHolder(View itemView) {
            super(itemView);
            this.horizontalContainer = (RelativeLayout) itemView;
            horizontalContainer.setLayerType(View.LAYER_TYPE_NONE, null);
        }

        public void addBitmap(Bitmap bitmap) {
            TMLog.ed(getClass(), "addBitmap");
            ImageView imageView = new ImageView(context);

            imageView.setLayerType(View.LAYER_TYPE_NONE, null);

            int viewId = ViewUtil.getNextViewId();
            imageView.setId(viewId);
            RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(
                    (int) Math.round(bitmap.getWidth() * ReaderApplication.scale), (int) Math.round(bitmap.getHeight() * ReaderApplication.scale));
            // Each tile is anchored to the right of the previously added one, which builds the row
            // from left to right.
            imageViewParams.addRule(RelativeLayout.RIGHT_OF, previousPageViewId);

            imageView.setImageBitmap(bitmap);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            this.horizontalContainer.addView(imageView, imageViewParams);
            previousPageViewId = viewId;
        }

        public void cleanup() {
            TMLog.ed(getClass(), "cleanup");

            // Walking backwards keeps indices valid while views are removed; every ImageView here
            // must hold a BitmapDrawable, since its bitmap is cast and recycled.
            for (int i = horizontalContainer.getChildCount() - 1; i >= 0; i--) {
                View child = horizontalContainer.getChildAt(i);
                if (child instanceof ImageView) {
                    ImageView img = (ImageView) child;
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) img.getDrawable();
                    Bitmap bitmap = bitmapDrawable.getBitmap();

                    // The bitmap is freed at once rather than left to garbage collection, and the
                    // view drops its drawable next so it never draws a recycled bitmap.
                    bitmap.recycle();

                    img.setImageDrawable(null);

                    horizontalContainer.removeView(img);
                }

            }
            horizontalContainer.removeAllViews();
        }
    }
}
