/*
 * Holds a URL together with its text, either of which may be null.
 */
package uk.co.lanbetro.gpstour.model

data class UrlTextResponse(val url: String?, val text: String?)
