/*
 * Gson model for one media reference, with an optional caption and alt text.
 */
package uk.co.lanbetro.gpstour.model

import com.google.gson.annotations.SerializedName

data class ContentMediaItem(
    @SerializedName("mediaId")
    val mediaId: String,
    val caption: String?,
    @SerializedName("altText")
    val altText: String?)
{
}
