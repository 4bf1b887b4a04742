// Stand-in for ScrollGalleryView's GallerySettings (com.veinhorn.scrollgalleryview.builder), which
// no registry serves: thumbnail size (dp) and whether pinch zoom is on. The FragmentManager is
// accepted but not needed, as pages here are plain views rather than fragments.
package com.veinhorn.scrollgalleryview.builder;

import androidx.fragment.app.FragmentManager;

public class GallerySettings {
    private final int thumbnailSize;
    private final boolean zoomEnabled;

    private GallerySettings(int thumbnailSize, boolean zoomEnabled) {
        this.thumbnailSize = thumbnailSize;
        this.zoomEnabled = zoomEnabled;
    }

    public static Builder from(FragmentManager fragmentManager) {
        return new Builder();
    }

    public int getThumbnailSize() { return thumbnailSize; }
    public boolean isZoomEnabled() { return zoomEnabled; }

    public static class Builder {
        private int thumbnailSize = 80;
        private boolean zoomEnabled;

        public Builder thumbnailSize(int dp) {
            thumbnailSize = dp;
            return this;
        }

        public Builder enableZoom(boolean enabled) {
            zoomEnabled = enabled;
            return this;
        }

        public GallerySettings build() {
            return new GallerySettings(thumbnailSize, zoomEnabled);
        }
    }
}
