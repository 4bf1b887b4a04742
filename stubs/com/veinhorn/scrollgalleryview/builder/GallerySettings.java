// Stand-in for ScrollGalleryView's GallerySettings (com.veinhorn.scrollgalleryview.builder), which
// no registry serves: the app's settings (thumbnail size, zoom) are accepted and not needed here.
package com.veinhorn.scrollgalleryview.builder;

import androidx.fragment.app.FragmentManager;

public class GallerySettings {

    public static Builder from(FragmentManager fragmentManager) {
        return new Builder();
    }

    public static class Builder {
        public Builder thumbnailSize(int dp) {
            return this;
        }

        public Builder enableZoom(boolean enabled) {
            return this;
        }

        public GallerySettings build() {
            return new GallerySettings();
        }
    }
}
