/*
 * Gson model for one piece of waypoint content and its media.
 */
package uk.co.lanbetro.gpstour.model

data class ContentItem(
    val id: String,
    val description: String?,
    val type: ContentType?,
    val html: String?,
    val media: List<ContentMediaItem>?,
    val style: String?
)
