/*
 * Builds one thumbnail row through static factories that pick one of two constructors: a two-sided
 * row with optional left and right images, or a single-image row. Each image is decoded from the
 * issue's thumbnail file and scaled to the size the digital or replica bar computes. It gets an
 * overlay layer when the page's resources are absent. The row registers for page-download events
 * when created and reloads the matching image when its page arrives. on and off toggle a border,
 * and recycle frees the bitmaps and unregisters the row.
 */
package com.valtalia.enews.activities.pageview.thumbnail.thumbnailnavigationbar.digital.span;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valtalia.enews.R;
import com.valtalia.enews.Util.DisplayUtil;
import com.valtalia.enews.activities.pageview.thumbnail.thumbnailnavigationbar.ThumbnailNavigationBar.WidthAndHeight;
import com.valtalia.enews.activities.pageview.thumbnail.thumbnailnavigationbar.ThumbnailViewContainer;
import com.valtalia.enews.activities.pageview.thumbnail.thumbnailnavigationbar.digital.DigitalThumbnailNavigationBarView;
import com.valtalia.enews.activities.pageview.thumbnail.thumbnailnavigationbar.replica.ReplicaThumbnailNavigationBarView;
import com.valtalia.enews.model.Issue;
import com.valtalia.enews.model.Page;
import com.valtalia.enews.protocol.notification.Notifier;
import com.valtalia.enews.protocol.notification.PageDownloadedListener;

/**
 * Contains one row of thumbnails. Either one for one page
 * or one for the left side of a page spread and one for
 * the right side of a page spread.
 *
 * As a PageDownloadedListener the row reloads its thumbnail
 * images when one of its pages has been downloaded.
 */
public class ThumbnailView extends FrameLayout
        implements PageDownloadedListener, Thumbnail {

    /**
     * Which image views this row fills. setBorder and pageDownloaded choose their target views
     * from these flags.
     */
    boolean hasRightSideImage = false;
    boolean hasLeftSideImage = false;
    boolean hasSingleImage = false;
    boolean isSpread = false;

    /**
     * Drives the visible border through updateBorder.
     */
    boolean isSelected = false;

    private ThumbnailViewContainer container;
    private Issue issue;

    /**
     * Page indices shown: thumbnailIndex for the single-image layout, and the other two for the
     * left and right sides.
     */
    private int thumbnailIndex;
    private int leftThumbnailIndex;
    private int rightThumbnailIndex;

    /**
     * Size from the most recent setThumbnailImageOnImageView call; addRightMargin reads the width.
     */
    private int bitmapHeight;
    private int bitmapWidth;

    /**
     * Builds a two-sided row from thumbnailrownormal. A null index leaves that side without an
     * image, click listener or flag.
     */
    private ThumbnailView(ThumbnailViewContainer parent, Issue issue, Integer leftIndex, Integer rightIndex) {
        super(parent.getContext());
        container = parent;
        this.issue = issue;

        inflate(parent.getContext(), R.layout.thumbnailrownormal, this);
        setFocusable(true);
        setFocusableInTouchMode(true);

        if(leftIndex != null){
            setThumbnailImageOnImageView(issue, leftIndex, R.id.leftImageView);
            setThumbnailOnClickListener(R.id.leftImageView, leftIndex, parent);
            leftThumbnailIndex = leftIndex;
            hasLeftSideImage = true;
        }

        if(rightIndex != null){
            setThumbnailImageOnImageView(issue, rightIndex, R.id.rightImageView);
            setThumbnailOnClickListener(R.id.rightImageView, rightIndex, parent);
            rightThumbnailIndex = rightIndex;
            hasRightSideImage = true;
        }

        // Runs after the flags are set, because setBorder picks its target view from them.
        updateBorder();
        // This registration is undone in recycle().
        Notifier.addPageDownloadedListener(this);

        invalidate();
        requestLayout();
    }

    /**
     * Builds a single-image row from thumbnailrowspread. isSpread and hasSingleImage mark it for
     * pageDownloaded and setBorder.
     */
    private ThumbnailView(ThumbnailViewContainer parent, Issue issue, Integer singleIndex, boolean addMargin) {
        super(parent.getContext());
        container = parent;
        this.issue = issue;
        thumbnailIndex = singleIndex;
        isSpread = true;
        hasSingleImage = true;

        inflate(parent.getContext(), R.layout.thumbnailrowspread, this);
        setFocusable(true);
        setFocusableInTouchMode(true);

        // hasSingleImage is already true here, so the border goes on imageView.
        updateBorder();

        // The margin is taken from the bitmap width, which this sets.
        setThumbnailImageOnImageView(issue, singleIndex, R.id.imageView);

        // Only rows built with the flag set get the right margin.
        if(addMargin) {
            View innerLayoutWithImage = findViewById(R.id.imageView);
            addRightMargin(this, innerLayoutWithImage);
        }

        setThumbnailOnClickListener(R.id.imageView, singleIndex, parent);

        Notifier.addPageDownloadedListener(this);
    }

    /**
     * isLast is passed as addMargin, so only the last row gets a right margin.
     */
    public static ThumbnailView digitalRow(ThumbnailViewContainer container, Issue issue, int index, boolean isLast){
        return new ThumbnailView(container, issue, index, isLast);
    }

    public static ThumbnailView digitalSpreadRow(ThumbnailViewContainer container, Issue issue, int index, boolean isLast){
        return new ThumbnailView(container, issue, index, isLast);
    }

    /**
     * Never adds a margin.
     */
    public static ThumbnailView spreadRow(ThumbnailViewContainer container, Issue issue, int index){
        return new ThumbnailView(container, issue, index, false);
    }

    public static ThumbnailView firstImageRow(ThumbnailViewContainer container, Issue issue){
        // 0 boxes to Integer, so this picks the two-sided constructor: no left image, and page 0
        // on the right side.
        return new ThumbnailView(container, issue, null, 0);
    }

    public static ThumbnailView lastImageRow(ThumbnailViewContainer container, Issue issue) {
        // The last thumbnail file's index goes on the left side, and the right side stays empty.
        int lastIndex = issue.getThumbnailFiles().size() - 1;
        return new ThumbnailView(container, issue, lastIndex, null);
    }

    public static ThumbnailView normal(ThumbnailViewContainer container, Issue issue, int leftIndex) {
        // Pairs a page with the next one, e.g. leftIndex 3 shows pages 3 and 4.
        return new ThumbnailView(container, issue, leftIndex, leftIndex + 1);
    }

    /**
     * Loads the page's thumbnail file, scales it to the computed size and sets it on the given
     * image view; the page and the file are looked up by the same index. It also overwrites
     * bitmapWidth and bitmapHeight, so in a two-sided row they end up holding the right image's
     * size.
     */
    private void setThumbnailImageOnImageView(Issue issue, int index, int imageResource){
        Page page = issue.getPages().get(index);

        String thumbnailImageFileName = issue.getThumbnailFiles().get(index);
        Uri thumbnailImageUri = Uri.parse("file://" + issue.getFile(thumbnailImageFileName).getPath());

        WidthAndHeight thumbnailSize = calculateThumbnailSizes(page);

        bitmapHeight = thumbnailSize.height;
        bitmapWidth = thumbnailSize.width;

        ImageView imageView = (ImageView) findViewById(imageResource);

        Bitmap originalBitmap = BitmapFactory.decodeFile(thumbnailImageUri.getPath());
        // The filter flag is false, so scaling does not smooth the image.
        Bitmap scaledThumbnail = Bitmap.createScaledBitmap(originalBitmap, bitmapWidth, bitmapHeight, false);

        boolean hasPageResources = issue.hasResourcesForPage(index);

        // Pages whose resources are present show the plain thumbnail; the others get the overlay
        // drawn over it.
        if(hasPageResources) {
            imageView.setImageBitmap(scaledThumbnail);
        } else {
            Bitmap thumbnailWithOverlay = createOverlaidThumbnail(scaledThumbnail);
            imageView.setImageBitmap(thumbnailWithOverlay);
        }

        imageView.invalidate();
        imageView.requestLayout();
    }

    /**
     * Merge a scaled bitmap with the thumbnail overlay drawable.
     */
    private Bitmap createOverlaidThumbnail(Bitmap bitmap){
        // Layer 0 is the thumbnail and layer 1 the overlay, so the overlay is painted on top. Both
        // are stretched to the bitmap's bounds and drawn into a new ARGB_8888 bitmap of the same
        // size.
        Drawable[] layers = new Drawable[2];
        layers[0] = new BitmapDrawable(getResources(), bitmap);
        layers[1] = getResources().getDrawable(R.drawable.thumbnail_overlay);

        Bitmap hiddenThumbnail = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        LayerDrawable overlaidThumbnailImage = new LayerDrawable(layers);
        overlaidThumbnailImage.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());

        overlaidThumbnailImage.draw(new Canvas(hiddenThumbnail));

        return hiddenThumbnail;
    }

    /**
     * Digital issues size thumbnails from the display width and replica issues from the display
     * height, each through the owning bar's static helper.
     */
    private WidthAndHeight calculateThumbnailSizes(Page page){
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display window = windowManager.getDefaultDisplay();

        return (issue.isDigital()
                ? DigitalThumbnailNavigationBarView.calculateDimensionsOfDigitalThumbnail(issue, page, DisplayUtil.getWidth(window))
                : ReplicaThumbnailNavigationBarView.calculateDimensionsOfReplicaThumbnail(page, DisplayUtil.getHeight(window)));
    }

    public int getBitmapWidth(){
        return bitmapWidth;
    }

    public int getBitmapHeight(){
        return bitmapHeight;
    }

    private void setThumbnailOnClickListener(int imageResource, final int thumbnailImageIndex,
            final ThumbnailViewContainer container) {

        // Reports the image's page index, fixed when the listener is built, to the container.
        OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                container.onThumbnailClicked(thumbnailImageIndex);
            }
        };

        findViewById(imageResource).setOnClickListener(onClickListener);
    }

    /**
     * A row with just one side borders that side's image. A single-image row borders imageView,
     * and a row with both sides borders the whole frame.
     */
    private void setBorder(int borderResource){
        if(hasRightSideImage && !hasLeftSideImage) {
            findViewById(R.id.rightImageView).setBackgroundResource(borderResource);
        } else if(hasLeftSideImage && !hasRightSideImage){
            findViewById(R.id.leftImageView).setBackgroundResource(borderResource);
        } else if(hasSingleImage){
            findViewById(R.id.imageView).setBackgroundResource(borderResource);
        } else {
            setBackgroundResource(borderResource);
        }
    }

    private void updateBorder(){
        if(isSelected){
            setBorder(R.drawable.thumbnail_border);
        } else {
            setBorder(R.drawable.thumbnail_border_invisible);
        }
    }

    /**
     * Reacts only to downloads for this row's issue, and only for the page indices this row shows.
     */
    @Override
    public void pageDownloaded(String issueId, final int index) {
        if(issueId.equals(issue.getId())){
            // The cast requires the view's context to be an Activity.
            final Activity activity = (Activity) getContext();

            if(hasRightSideImage && rightThumbnailIndex == index){
                // The work is posted to this view and runs later. By then the activity may be
                // finishing, so that is checked first. Only the downloaded side is recycled, and
                // the row stays registered for its other side.
                post(new Runnable() {
                    @Override
                    public void run() {
                        if(!activity.isFinishing()){
                            recycle((ImageView) findViewById(R.id.rightImageView));
                            setThumbnailImageOnImageView(issue, index, R.id.rightImageView);
                        }
                    }});
            }

            if(hasLeftSideImage && leftThumbnailIndex == index){
                post(new Runnable() {
                    @Override
                    public void run() {
                        if(!activity.isFinishing()){
                            recycle((ImageView) findViewById(R.id.leftImageView));
                            setThumbnailImageOnImageView(issue, index, R.id.leftImageView);
                        }
                    }});
            }

            // This branch calls recycle(), which also unregisters the listener, so a single-image
            // row reloads once and then receives no further downloads.
            if(isSpread && thumbnailIndex == index){
                post(new Runnable(){
                    @Override
                    public void run(){
                        if(!activity.isFinishing()){
                            recycle();
                            setThumbnailImageOnImageView(issue, index, R.id.imageView);
                        }
                    }});
            }
        }
    }

    /**
     * Only the flag and the border change; the image stays as it is.
     */
    @Override
    public void off() {
        isSelected = false;
        updateBorder();
    }

    @Override
    public void on() {
        isSelected = true;
        updateBorder();
    }

    /**
     * findViewById returns null for ids absent from the inflated layout, so these checks let one
     * method handle both the two-sided and the single-image layout. Afterwards the row is removed
     * from the download listeners.
     */
    @Override
    public void recycle() {
        ImageView mainImageView = (ImageView)findViewById(R.id.imageView);
        if(mainImageView != null){
            recycle(mainImageView);
        }

        ImageView leftImageView = ((ImageView)findViewById(R.id.leftImageView));
        if(leftImageView != null){
            recycle(leftImageView);
        }

        ImageView rightImageView = (ImageView)findViewById(R.id.rightImageView);
        if(rightImageView != null){
            recycle(rightImageView);
        }

        Notifier.removePageDownloadedListener(this);
    }

    /**
     * Expects a BitmapDrawable, which setImageBitmap installs. The bitmap is recycled, its
     * callback cleared and the drawable removed, and then the layout and drawing caches are
     * flushed.
     */
    private void recycle(ImageView imageView){
        if (imageView.getDrawable() != null){
            ((BitmapDrawable) imageView.getDrawable()).getBitmap().recycle();
            imageView.getDrawable().setCallback(null);
        }

        imageView.setImageDrawable(null);
        imageView.getResources().flushLayoutCache();
        imageView.destroyDrawingCache();
    }

    private void addRightMargin(ThumbnailView thumbnailRow, View view) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

        // The right margin is the bitmap width scaled by display density, e.g. 200 at density 2.0
        // gives a 400 px gap after the image.
        layoutParams.setMargins(0, 0,
                (int) Math.floor(thumbnailRow.getBitmapWidth() * container.getContext().getResources().getDisplayMetrics().density), 0);

        layoutParams.gravity = Gravity.LEFT;
        view.setLayoutParams(layoutParams);
    }


}
