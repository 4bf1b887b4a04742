/*
 * Keeps an ordered queue of audio requests whose head is the track being played, and drives a
 * PlaylistControlDelegate to start, stop and control playback. The adding methods decide whether
 * to start the head at once, and trackFinished and trackSkipped drop the head and start the next.
 * The last path started, together with the queue, decides whether a request is a duplicate, which
 * is refused unless forceAdd is set. setDelegate must be called before any method that reaches the
 * delegate.
 */
package uk.co.lanbetro.gpstour.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PlaylistManager implements PlaylistStatusListener {

    private PlaylistControlDelegate mDelegate;
    private List<PlaylistRequest> mQueue = new ArrayList<>();
    /**
     * Played track paths without duplicates, seeded from a copy of the constructor list and
     * cleared by clearQueue.
     */
    private List<String>mPlayedTracks;
    /**
     * Path most recently passed to startPlayback; stop and clearQueue leave it set, so until
     * forgetLastTrackPlayed runs, that path is refused without forceAdd.
     */
    private String mLastTrackPlayed;

    public PlaylistManager(List<String>playedTracks) {
        mPlayedTracks = new ArrayList<>(playedTracks);
    }

    public void setDelegate(PlaylistControlDelegate delegate) {
        mDelegate = delegate;
    }

    private boolean isTrackCurrentlyPlayingOrAlreadyQueued(String track) {
        if (mLastTrackPlayed!=null && track.equals(mLastTrackPlayed)) {
            return true;
        }
        if (isTrackInQueue(track)) {
            return true;
        }
        return false;
    }

    /**
     * Any single match blocks the whole list: for [a, b, c] with b queued, replaceQueueWith does
     * nothing.
     */
    private boolean isTrackCurrentlyPlayingOrAlreadyQueued(List<PlaylistRequest> tracks) {
        for (PlaylistRequest track : tracks) {
            if (isTrackCurrentlyPlayingOrAlreadyQueued(track.getTrackPath())) {
                return true;
            }
        }
        return false;
    }

    // Return true if a track is available to be playing.
    private boolean playNextTrackInQueue() {
        if (mQueue.size()>0) {
            PlaylistRequest track = mQueue.get(0);
            if (!mPlayedTracks.contains(track.getTrackPath())) {
                mPlayedTracks.add(track.getTrackPath());
            }
            mDelegate.startPlayback(track.getTrackPath());
            // The request's callback runs once playback has been asked to start, whatever
            // startPlayback returned.
            track.executeCallback();
            mLastTrackPlayed = track.getTrackPath();
            log("playNextTrackInQueue");
            return true;
        }
        return false;
    }

    public void forgetLastTrackPlayed() {
        mLastTrackPlayed = null;
    }

    public void clearQueue() {
        mDelegate.stop();
        mQueue.clear();
        mPlayedTracks.clear();
        log("clearQueue");
    }

    // Called when delegate has finished playing a track.
    @Override
    public void trackFinished() {
        if (mQueue.size() > 0) {
            // The head is the finished track, so it is removed before the new head starts; on an
            // empty queue nothing starts.
            mQueue.remove(0);
        }
        playNextTrackInQueue();
        log("trackFinished");
    }

    public int getQueueSize() {
        return mQueue.size();
    }

    public boolean trackSkipped() {
        if (mQueue.size()>0) {
            // Remove track from queue.
            mQueue.remove(0);
        }
        log("trackSkipped");
        return playNextTrackInQueue();
    }

    public void addAtEndOfQueue(PlaylistRequest track, boolean forceAdd) {
        if (!forceAdd && isTrackCurrentlyPlayingOrAlreadyQueued(track.getTrackPath())) {
            return;
        }
        mQueue.add(track);
        // Playback starts only when this request made the queue non-empty; otherwise it waits
        // behind the current head.
        if (mQueue.size()==1) {
            playNextTrackInQueue();
        }
    }

    public void replaceCurrentTrack(PlaylistRequest track, boolean forceAdd) {
        if (!forceAdd && isTrackCurrentlyPlayingOrAlreadyQueued(track.getTrackPath())) {
            return;
        }
        mQueue.clear();
        mDelegate.stop();
        mQueue.add(track);
        playNextTrackInQueue();
        log("replaceCurrentTrack");
    }

    public void addAtStartOfQueue(PlaylistRequest track, boolean forceAdd) {
        if (!forceAdd && isTrackCurrentlyPlayingOrAlreadyQueued(track.getTrackPath())) {
            return;
        }
        // The new request plays at once and the interrupted head moves to index 1, so when the new
        // one finishes, that track is passed to startPlayback again.
        mQueue.add(0, track);
        playNextTrackInQueue();
        log("addAtStartOfQueue");
    }

    public void replaceQueueWith(List<PlaylistRequest> tracks, boolean forceAdd) {
        if (!forceAdd && isTrackCurrentlyPlayingOrAlreadyQueued(tracks)) {
            return;
        }
        mDelegate.stop();
        mQueue.clear();
        mQueue.addAll(tracks);
        playNextTrackInQueue();
        log("replaceQueueWith");
    }

    public String getCurrentTrackFilename() {
        if (mQueue.size()>0) {
            return mQueue.get(0).getTrackPath();
        } else {
            return null;
        }
    }

    public void resume() {
        mDelegate.resume();
    }

    public void pause() {
        mDelegate.pause();
    }

    public void stop() {
        mQueue.clear();
        mDelegate.stop();
    }

    public void rewind() {
        mDelegate.rewind();
    }

    public void updatePosition(float position, boolean fromUser) {
        mDelegate.updatePosition(position, fromUser);
    }

    public void advance() {
        mDelegate.advance();
    }

    public void log(String label) {
        Log.d("PlaylistManager", String.format("[%s] Queue size %d, first item in queue %s", label, mQueue.size(), mQueue.size()>0 ? mQueue.get(0) : "<empty>"));
    }

    public List<String> getPlayedTracks() {
        // Returns the internal list itself, so changes made by the caller show up here.
        return mPlayedTracks;
    }

    public void setPlayedTracks(List<String> playedTracks) {
        mPlayedTracks = new ArrayList<>(playedTracks);
    }

    public boolean isTrackInQueue(String trackPath) {
        for (PlaylistRequest track : mQueue) {
            if (track.getTrackPath().equals(trackPath)) {
                return true;
            }
        }
        return false;
    }

    public interface PlaylistControlDelegate {
        boolean startPlayback(String track);
        void pause();
        void resume();
        void stop();
        void rewind();
        void advance();
        void updatePosition(float position, boolean seek);
    }
}
