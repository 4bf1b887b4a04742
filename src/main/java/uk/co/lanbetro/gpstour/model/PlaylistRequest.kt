/*
 * Pairs a track path with a callback that executeCallback runs, and counts a plain String equal to
 * trackPath as equal.
 */
package uk.co.lanbetro.gpstour.model

data class PlaylistRequest(val trackPath: String, private val callback: () -> Void) {
    fun executeCallback() {
        callback()
    }

    override fun equals(other: Any?) =
        ((other is String) && trackPath == other) || super.equals(other)

}
