// Stand-in for ScrollGalleryView's MediaInfo (com.veinhorn.scrollgalleryview), which no registry
// serves: one gallery item, an image URL (file:///android_asset/... or file://...).
package com.veinhorn.scrollgalleryview;

public class MediaInfo {
    private final String url;

    public MediaInfo(String url) {
        this.url = url;
    }

    public String getUrl() { return url; }
}
