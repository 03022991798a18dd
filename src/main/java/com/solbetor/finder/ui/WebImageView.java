/*
 * Shows a remote image centred inside a RelativeLayout, with a coloured progress bar in the same
 * spot while loading. ImageViewBuilder gathers the URL, size, scale and listener settings, and the
 * view it builds starts loading at once, while the Context constructors only create the child
 * views. loadImage adds width and height query parameters and asks the application's image cache
 * for the result. A cached drawable is applied right away; otherwise the progress bar shows and a
 * thread pool downloads the image. Both paths end in loadedRunnable on the UI thread, which
 * scales, sets and sizes the image, fades it in, notifies the listener after 100 ms and shuts the
 * pool down.
 */
package com.solbetor.finder.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solbetor.finder.application.GBApplication;
import com.solbetor.finder.models.LayoutSize;
import com.solbetor.finder.listeners.ImageLoadListener;
import com.solbetor.finder.util.ViewFader;
import com.solbetor.finder.util.StringUtils;
import com.solbetor.finder.util.BitmapScaler;
import com.solbetor.finder.util.cache.CacheKeys;
import com.solbetor.finder.util.images.ImageCache;
import com.solbetor.finder.screens.StandardActivity;
import com.solbetor.finder.ui.components.ColoredProgressBar;
import com.solbetor.finder.ui.components.ScaledImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WebImageView extends RelativeLayout {

    public static class ImageViewBuilder {
        private final Activity activity;
        private String styleId;
        private String url;
        private String urlKey;
        private ImageLoadListener listener;
        private int width;
        private int height;
        private boolean shouldAdjustBounds;
        private boolean forcedDimensions;
        private View.OnClickListener clickListener;
        private ImageView.ScaleType scaleType;
        private int progressBarWidth;
        private int progressBarHeight;

        /**
         * Defaults are an empty urlKey and styleId, no bounds adjusting, no forced size and CENTER
         * scale; a width or height of 0 later means WRAP_CONTENT and no size query parameter.
         */
        public ImageViewBuilder(final Activity activity, final String url) {
            this.activity = activity;
            this.url = url;
            this.urlKey = "";
            this.styleId = "";
            this.shouldAdjustBounds = false;
            this.forcedDimensions = false;
            this.scaleType = ImageView.ScaleType.CENTER;
        }

        public WebImageView build() {
            return new WebImageView(this);
        }

        public ImageViewBuilder setUrlKey(final String urlKey) {
            this.urlKey = urlKey;
            return this;
        }

        public ImageViewBuilder setStyleId(final String styleId) {
            this.styleId = styleId;
            return this;
        }

        public ImageViewBuilder setListener(final ImageLoadListener listener) {
            this.listener = listener;
            return this;
        }

        public ImageViewBuilder setWidth(final int width) {
            this.width = width;
            return this;
        }

        public ImageViewBuilder setHeight(final int height) {
            this.height = height;
            return this;
        }

        public ImageViewBuilder setShouldAdjustBounds(final boolean shouldAdjustBounds) {
            this.shouldAdjustBounds = shouldAdjustBounds;
            return this;
        }

        public ImageViewBuilder setForcedDimensions(final boolean dimensions) {
            this.forcedDimensions = dimensions;
            return this;
        }

        public ImageViewBuilder setClickListener(final View.OnClickListener listener) {
            this.clickListener = listener;
            return this;
        }

        public ImageViewBuilder setScaleType(final ImageView.ScaleType type) {
            this.scaleType = type;
            return this;
        }

        public ImageViewBuilder setProgressBarWidth(final int progressBarWidth) {
            this.progressBarWidth = progressBarWidth;
            return this;
        }

        public ImageViewBuilder setProgressBarHeight(final int progressBarHeight) {
            this.progressBarHeight = progressBarHeight;
            return this;
        }
    }

    private WebImageView(final ImageViewBuilder builder) {
        // Field initializers such as loadedRunnable and animationDuration have already run by this
        // point. Settings are copied before the child views exist, so setShouldAdjustViewBounds
        // and setScaleType only store values here and createImageView applies them. loadInitialUrl
        // comes last because it needs the pool, the handler and both child views.
        super(builder.activity);
        activity = builder.activity;
        url = builder.url;
        urlKey = builder.urlKey;
        styleId = builder.styleId;
        width = builder.width;
        height = builder.height;
        progressBarWidth = builder.progressBarWidth;
        progressBarHeight = builder.progressBarHeight;
        listener = builder.listener;
        forcedDimensions = builder.forcedDimensions;
        setShouldAdjustViewBounds(builder.shouldAdjustBounds);
        setOnClickListener(builder.clickListener);
        setScaleType(builder.scaleType);
        initialize();
        setupViews();
        loadInitialUrl();
    }

    private void initialize() {
        app = GBApplication.getInstance();
        // Each view gets its own pool. loadedRunnable shuts it down after an image arrives, and a
        // later download starts a new one.
        executor = Executors.newFixedThreadPool(64);
        // A StandardActivity supplies its own handler; otherwise a new Handler is bound to the
        // constructing thread's Looper, and later posts go through it.
        if (activity instanceof StandardActivity) {
            final StandardActivity activity = (StandardActivity) this.activity;
            this.handler = activity.getHandler();
        } else {
            this.handler = new Handler();
        }
    }

    private void setupViews() {
        createImageView();
        // Exceptions from building the progress bar are swallowed, so construction continues with
        // the image view alone.
        try {
            createProgressBar();
        } catch (Exception ex) {
        }
    }

    private void loadInitialUrl() {
        loadImage(url);
    }

    public void loadImage(final String newUrl) {
        // An empty URL leaves the view unchanged.
        if (!StringUtils.isEmpty(newUrl)) {
            url = newUrl;
            final String modified = buildUrl(newUrl);
            drawable = app.getImageCache().getCachedDrawable(CacheKeys.create(modified + urlKey), activity);
            if (drawable != null) {
                // A cache hit sets animationDuration to 0, making the image fade-in and the
                // progress fade-out immediate; it is not reset, so later loads into this view also
                // skip the fades. fromCache is passed on to the listener.
                animationDuration = 0;
                fromCache = true;
                activity.runOnUiThread(loadedRunnable);
            } else {
                showLoadingState();
                downloadImage(modified, urlKey);
            }
        }
    }

    private void createImageView() {
        imageView = new ScaledImageView(styleId, activity);
        imageView.setVisibility(INVISIBLE);
        imageView.setScaleType(scaleType);
        imageView.setAdjustViewBounds(shouldAdjustBounds);
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getImageLayoutWidth(), getImageLayoutHeight());
        params.addRule(CENTER_IN_PARENT, TRUE);
        this.addView(imageView, params);
    }

    private void createProgressBar() {
        progressBar = new ColoredProgressBar(activity);
        progressBar.setColor(app.getConfig().getProgressBarColor());
        progressBar.setVisibility(INVISIBLE);
        // The progress bar limits apply only for positive values; 0 leaves the bar's own maximum
        // in place.
        if (progressBarWidth > 0) {
            progressBar.setMaxWidth(progressBarWidth);
        }
        if (progressBarHeight > 0) {
            progressBar.setMaxHeight(progressBarHeight);
        }
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT, TRUE);
        this.addView(progressBar, params);
    }

    private String buildUrl(final String url) {
        Uri uri = Uri.parse(url);
        final Uri.Builder builder = uri.buildUpon();
        if (width > 0 && uri.getQueryParameter("width") == null) {
            builder.appendQueryParameter("width", Integer.toString(width));
        }
        if (height > 0 && uri.getQueryParameter("height") == null) {
            builder.appendQueryParameter("height", Integer.toString(height));
        }
        uri = builder.build();
        return uri.toString();
    }

    private void showLoadingState() {
        // Once any image has loaded, imageLoaded stays true, so later loads keep the current image
        // visible without showing progress.
        if (!imageLoaded) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showProgressBar();
                        imageView.setVisibility(INVISIBLE);
                    }
                });
            } else {
                showProgressBar();
                imageView.setVisibility(INVISIBLE);
            }
        }
    }

    private void downloadImage(final String url, final String urlKey) {
        // The pool is recreated here because loadedRunnable shuts it down after each load.
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newFixedThreadPool(64);
        }
        executor.execute(new Runnable() {

            @Override
            public void run() {
                // The drawable field is written on the worker thread and read afterwards by
                // loadedRunnable on the UI thread.
                drawable = ImageCache.loadDrawable(url, urlKey, activity);
                activity.runOnUiThread(loadedRunnable);
            }
        });
    }

    @Override
    protected boolean verifyDrawable(final Drawable who) {
        // Accepting any non-null drawable lets every drawable, not only this view's background,
        // schedule and invalidate through this view.
        return who != null;
    }

    private Drawable drawable;

    private final Activity activity;

    private String url;

    private String urlKey;

    private GBApplication app;

    private String styleId = "";

    private boolean imageLoaded = false;

    private ExecutorService executor;

    private Handler handler;

    private int width;

    private int height;

    private boolean shouldAdjustBounds = false;

    private boolean forcedDimensions = false;

    /**
     * Fade-in length in ms; the progress bar fades out in a third of it, so 500 gives 166 ms.
     */
    private int animationDuration = 500;

    private ScaledImageView imageView;

    private ColoredProgressBar progressBar;

    private ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER;

    private boolean fromCache = false;

    private int progressBarWidth;

    private int progressBarHeight;

    public WebImageView(final Context context) {
        super(context);
        // These constructors require an Activity context and load nothing, with width and height
        // left at 0; loading starts only when loadImage is called.
        activity = (Activity) context;
        initialize();
        setupViews();
    }

    public WebImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        activity = (Activity) context;
        initialize();
        setupViews();
    }

    public WebImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        activity = (Activity) context;
        initialize();
        setupViews();
    }

    private void notifyListenerDelayed() {
        if (listener != null) {
            // The URL reported is the one current when the delayed callback runs. A loaded image
            // is reported only when the image view holds a BitmapDrawable, and any other drawable
            // type produces no callback.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (drawable == null) {
                        listener.onImageFailed(url);
                    } else {
                        final WebImageView view = WebImageView.this;
                        if (view.getDrawable() != null && view.getDrawable() instanceof BitmapDrawable) {
                            final BitmapDrawable bitmapDrawable = (BitmapDrawable) view.getDrawable();
                            listener.onImageLoaded(view.getUrl(), bitmapDrawable.getBitmap(), fromCache);
                        }
                    }
                }
            }, 100);
        }
    }

    private void transitionToImage() {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    hideProgressBar();
                    fadeInImage();
                }
            });
        } else {
            hideProgressBar();
            fadeInImage();
        }
    }

    /**
     * Being a field initializer, it exists before any constructor body calls loadImage. The
     * drawable is set before sizing reads it; sizing may change the image view's scale type, and
     * setScaleType afterwards restores the configured one.
     */
    private Runnable loadedRunnable = new Runnable() {
        @Override
        public void run() {
            imageLoaded = true;
            drawable = BitmapScaler.scale(drawable);
            imageView.setImageDrawable(drawable);
            final LayoutSize layout = getScaledImageDimensions();
            setLayoutParamsFromDimensions(layout);
            transitionToImage();
            notifyListenerDelayed();
            setScaleType(scaleType);
            requestLayout();
            // shutdownNow also cancels queued downloads and interrupts running ones in this view's
            // pool.
            shutdownExecutor();
        }
    };

    private ImageLoadListener listener;

    private void shutdownExecutor() {
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    private void hideProgressBar() {
        ViewFader.fadeOut(progressBar, animationDuration / 3);
    }

    private void showProgressBar() {
        //a progress bar that has been set to GONE stays hidden
        if (progressBar.getVisibility() != View.GONE) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void fadeInImage() {
        ViewFader.fadeIn(imageView, animationDuration);
    }

    private int getImageLayoutWidth() {
        // A value of 0 means WRAP_CONTENT; any other value, including the negative layout
        // constants, is used as is.
        return width != 0 ? width : LayoutParams.WRAP_CONTENT;
    }

    private int getImageLayoutHeight() {
        return height != 0 ? height : LayoutParams.WRAP_CONTENT;
    }

    public void setScaleType(final ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
        if (imageView != null) {
            imageView.setScaleType(scaleType);
        }
    }

    public void setImageDrawable(final Drawable drawable) {
        // Bypasses loading: imageLoaded, sizing and the listener are left untouched.
        if (imageView != null) {
            imageView.setImageDrawable(drawable);
        }
    }

    public String getStyleId() {
        return styleId;
    }

    public void setStyleId(final String styleId) {
        this.styleId = styleId;
    }

    public Drawable getDrawable() {
        return imageView != null ? imageView.getDrawable() : null;
    }

    public void setImageWidth(final int width) {
        // Only stores the value, which affects the next loadImage URL and the sizing, not the
        // current layout params.
        this.width = width;
    }

    public void setImageHeight(final int height) {
        this.height = height;
    }

    public int getProgressBarWidth() {
        return progressBarWidth;
    }

    public void setProgressBarWidth(final int width) {
        progressBarWidth = width;
        if (progressBarWidth > 0 && progressBar != null) {
            progressBar.setMaxWidth(progressBarWidth);
        }
    }

    public int getProgressBarHeight() {
        return progressBarHeight;
    }

    public void setProgressBarHeight(final int height) {
        progressBarHeight = height;
        if (progressBarHeight > 0 && progressBar != null) {
            progressBar.setMaxHeight(progressBarHeight);
        }
    }

    public String getUrl() {
        return url;
    }

    public void setShouldAdjustViewBounds(final boolean shouldAdjustBounds) {
        // Stores the flag for createImageView and applies it at once if the image view already
        // exists.
        this.shouldAdjustBounds = shouldAdjustBounds;
        if (imageView != null) {
            imageView.setAdjustViewBounds(shouldAdjustBounds);
        }
    }

    private LayoutSize getScaledImageDimensions() {
        final LayoutSize dimensions = new LayoutSize(0, 0);
        // Worked example: a 200x100 target and a 400x100 drawable give widthScale 0.5 and
        // heightScale 1.0. With both targets at 0 the scales are 0 and the size stays 0x0.
        if (drawable != null && width >= 0 && height >= 0) {
            final double widthScale = (double) width / (double) drawable.getIntrinsicWidth();
            final double heightScale = (double) height / (double) drawable.getIntrinsicHeight();
            if (forcedDimensions) {
                setForcedScaledImageDimensions(dimensions);
            } else if ((imageView.getScaleType()) == ImageView.ScaleType.CENTER || (imageView.getScaleType()) == ImageView.ScaleType.FIT_CENTER) {
                applyCenterScale(dimensions, widthScale, heightScale);
            } else {
                applyFitXyScale(dimensions, widthScale, heightScale);
            }
        }
        return dimensions;
    }

    private void setForcedScaledImageDimensions(final LayoutSize dimensions) {
        // Kept as the configured scale type, so the restore after sizing keeps the stretch.
        setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setAdjustViewBounds(true);
        dimensions.width = width;
        dimensions.height = height;
    }

    private void applyCenterScale(final LayoutSize dimensions, final double widthScale, final double heightScale) {
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        applyMaxScale(dimensions, widthScale, heightScale);
    }

    private void applyFitXyScale(final LayoutSize dimensions, final double widthScale, final double heightScale) {
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        applyMaxScale(dimensions, widthScale, heightScale);
    }

    private void applyMaxScale(final LayoutSize dimensions, final double widthScale, final double heightScale) {
        // The larger scale wins, so the result reaches both targets: 0.5 and 1.0 pick 1.0, giving
        // 400x100. A zero maximum leaves the dimensions at 0x0.
        final double maxScale = Math.max(widthScale, heightScale);
        if (maxScale != 0) {
            imageView.setAdjustViewBounds(true);
            dimensions.width = (int) (drawable.getIntrinsicWidth() * maxScale);
            dimensions.height = (int) (drawable.getIntrinsicHeight() * maxScale);
        }
    }

    private void setLayoutParamsFromDimensions(final LayoutSize dimensions) {
        setImageViewLayoutParams(dimensions);
        applyLayoutParams(this, dimensions);
    }

    private void setImageViewLayoutParams(final LayoutSize dimensions) {
        if (!dimensions.isEmpty()) {
            // The cast holds because createImageView added the image view with
            // RelativeLayout.LayoutParams; the max width and height cap the view to the same size.
            dimensions.applyTo((RelativeLayout.LayoutParams) imageView.getLayoutParams());
            imageView.setMaxWidth(dimensions.width);
            imageView.setMaxHeight(dimensions.height);
            imageView.setAdjustViewBounds(true);
        }
    }

    private void applyLayoutParams(final View view, final LayoutSize dimensions) {
        if (view != null) {
            // This view itself is resized too: if it has no layout params yet, a plain
            // ViewGroup.LayoutParams is created, and setLayoutParams then requests a new layout.
            if (!dimensions.isEmpty()) {
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                if (layoutParams == null) {
                    layoutParams = new ViewGroup.LayoutParams(dimensions.width, dimensions.height);
                }
                dimensions.applyTo(layoutParams);
                view.setLayoutParams(layoutParams);
            }
        }
    }
}
