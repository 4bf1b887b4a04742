/*
 * Intercepts link taps in tour web content: when the last path segment of a URL ends in a listed
 * image extension, that file name goes to the listener and the page is not loaded.
 */
package uk.co.lanbetro.gpstour.ui.content

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class TourWebViewClient(private val listener: TourWebViewListener): WebViewClient() {

    /**
     * Hands links to image files to the listener; all other links get the default handling
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {

        val url = request?.url
        if (url != null) {
            val lastPathSegment = url.lastPathSegment
            if (lastPathSegment != null) {
                imageExtensions.forEach {
                    if (lastPathSegment.endsWith(it)) {
                        listener.showImage(lastPathSegment)
                        return true
                    }
                }
            }
        }
        return super.shouldOverrideUrlLoading(view, request)
    }

    companion object {
        /**
         * Matching is case-sensitive, so only these exact spellings count; ".Jpg" falls through to
         * default handling.
         */
        private val imageExtensions = listOf(".png", ".PNG", ".jpg", ".JPG", ".jpeg", ".JPEG")
    }
}
