/*
 * Plays tour audio through one reused MediaPlayer and also acts as the playlist's control delegate
 * for scrubbing. startPlayback resets the player, sets either an absolute file path or an asset as
 * the source, and prepares it asynchronously. Playback starts in the prepared callback, which also
 * sets mReady, so seeks made before then are ignored. When a track ends, the completion callback
 * stops the player and notifies the playlist listener. mPaused is tracked apart from the
 * MediaPlayer so that a paused track can be told from a stopped one.
 */
package uk.co.lanbetro.gpstour.audio;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.lanbetro.gpstour.model.PlaylistManager;
import uk.co.lanbetro.gpstour.model.PlaylistStatusListener;
import uk.co.lanbetro.gpstour.service.ToursService;

public class AudioPlayer implements PlaylistManager.PlaylistControlDelegate {

    private final MediaPlayer mMediaPlayer;
    private final Context mContext;
    private final PlaylistStatusListener mListener;
    private String mCurrentTrackPath;
    /**
     * True from the prepared callback until the next stop; rewind, advance and scrubbing do
     * nothing while it is false.
     */
    private boolean mReady;
    private boolean mPaused;

    private static final Logger LOG = LoggerFactory.getLogger(AudioPlayer.class);
    /**
     * Skip distance for rewind and advance: 15000 ms, so each tap moves 15 seconds.
     */
    private static final int rewindAdvanceTime = 15000;     // ms

    public AudioPlayer(final Context context, final PlaylistStatusListener listener) {
        mContext = context.getApplicationContext();
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(
                new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(final MediaPlayer mp) {
                        mReady = true;
                        mMediaPlayer.start();
                    }
                }
        );
        mMediaPlayer.setOnCompletionListener(
                new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(final MediaPlayer player) {
                        // Stopping first resets the player and clears the current path, so the
                        // listener finds no track playing.
                        stop();
                        if (mListener != null) mListener.trackFinished();
                    }
                }
        );
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        mListener = listener;
    }

    public boolean startPlayback(final String path) {
        // MediaPlayer accepts a new data source only after a reset, which stop performs.
        stop();

        try {
            // A leading slash marks an absolute file path; any other path is opened from the app's
            // bundled assets.
            if (path.startsWith("/")) {
                // full path
                mMediaPlayer.setDataSource(path);
            } else {
                // assets
                try (AssetFileDescriptor afd = mContext.getAssets().openFd(path)) {
                    mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            }
        } catch (IOException e) {
            LOG.info("Failed to start playback of " + path);
            // On failure the player stays reset, mCurrentTrackPath stays null and no change
            // broadcast is sent.
            return false;
        }

        mMediaPlayer.prepareAsync();
        mCurrentTrackPath = path;
        mPaused = false;
        LOG.info("Started playback of " + path);


        // Tells local listeners that the track changed; this is sent before preparation has
        // finished.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(ToursService.TOUR_OR_TRACKS_CHANGED_INTENT));
        return true;
    }

    public void stop() {
        LOG.info("Stopped playback");
        mReady = false;
        mPaused = false;
        mMediaPlayer.reset();
        mCurrentTrackPath = null;
    }

    public void pause() {
        LOG.info("Playback paused");
        mPaused = true;
        mMediaPlayer.pause();
    }

    public void resume() {
        LOG.info("Playback resumed");
        mPaused = false;
        mMediaPlayer.start();
    }

    public boolean isPlaying() {
        return mMediaPlayer.isPlaying() && !mPaused;
    }

    public boolean isPaused() { return mPaused; }

    public void rewind() {
        if (mReady) {
            // Example: at 10000 ms a rewind gives -5000, which is clamped to 0, so the track
            // restarts from the beginning.
            int position = mMediaPlayer.getCurrentPosition() - rewindAdvanceTime;
            mMediaPlayer.seekTo(Math.max(position, 0));
            mMediaPlayer.start();
            mPaused = false;
        }
    }

    public void advance() {
        if (mReady) {
            int position = mMediaPlayer.getCurrentPosition() + rewindAdvanceTime;
            // Clamped to the duration, so a seek never goes past the end of the track.
            mMediaPlayer.seekTo(Math.min(position, mMediaPlayer.getDuration()));
            mMediaPlayer.start();
            mPaused = false;
        }
    }

    @Override
    public void updatePosition(float fraction, boolean resumeAfterScrub) {
        if (mReady) {
            // Without resume the player is left paused at the new position; with resume, playback
            // continues from there.
            if (!resumeAfterScrub) pause();
            // fraction scales the duration; for example, 0.25 of a 200000 ms track seeks to 50000
            // ms.
            int position = (int) ((float) mMediaPlayer.getDuration() * fraction);
            mMediaPlayer.seekTo(position);
            if (resumeAfterScrub) resume();
        }
    }

    public int getPlaybackProgress() {
        int progress;
        if (isPaused() || isPlaying()) {
            // Percentage played, truncated; for example, 30000 of 120000 ms gives 25. A stopped
            // player reports 0.
            progress = (int) (((float) mMediaPlayer.getCurrentPosition() / mMediaPlayer.getDuration()) * 100);
        } else {
            progress = 0;
        }

        return progress;
    }

    public int getTimeElapsed() {
        return mMediaPlayer.getCurrentPosition() / 1000;
    }

    public int getTimeRemaining() {
        return (mMediaPlayer.getDuration() - mMediaPlayer.getCurrentPosition()) / 1000;
    }

    public String getCurrentTrackPath() {
        return mCurrentTrackPath;
    }
}
