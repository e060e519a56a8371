/*
 * Serves a large image as RecyclerView rows of tiles that are decoded on demand, so the whole
 * bitmap is never decoded at once. The constructor opens a region decoder, from assets for
 * magazine apps and from the located file otherwise. It then derives the tile columns from the
 * image width and the row count from the content height. Each bound row decodes its full tiles
 * left to right plus any narrower remainder tile, and its holder lays them side by side, scaled by
 * ReaderApplication.scale. cleanUp recycles the decoder, after which no row may be bound.
 */
package com.allalin.androidreader.UIBase.scrollable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.model.Scrollable;
import com.allalin.androidreader.util.ViewUtil;

import java.io.File;
import java.io.IOException;

@Deprecated
public class ScrollableRecyclerviewAdapter_ extends RecyclerView.Adapter<ScrollableRecyclerviewAdapter_.ScrollViewHolder> {
    /**
     * Tile edge in image pixels, used both as the row height and as the column width.
     */
    private int SPLIT_HEIGHT = 700;
    /**
     * View type of a final row shorter than SPLIT_HEIGHT; every other row is type 1.
     */
    private int LAST_TYPE = 2;
    private Context context;
    private BitmapFactory.Options bitmapOptions;
    private BitmapRegionDecoder bitmapDecoder;
    /**
     * Height of the final partial row; zero when the content height divides evenly.
     */
    private double latestVerticalHeight;
    /**
     * Width of the rightmost partial column; zero when the image width divides evenly.
     */
    private double latestHorizontalWidth;
    private int horizontalPieces;
    private int pageWidth;
    private int pageHeight;
    private int totalItems;

    public ScrollableRecyclerviewAdapter_(Context context, Scrollable scrollable) {
        super();
        this.context = context;
        try {
            // get bitmap from assets or filesystem
            if (ReaderApplication.appType == Publication.Type.magazine) {
                bitmapDecoder = FileLocator.newAssetRegionDecoder(scrollable.getFile());
            } else {
                File imageUrl = FileLocator.getPathForUrl(scrollable.getFile(), ReaderApplication.readeractivity, 0, scrollable.getContentW(), scrollable.getContentH(), true);
                bitmapDecoder = BitmapRegionDecoder.newInstance(imageUrl.toString(), true);
            }

            // calculate piece count
            horizontalPieces = bitmapDecoder.getWidth() / SPLIT_HEIGHT;
            // With a 1500-pixel-wide image, 1500 / 700 gives 2 full columns and this leaves 100,
            // so each row gets 3 tiles.
            latestHorizontalWidth = bitmapDecoder.getWidth() % SPLIT_HEIGHT;

        } catch (IOException e) {
            TMLog.e(ScrollableRecyclerviewAdapter_.class, e);
            // Without its image the scrollable has no rows.
            return;
        }
        pageWidth = scrollable.getScaledContentW();
        pageHeight = (int) scrollable.getContentH();
        bitmapOptions = new BitmapFactory.Options();
        // Example: a content height of 1500 gives 2 full rows here and a remainder of 100 below,
        // so totalItems becomes 3 and the last row spans 1400 to 1500.
        totalItems = (int) (scrollable.getContentH() / SPLIT_HEIGHT);

        // add 1 extra if the vertical size was left
        latestVerticalHeight = scrollable.getContentH() % SPLIT_HEIGHT;
        if ( latestVerticalHeight > 0 ){
            totalItems++;
        }
    }

    @Override
    public int getItemViewType(int position) {
        TMLog.ed(getClass(), "getItemViewType");
        int type = 1;
        // Only the last row can differ in height, and only when a partial row exists.
        if ((getItemCount() - 1) == position) {
            if ( latestVerticalHeight > 0 ) {
                type = LAST_TYPE;
            }
        }
        return type;
    }

    @Override
    public ScrollViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        TMLog.ed(getClass(), "onCreateViewHolder");
        RelativeLayout horizontalContainer = new RelativeLayout(context);
        // The row view is sized per type: 700 scaled for full rows, and the leftover height scaled
        // for the last type.
        double height = type == LAST_TYPE ? latestVerticalHeight : SPLIT_HEIGHT;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pageWidth, (int) (ReaderApplication.scale * height));
        horizontalContainer.setLayoutParams(params);
        return new ScrollViewHolder(horizontalContainer);

    }

    @Override
    public void onBindViewHolder(ScrollViewHolder holder, int position) {
        TMLog.ed(getClass(), "onBindViewHolder");
        // Holders are reused, so tiles from a previous row must be removed before new ones are
        // added.
        holder.cleanup();
        int yPosition = (position * SPLIT_HEIGHT);
        boolean lastItem = position == getItemCount() - 1;

        int bottomYposition;
        if (lastItem) {
            // When the height divides evenly the last row is full height, e.g. row 2 of a
            // 2100-pixel image spans 1400 to 2100.
            double verticalHeight = latestVerticalHeight == 0 ? SPLIT_HEIGHT : latestVerticalHeight;
            bottomYposition = (int) Math.round(yPosition + verticalHeight);
        } else {
            bottomYposition = yPosition + SPLIT_HEIGHT;
        }

        for (int h = 0; h < horizontalPieces; h++) {
            // Column h covers x from 700*h to 700*(h+1), so tile 1 spans 700 to 1400.
            Bitmap bm = bitmapDecoder.decodeRegion(new Rect(SPLIT_HEIGHT * h, yPosition, (h + 1) * SPLIT_HEIGHT, bottomYposition), bitmapOptions);
            holder.addBitmap(bm);
        }
        // only decode the remaining strip when the width is not an exact multiple of the split size
        if (latestHorizontalWidth > 0) {
            // The remainder tile starts where the full columns end, e.g. 1400 to 1500 for a
            // 1500-wide image.
            int lastPiecesStartPoint = horizontalPieces * SPLIT_HEIGHT;
            int lastPiecesEndPoint =  (int) (lastPiecesStartPoint + latestHorizontalWidth );
            Bitmap bm = bitmapDecoder.decodeRegion(new Rect(lastPiecesStartPoint , yPosition, lastPiecesEndPoint, bottomYposition), bitmapOptions);
            holder.addBitmap(bm);
        }
    }

    @Override
    public int getItemCount() {
        return totalItems;
    }

    public int getPageHeight(){
        return pageHeight;
    }

    public void cleanUp() {
        if (bitmapDecoder != null) {
            bitmapDecoder.recycle();
        }
    }

    public class ScrollViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout horizontalContainer;
        /**
         * Id of the tile added last; each new tile is anchored to its right.
         */
        private int previousPageViewId;

        public ScrollViewHolder(View v) {
            super(v);
            horizontalContainer = (RelativeLayout) v;
        }

        public void addBitmap(Bitmap image) {
            TMLog.ed(getClass(), "addBitmap");
            final ImageView imageView = new ImageView(context);
            imageView.setLayerType(View.LAYER_TYPE_NONE, null);
            int id = ViewUtil.getNextViewId();
            imageView.setId(id);
            // Tiles are decoded at image size and scaled here, e.g. a 700-pixel tile at scale 1.5
            // becomes 1050 pixels.
            int width = (int) Math.round(image.getWidth() * ReaderApplication.scale);
            int height = (int) Math.round(image.getHeight() * ReaderApplication.scale);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            params.addRule(RelativeLayout.RIGHT_OF, previousPageViewId);
            imageView.setImageBitmap(image);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            horizontalContainer.addView(imageView, params);
            previousPageViewId = id;
        }

        public void cleanup() {
            TMLog.ed(getClass(), "cleanup");
            horizontalContainer.removeAllViews();
        }
    }

}
