/*
 * Receives the file name of an image link tapped in tour web content.
 */
package uk.co.lanbetro.gpstour.ui.content

interface TourWebViewListener {
    fun showImage(mediaId: String)
}
