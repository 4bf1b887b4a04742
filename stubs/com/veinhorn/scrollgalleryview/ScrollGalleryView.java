// Stand-in for ScrollGalleryView (com.veinhorn.scrollgalleryview), which no registry serves:
// a swipeable pager showing one image at a time, read from file:///android_asset/... or file://... URLs.
// It has no thumbnail strip and no zoom (the app hides the one and turns off the other), and it is
// its own builder.
package com.veinhorn.scrollgalleryview;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import com.veinhorn.scrollgalleryview.builder.GallerySettings;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ScrollGalleryView extends ViewPager {
    private static final String ASSET_PREFIX = "file:///android_asset/";
    private final List<MediaInfo> media = new ArrayList<>();

    public ScrollGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static ScrollGalleryView from(ScrollGalleryView view) {
        return view;
    }

    public ScrollGalleryView settings(GallerySettings settings) {
        return this;
    }

    public ScrollGalleryView add(MediaInfo item) {
        media.add(item);
        return this;
    }

    public ScrollGalleryView withHiddenThumbnails(boolean hidden) {
        return this;
    }

    public ScrollGalleryView build() {
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return media.size();
            }

            @Override
            public boolean isViewFromObject(View page, Object object) {
                return page == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                String url = media.get(position).getUrl();
                ImageView image = new ImageView(getContext());
                try (InputStream in = url.startsWith(ASSET_PREFIX)
                        ? getContext().getAssets().open(url.substring(ASSET_PREFIX.length()))
                        : new FileInputStream(url.substring("file://".length()))) {
                    image.setImageBitmap(BitmapFactory.decodeStream(in));
                } catch (IOException e) {
                    // an unreadable image leaves its page empty
                }
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        return this;
    }
}
