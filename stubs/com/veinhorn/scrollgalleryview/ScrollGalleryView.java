// Stand-in for ScrollGalleryView (com.veinhorn.scrollgalleryview), which no registry serves:
// a swipeable pager showing one image at a time, above a strip of tappable thumbnails.
// Images are decoded directly (assets or files), scaled down to about screen / thumbnail size.
package com.veinhorn.scrollgalleryview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import com.veinhorn.scrollgalleryview.builder.GallerySettings;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ScrollGalleryView extends LinearLayout {
    private static final String ASSET_PREFIX = "file:///android_asset/";

    private final ViewPager pager;
    private final HorizontalScrollView thumbnailScroll;
    private final LinearLayout thumbnails;
    private final List<MediaInfo> media = new ArrayList<>();
    private GallerySettings settings = GallerySettings.from(null).build();
    private boolean thumbnailsLoaded;

    public ScrollGalleryView(Context context) {
        this(context, null);
    }

    public ScrollGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        pager = new ViewPager(context);
        pager.setId(View.generateViewId());
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        thumbnailScroll = new HorizontalScrollView(context);
        thumbnails = new LinearLayout(context);
        thumbnailScroll.addView(thumbnails);
        addView(thumbnailScroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public static Builder from(ScrollGalleryView view) {
        return new Builder(view);
    }

    /** Shows the item at position (without animation). */
    public ScrollGalleryView setCurrentItem(int position) {
        pager.setCurrentItem(position, false);
        return this;
    }

    /** Hides (or shows again) the thumbnail strip. */
    public ScrollGalleryView withHiddenThumbnails(boolean hidden) {
        thumbnailScroll.setVisibility(hidden ? GONE : VISIBLE);
        loadThumbnailsIfShown();
        return this;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        loadThumbnailsIfShown();
    }

    private void setUp(GallerySettings settings, List<MediaInfo> items) {
        this.settings = settings;
        media.clear();
        media.addAll(items);
        thumbnails.removeAllViews();
        thumbnailsLoaded = false;
        int size = Math.round(settings.getThumbnailSize() * getResources().getDisplayMetrics().density);
        for (int i = 0; i < media.size(); i++) {
            ImageView thumb = new ImageView(getContext());
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumb.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            int position = i;
            thumb.setOnClickListener(v -> pager.setCurrentItem(position));
            thumbnails.addView(thumb, new LinearLayout.LayoutParams(size, size));
        }
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return media.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(getContext());
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                image.setImageBitmap(decode(media.get(position).getUrl(), Math.max(metrics.widthPixels, metrics.heightPixels)));
                if (ScrollGalleryView.this.settings.isZoomEnabled()) enableZoom(image);
                container.addView(image, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        loadThumbnailsIfShown();
    }

    private void loadThumbnailsIfShown() {
        if (thumbnailsLoaded || thumbnailScroll.getVisibility() != VISIBLE || !isAttachedToWindow()) return;
        thumbnailsLoaded = true;
        for (int i = 0; i < thumbnails.getChildCount(); i++) {
            ImageView thumb = (ImageView) thumbnails.getChildAt(i);
            thumb.setImageBitmap(decode(media.get(i).getUrl(), thumb.getLayoutParams().width));
        }
    }

    private void enableZoom(ImageView image) {
        ScaleGestureDetector detector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector gesture) {
                float scale = Math.max(1f, Math.min(4f, image.getScaleX() * gesture.getScaleFactor()));
                image.setScaleX(scale);
                image.setScaleY(scale);
                return true;
            }
        });
        image.setOnTouchListener((v, event) -> detector.onTouchEvent(event));
    }

    /** Decodes the image at url, subsampled so that neither side is much above maxSize; null if unreadable. */
    private Bitmap decode(String url, int maxSize) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = open(url)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inSampleSize = 1;
            while (maxSize > 0 && (options.outWidth / (options.inSampleSize * 2) >= maxSize
                    || options.outHeight / (options.inSampleSize * 2) >= maxSize)) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            try (InputStream in = open(url)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException e) {
            return null;
        }
    }

    private InputStream open(String url) throws IOException {
        if (url.startsWith(ASSET_PREFIX)) return getContext().getAssets().open(url.substring(ASSET_PREFIX.length()));
        if (url.startsWith("file://")) return new FileInputStream(url.substring("file://".length()));
        return new FileInputStream(url);
    }

    public static class Builder {
        private final ScrollGalleryView view;
        private final List<MediaInfo> media = new ArrayList<>();
        private GallerySettings settings = GallerySettings.from(null).build();

        Builder(ScrollGalleryView view) {
            this.view = view;
        }

        public Builder settings(GallerySettings settings) {
            this.settings = settings;
            return this;
        }

        public Builder add(MediaInfo item) {
            media.add(item);
            return this;
        }

        public ScrollGalleryView build() {
            view.setUp(settings, media);
            return view;
        }
    }
}
