/*
 * Holds one tour waypoint parsed by Gson and answers questions about its attached content items.
 * It builds an Android Location from its coordinates and picks the audio file name from the first
 * audio item. It also reports whether text, video or HTML content is present and finds the image
 * gallery. A null contentItems list counts as having no content.
 */
package uk.co.lanbetro.gpstour.model

import android.location.Location
import android.net.Uri
import com.google.gson.annotations.SerializedName

/**
 * A waypoint at a location, with the distance at which it is triggered and the content
 * attached to it.
 */
class AudioWaypoint (
    private val name: String,
    private val latitude: Double,
    private val longitude: Double,
    @SerializedName("triggerDistance")
    private val triggerDistance: Int,
    @SerializedName("contentItems")
    private val contentItems: List<ContentItem>?)
{
    companion object {
        // Content types that need the content fragment to be shown
        private val nonImageAudioTypes = listOf(ContentType.TEXT, ContentType.VIDEO, ContentType.HTML)
    }

    fun getName(): String { return name }
    fun getLatitude(): Double { return latitude }
    fun getLongitude(): Double { return longitude }
    fun getTriggerDistance(): Int { return triggerDistance }
    fun getContentItems(): List<ContentItem>? { return contentItems }

    /**
     * Only latitude and longitude are set on the Location, under the provider name "GPS".
     */
    fun getLocation() : Location {
        val location = Location("GPS")
        location.longitude = longitude
        location.latitude = latitude
        return location
    }

    /**
     * Uses only the first AUDIO item and its first media entry, so mediaId "media/tour/intro.mp3"
     * gives "intro.mp3".
     */
    fun audioFilename() : String? {
        val audioContent = contentItems?.firstOrNull {
            it.type == ContentType.AUDIO
        }

        // Returns null when there is no audio item or its media list is null.
        val mediaItems = audioContent?.media ?: return null
        if (mediaItems.isEmpty()) {
            return null
        }
        val mediaItem = mediaItems.first()
        return Uri.parse(mediaItem.mediaId).lastPathSegment
    }

    /**
     * True when at least one item is TEXT, VIDEO or HTML; a null list counts as zero.
     */
    fun shouldShowContentFragment() : Boolean {
        return (contentItems?.count {
            it.type in nonImageAudioTypes
        } ?: 0) > 0
    }

    fun hasImageGalleries() : Boolean {
        return (contentItems?.count {
            it.type == ContentType.IMAGE_GALLERY
        } ?: 0) > 0
    }

    /**
     * Returns null only when contentItems is null; a list with no gallery makes first throw
     * NoSuchElementException, so check hasImageGalleries first.
     */
    fun imageGallery() : ContentItem? {
        return contentItems?.first {
            it.type == ContentType.IMAGE_GALLERY
        }
    }
}
