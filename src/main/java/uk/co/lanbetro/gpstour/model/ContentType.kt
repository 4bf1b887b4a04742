/*
 * Maps JSON content type strings to enum values when Gson parses them.
 */
package uk.co.lanbetro.gpstour.model

import com.google.gson.annotations.SerializedName

enum class ContentType {
    @SerializedName("audio")
    AUDIO,
    @SerializedName("video")
    VIDEO,
    /**
     * The JSON value "text" maps to HTML, while "string" maps to TEXT.
     */
    @SerializedName("text")
    HTML,
    @SerializedName("string")
    TEXT,
    @SerializedName("image")
    IMAGE,
    @SerializedName("image-gallery")
    IMAGE_GALLERY
}
