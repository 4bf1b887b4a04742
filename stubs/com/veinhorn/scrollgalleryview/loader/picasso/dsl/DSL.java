// Stand-in for ScrollGalleryView's Picasso DSL (com.veinhorn.scrollgalleryview.loader.picasso.dsl),
// which no registry serves: makes a gallery item from an image URL.
package com.veinhorn.scrollgalleryview.loader.picasso.dsl;

import com.veinhorn.scrollgalleryview.MediaInfo;

public final class DSL {
    private DSL() {
    }

    public static MediaInfo image(String url) {
        return new MediaInfo(url);
    }
}
