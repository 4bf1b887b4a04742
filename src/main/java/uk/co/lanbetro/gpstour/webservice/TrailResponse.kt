/*
 * Holds one trail as decoded data; only active and tags may be null, and every other field is
 * required.
 */
package uk.co.lanbetro.gpstour.webservice

data class TrailResponse(
    val id: String,
    val name: String,
    val active: Boolean?,
    val tags: List<String>?,
    val summary: String,
    val information: String,
    val distance: String,
    val timeToComplete: String,
    val waypoints: String,
    val kmlFiles: List<String>,
    val created: String,
    val updated: String,
    val color: String)
