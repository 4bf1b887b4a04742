/*
 * Callback for reporting that the current track has finished playing.
 */
package uk.co.lanbetro.gpstour.model;

public interface PlaylistStatusListener {
    void trackFinished();
}
