/*
 * Shows the selected tour's tracks as a selectable list above a playback bar, and turns taps on
 * the bar, the list and the toolbar into calls on the tours service. setupContentLayout wires and
 * themes the views, oneTimeSetup builds the list adapter, and whenEverythingIsReady fills the
 * views from the service, registers two local broadcast receivers and starts a half-second polling
 * loop. The receivers and the loop feed the same refresh methods, which read all playback and tour
 * state from the service each time instead of caching it here. onPause stops the loop and
 * unregisters both receivers, so updates stay off until whenEverythingIsReady runs again. The flag
 * mSeekBarBeingModified is shared between the seek bar listener and the refresh code so that a
 * drag in progress is not overwritten by polled progress.
 */
package uk.co.lanbetro.gpstour.ui.playlist;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.lanbetro.gpstour.R;
import uk.co.lanbetro.gpstour.analytics.AnalyticsManager;
import uk.co.lanbetro.gpstour.localisation.Localiser;
import uk.co.lanbetro.gpstour.model.AppConfiguration;
import uk.co.lanbetro.gpstour.model.AudioWaypoint;
import uk.co.lanbetro.gpstour.model.ContentItem;
import uk.co.lanbetro.gpstour.model.Tour;
import uk.co.lanbetro.gpstour.service.ToursService;
import uk.co.lanbetro.gpstour.service.ToursServiceInterface;
import uk.co.lanbetro.gpstour.ui.base.BaseActivity;
import uk.co.lanbetro.gpstour.ui.base.BaseFragment;
import uk.co.lanbetro.gpstour.ui.base.SingleSelectedItemAdapter;
import uk.co.lanbetro.gpstour.ui.content.ContentActivity;
import uk.co.lanbetro.gpstour.ui.content.ContentFragment;
import uk.co.lanbetro.gpstour.ui.gallery.GalleryActivity;
import uk.co.lanbetro.gpstour.ui.gallery.GalleryFragment;
import uk.co.lanbetro.gpstour.ui.map.MapActivity;
import uk.co.lanbetro.gpstour.ui.theme.Theme;
import uk.co.lanbetro.gpstour.webservice.ResourceManager;

public class PlaylistFragment extends BaseFragment {

    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private View mEmptyView;
    /**
     * Null until setupAdapter runs with a connected service; updateTrackTitles skips it while it
     * is still null.
     */
    private SingleSelectedItemAdapter mAdapter;
    private ImageButton mRewindButton;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    private ImageButton mForwardButton;
    private ImageButton mShowMapButton;
    private ImageButton mShowTourInfoButton;
    private ImageButton mShowAppHelpButton;
    private TextView mSelectedPlaylistLabel;
    private SwitchCompat mGpsSwitch;
    private TextView mTimeElapsed;
    private TextView mTimeRemaining;
    private SeekBar mSeekBar;
    /**
     * True from the start of a touch drag on the seek bar until its release, and set only while a
     * track is selected; while it is true, updateDisplay leaves the bar's progress alone and keeps
     * the times visible. updateControls also clears it when the state turns to NO_SELECTED_TRACK.
     */
    private boolean mSeekBarBeingModified;

    /**
     * Created on the first startUpdateTimer call and reused afterwards; the no-argument Handler
     * posts to the looper of the thread that creates it.
     */
    private Handler mTimerHandler;

    @Override
    public int getContentLayout() {
        return R.layout.fragment_playlist;
    }

    /**
     * Finds each view, attaches its listener and applies the theme colours; it only wires views,
     * and their contents come later from the service in whenEverythingIsReady.
     */
    @Override
    public void setupContentLayout(View contentView) {
        Theme theme = Theme.INSTANCE;

        mRecyclerView = contentView.findViewById(R.id.playlistRecyclerView);
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mEmptyView = contentView.findViewById(R.id.playlistEmpty);
        mSelectedPlaylistLabel = contentView.findViewById(R.id.txt_selected_playlist);
        mGpsSwitch = contentView.findViewById(R.id.gpsSwitch);
        // CompoundButton calls this listener only when the checked value actually changes, so when
        // updateControls syncs the switch from the service it at most sends the same state
        // straight back.
        mGpsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ToursServiceInterface tsi = getService();
                if (tsi == null) {
                    return;
                }
                tsi.setGpsTriggerState(isChecked);
            }
        });
        mTimeElapsed = contentView.findViewById(R.id.progressElapsed);
        mTimeRemaining = contentView.findViewById(R.id.progressRemaining);
        mSeekBar = contentView.findViewById(R.id.playbackProgressBar);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    // This is probably from the tsi update
                    return;
                }
                ToursServiceInterface tsi = getService();
                if (tsi == null) {
                    return;
                }
                if (tsi.getPlaybackState() == ToursService.PlaybackState.NO_SELECTED_TRACK) {
                    return;
                }
                // Turns the bar's progress into a fraction by dividing by 100, e.g. progress 37
                // becomes 0.37 before it goes to the service; during a drag the call passes false,
                // and onStopTrackingTouch makes the same call with true once on release.
                float seekPos = progress / 100f;
                tsi.updatePlaybackPosition(seekPos, false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                ToursServiceInterface tsi = getService();
                if (tsi == null) {
                    return;
                }
                if (tsi.getPlaybackState() == ToursService.PlaybackState.NO_SELECTED_TRACK) {
                    return;
                }
                // The flag is set only when a track is selected, so touching an idle bar does not
                // stop updateDisplay from moving it.
                mSeekBarBeingModified = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                ToursServiceInterface tsi = getService();
                if (tsi != null && tsi.getPlaybackState() != ToursService.PlaybackState.NO_SELECTED_TRACK) {
                    float seekPos = seekBar.getProgress() / 100f;
                    tsi.updatePlaybackPosition(seekPos, true);
                }
                // Cleared even when the service is gone or has no track, so the next updateDisplay
                // moves the bar again.
                mSeekBarBeingModified = false;
            }
        });
        AppConfiguration config = theme.getConfig();
        if (config != null) {
            // Let's do our best to obey the theme config, but not die
            // if a failure somewhere has left part of it missing.
            String color = config.themeProgressPlayedColor;
            if (color != null) {
                mSeekBar.setProgressTintList(theme.generateColorStateList(color, null));
            }
        }

        mRewindButton = contentView.findViewById(R.id.playbackRewindButton);
        // The four transport buttons call straight into the service, and each one is themed from
        // its own pair of normal and touched colours in the config.
        mRewindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getService().playbackRewind();
            }
        });
        theme.themeButton(mRewindButton, theme.getConfig().themeRewindNormalColor, theme.getConfig().themeRewindTouchedColor);

        mPlayButton = contentView.findViewById(R.id.playbackPlayButton);
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getService().playbackResume();
            }
        });
        theme.themeButton(mPlayButton, theme.getConfig().themePlayNormalColor, theme.getConfig().themePlayTouchedColor);

        mPauseButton = contentView.findViewById(R.id.playbackPauseButton);
        mPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getService().playbackPause();
            }
        });
        theme.themeButton(mPauseButton, theme.getConfig().themePauseNormalColor, theme.getConfig().themePauseTouchedColor);

        mForwardButton = contentView.findViewById(R.id.playbackForwardButton);
        mForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getService().playbackAdvance();
            }
        });
        theme.themeButton(mForwardButton, theme.getConfig().themeForwardNormalColor, theme.getConfig().themeForwardTouchedColor);

        ImageButton resetButton = contentView.findViewById(R.id.resetTourButton);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetTour();
            }
        });
        mShowMapButton = contentView.findViewById(R.id.showMap);

        mShowTourInfoButton = contentView.findViewById(R.id.showTourInfo);
        // Hidden until a selected tour turns out to have a summary
        mShowTourInfoButton.setVisibility(View.GONE);
        mShowTourInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTourInfo();
            }
        });

        // The map and help buttons get click handlers only on tablets and are hidden on phones; on
        // tablets whenEverythingIsReady may still hide them, depending on service flags.
        if (((BaseActivity) getActivity()).isTablet()) {
            mShowMapButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMap();
                }
            });
        } else {
            mShowMapButton.setVisibility(View.GONE);
        }

        mShowAppHelpButton = contentView.findViewById(R.id.appHelpButton);
        if (((BaseActivity) getActivity()).isTablet()) {
            mShowAppHelpButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showInfo();
                }
            });
        } else {
            mShowAppHelpButton.setVisibility(View.GONE);
        }

        View divider = contentView.findViewById(R.id.divider);
        String dividerColor = theme.getConfig().themeDividerColor;
        if (dividerColor == null) {
            // Fall back to grey when the theme has no divider colour.
            dividerColor = "aaaaaa";
        }
        theme.applyBackgroundColor(divider, dividerColor);

        // The fake toolbar is themed with the GPS label as its text and all four toolbar buttons,
        // including any that are already hidden.
        theme.themeFakeToolbar((LinearLayout) contentView.findViewById(R.id.fake_toolbar),
                Arrays.asList(
                        (TextView) contentView.findViewById(R.id.txt_gps)
                ),
                Arrays.asList(
                        resetButton,
                        mShowMapButton,
                        mShowTourInfoButton,
                        mShowAppHelpButton
                )
        );
        theme.themeSwitch(mGpsSwitch);
        // The reset and tour info buttons take a single colour, with null passed in place of a
        // touched colour.
        theme.themeButton(resetButton, theme.getConfig().themeTourResetButtonColor, null);
        theme.themeButton(mShowTourInfoButton, theme.getConfig().themeTourInfoButtonColor, null);
    }

    /**
     * If no service is connected yet, setupAdapter returns without creating an adapter.
     */
    @Override
    public void oneTimeSetup() {
        setupAdapter();
    }

    /**
     * Service flags here can only hide the map and help buttons, never show them again. The views
     * are filled from the service before the receivers are registered and the timer started, and
     * onPause undoes both of the latter.
     */
    @Override
    public void whenEverythingIsReady(ToursServiceInterface tsi) {
        if (!tsi.isShouldShowMapButton()) {
            mShowMapButton.setVisibility(View.GONE);
        }
        if (!tsi.isShouldShowInfoTab()) {
            mShowAppHelpButton.setVisibility(View.GONE);
        }

        updateSelectedPlaylistLabel(tsi);
        updateTrackTitles(tsi);
        updateControls(tsi);

        // UPDATE_INTENT refreshes the transport controls and progress display, while
        // TOUR_OR_TRACKS_CHANGED_INTENT rebuilds the track list.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mTrackUpdateReceiver, new IntentFilter(ToursService.UPDATE_INTENT));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mToursUpdateReceiver, new IntentFilter(ToursService.TOUR_OR_TRACKS_CHANGED_INTENT));
        startUpdateTimer();
    }

    /**
     * Opens the selected tour's summary in ContentActivity. It does nothing if the fragment is
     * detached, the activity is finishing, no tour is selected (index -1), or the summary is
     * empty.
     */
    private void showTourInfo() {
        ToursServiceInterface tsi = getService();
        Context context = getContext();
        Activity activity = getActivity();
        if (tsi == null || context == null || activity == null || activity.isFinishing()) {
            return;
        }

        int tourIndex = tsi.getSelectedTourIndex();
        if (tourIndex == -1) {
            return;
        }

        String title;
        List<ContentItem> contentItems;
        Tour tour = tsi.getTour(tsi.getSelectedTourIndex());
        contentItems = tour.getSummary();
        title = tour.getName();
        if (contentItems.size() == 0) {
            // The selected tour has no info to show.
            return;
        }

        // The title is the tour's name, and the bundle passes false as its last flag, where
        // showTranscript passes true.
        Bundle args = ContentFragment.Companion.createBundle(context, contentItems, title, null, false);
        Intent intent = new Intent(context, ContentActivity.class);
        intent.putExtras(args);
        startActivity(intent);
    }

    /**
     * Asks for confirmation before resetting; the No button just closes the dialog, and only the
     * positive button calls the service. Any changes reach the screen on the next timer tick at
     * the latest, because each tick rereads the service.
     */
    private void resetTour() {
        final Context context = getContext();
        new AlertDialog.Builder(context)
                .setTitle(Localiser.INSTANCE.stringForIdentifier("App.ResetTour"))
                .setMessage(Localiser.INSTANCE.stringForIdentifier("App.ResetTourConfirmBody"))
                .setNegativeButton(Localiser.INSTANCE.stringForIdentifier("App.No"), null)
                .setPositiveButton(Localiser.INSTANCE.stringForIdentifier("App.ResetTourConfirm"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ToursServiceInterface tsi = getService();
                        tsi.resetTour();
                    }
                })
                .show();
    }

    /**
     * A tour index of -1 means no tour is selected, so the label shows the localised generic
     * playlist title and the info button is hidden. Otherwise the index picks the tour's title
     * from getTourTitles, which is then translated, and the info button is shown only when that
     * tour has a non-empty summary.
     */
    private void updateSelectedPlaylistLabel(ToursServiceInterface tsi) {
        int tourId = tsi.getSelectedTourIndex();
        if (tourId == -1) {
            mSelectedPlaylistLabel.setText(Localiser.INSTANCE.stringForIdentifier("App.Playlist"));
            mShowTourInfoButton.setVisibility(View.GONE);
        } else {
            final String[] titles = tsi.getTourTitles();
            mSelectedPlaylistLabel.setText(Localiser.INSTANCE.translate(titles[tourId]));
            if (tsi.getTour(tsi.getSelectedTourIndex()).getSummary().size() > 0) {
                mShowTourInfoButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Rebuilds the list items from the service and swaps the empty view and the list, e.g. with
     * zero items the empty view is shown and the list is hidden. The null checks let this run
     * before the views or adapter exist.
     */
    private void updateTrackTitles(ToursServiceInterface tsi) {
        List<SingleSelectedItemAdapter.Item> items = getTrackItems(tsi);
        if (mAdapter != null) {
            mAdapter.updateItems(items);
        }
        if (mEmptyView != null) {
            mEmptyView.setVisibility((items.isEmpty()) ? View.VISIBLE : View.GONE);
        }
        if (mRecyclerView != null) {
            mRecyclerView.setVisibility((items.isEmpty()) ? View.GONE : View.VISIBLE);
        }
    }

    private List<SingleSelectedItemAdapter.Item> getTrackItems(ToursServiceInterface tsi) {
        // An item is flagged as having content when its track has a
        // content page or an image gallery to show.
        int tourSize = tsi.getTrackTitles().length;
        List<String> gpsPlayedTrackTitles = tsi.getGpsPlayedTrackTitles();
        List<SingleSelectedItemAdapter.Item> tracks = new ArrayList<>();
        for (int i = 0; i < tourSize; ++i) {
            AudioWaypoint atp = tsi.getTrack(i);
            if (atp == null) {
                continue;
            }
            boolean hasContent = (atp.shouldShowContentFragment() || atp.hasImageGalleries());
            // A track is marked as GPS-played by matching its name against the service's played
            // titles list, so two tracks sharing a name are both marked once either one has
            // played.
            tracks.add(new SingleSelectedItemAdapter.Item(atp.getName(), gpsPlayedTrackTitles.contains(atp.getName()), hasContent));
        }
        return tracks;
    }

    /**
     * With no tour selected (index -1), this shows an explanatory OK dialog instead of opening the
     * map.
     */
    private void showMap() {
        if (getService().getSelectedTourIndex() == -1) {
            new AlertDialog.Builder(getContext())
                    .setMessage(Localiser.INSTANCE.stringForIdentifier("App.MapNeedsTour"))
                    .setPositiveButton(Localiser.INSTANCE.stringForIdentifier("App.OK"), null)
                    .show();
            return;
        }
        startActivity(new Intent(getContext(), MapActivity.class));
    }

    /**
     * Opens ContentActivity with no extras, unlike showTourInfo and showTranscript, which pass a
     * content bundle.
     */
    private void showInfo() {
        startActivity(new Intent(getContext(), ContentActivity.class));
    }

    private void setupAdapter() {
        ToursServiceInterface tsi = getService();
        if (tsi == null) {
            return;
        }
        // The initial highlighted row is the service's current track index, and itemClickListener
        // receives both row taps and utility icon taps.
        mAdapter = new SingleSelectedItemAdapter(getTrackItems(tsi), R.drawable.track_transcript, getService().getCurrentTrackIndex(), itemClickListener);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * Logs a transcript view under the translated track name, then opens the track's content items
     * in ContentActivity, titled with its name and passing true as the last bundle flag. It
     * returns early if the fragment is detached, the activity is finishing or no service is
     * connected.
     */
    private void showTranscript(final AudioWaypoint track) {
        Context context = getContext();
        if (context == null || getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        if (getService() == null) {
            return;
        }
        AnalyticsManager.getInstance().getAnalytics().transcriptView(Localiser.INSTANCE.translate(track.getName()));
        Bundle b = ContentFragment.Companion.createBundle(context, track.getContentItems(), track.getName(), null, true);
        Intent i = new Intent(context, ContentActivity.class);
        i.putExtras(b);
        startActivity(i);
    }

    /**
     * Opens the gallery returned by imageGallery() at its first image (position 0), and does
     * nothing when that gallery is null or the fragment cannot start an activity.
     */
    private void showGallery(final AudioWaypoint track) {
        Context context = getContext();
        if (context == null || getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        ContentItem gallery = track.imageGallery();
        if (gallery == null) {
            return;
        }
        AnalyticsManager.getInstance().getAnalytics().galleryView(Localiser.INSTANCE.translate(track.getName()));
        Bundle b = GalleryFragment.Companion.createBundle(gallery, 0);
        Intent i = new Intent(context, GalleryActivity.class);
        i.putExtras(b);
        startActivity(i);
    }

    /**
     * @param index the index of the track in the current tour
     */
    private void selectTrack(int index) {
        // Only tracks whose audio file is available are handed to the service; otherwise a dialog
        // explains that the audio is not downloaded, and nothing happens if the fragment is
        // already detached.
        if (isTrackAvailable(index)) {
            getService().selectTrackAtIndex(index);
        } else {
            // The track's audio isn't available locally; tell the user if we still can.
            Context context = getContext();
            if (context != null) {
                new AlertDialog.Builder(context)
                        .setTitle(Localiser.INSTANCE.stringForIdentifier("App.AudioNotDownloadedTitle"))
                        .setMessage(Localiser.INSTANCE.stringForIdentifier("App.AudioNotDownloadedBody"))
                        .setNeutralButton(Localiser.INSTANCE.stringForIdentifier("App.OK"), null)
                        .show();
            }
        }
    }

    /**
     * Returns false when there is no service, no context, or no audio filename for the track;
     * otherwise ResourceManager decides whether that filename is present as media, e.g. a track
     * with filename null is reported unavailable without a lookup.
     */
    private boolean isTrackAvailable(int index) {
        ToursServiceInterface tsi = getService();
        Context context = getContext();
        if (tsi == null || context == null) {
            return false;
        }
        AudioWaypoint atp = tsi.getTrack(index);
        String audioFileName = atp.audioFilename();
        if (audioFileName != null) {
            ResourceManager rm = new ResourceManager(context);
            return rm.isMediaIdAvailable(context, audioFileName);
        }
        return false;
    }

    @Override
    public void onPause() {
        // The timer is stopped first so that no queued tick refreshes views between unregistering
        // the receivers and leaving the screen.
        stopUpdateTimer();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mTrackUpdateReceiver);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mToursUpdateReceiver);
        super.onPause();
    }

    /**
     * After the base class handles the connection, the track list is rebuilt so it reflects the
     * newly connected service.
     */
    @Override
    public void serviceConnected(ToursServiceInterface tsi) {
        super.serviceConnected(tsi);
        updateTrackTitles(tsi);
    }

    /**
     * Handles playback updates broadcast by the service, refreshing the buttons, seek bar and
     * times but not the track list.
     */
    private BroadcastReceiver mTrackUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ToursServiceInterface tsi = getService();
            if (tsi == null) {
                return;
            }
            updateControls(tsi);
            updateDisplay(tsi);
        }
    };

    /**
     * Handles tour or track list changes by rebuilding the list items only.
     */
    private BroadcastReceiver mToursUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ToursServiceInterface tsi = getService();
            if (tsi == null) {
                return;
            }
            updateTrackTitles(tsi);
        }
    };

    /**
     * Row taps select the track at that position, and utility taps open its extra content.
     */
    private SingleSelectedItemAdapter.ClickListener itemClickListener = new SingleSelectedItemAdapter.ClickListener() {

        @Override
        public void itemClicked(int position) {
            selectTrack(position);
        }

        @Override
        public void utilityClicked(int position) {
            ToursServiceInterface tsi = getService();
            if (tsi == null) {
                return;
            }
            AudioWaypoint track = tsi.getTrack(position);
            // When a track has both a content page and galleries, the transcript wins; this
            // matches the hasContent test in getTrackItems, which flags a row when either one
            // exists.
            if (track.shouldShowContentFragment()) {
                showTranscript(track);
            } else if (track.hasImageGalleries()) {
                showGallery(track);
            }

        }
    };

    /**
     * Syncs the GPS switch and the highlighted row, then sets the play/pause pair and seek bar
     * from the playback state. For example, NO_SELECTED_TRACK dims all four transport buttons to
     * 0.2 opacity and disables the bar, while PLAYING and PAUSED leave them at 1. Clearing the
     * drag flag in that case means an interrupted drag cannot keep blocking progress updates
     * later.
     */
    private void updateControls(ToursServiceInterface tsi) {
        mGpsSwitch.setChecked(tsi.isGpsTriggerStateOn());
        mAdapter.setSelectedItemPosition(tsi.getCurrentTrackIndex());

        float reducedOpacity = 1f;
        switch (tsi.getPlaybackState()) {
            case NO_SELECTED_TRACK:
                reducedOpacity = 0.2f;
                mPlayButton.setVisibility(View.VISIBLE);
                mPauseButton.setVisibility(View.GONE);
                mSeekBar.setEnabled(false);
                mSeekBarBeingModified = false;
                break;
            case PLAYING:
                mPlayButton.setVisibility(View.GONE);
                mPauseButton.setVisibility(View.VISIBLE);
                // The bar is enabled only if it is currently disabled, so repeated ticks do not
                // keep resetting it.
                if (!mSeekBar.isEnabled()) {
                    mSeekBar.setEnabled(true);
                }
                break;
            case PAUSED:
                mPlayButton.setVisibility(View.VISIBLE);
                mPauseButton.setVisibility(View.GONE);
                if (!mSeekBar.isEnabled()) {
                    mSeekBar.setEnabled(true);
                }
                break;
        }

        // Opacity is applied to both play and pause even though one is hidden, so the right value
        // is already in place when they swap visibility.
        for (View button : new View[]{mRewindButton, mPauseButton, mPlayButton, mForwardButton}) {
            button.setAlpha(reducedOpacity);
        }

    }

    // Redisplays the seek bar along with the elapsed and remaining times.
    // The seek bar is only updated if the user isn't fiddling with it.
    //
    // If no track is selected, the times are hidden.
    private void updateDisplay(ToursServiceInterface tsi) {
        if (!mSeekBarBeingModified) {
            mSeekBar.setProgress(tsi.getPlaybackProgress());
        }
        // Times are shown whenever a track is selected or a drag is under way, and hidden
        // otherwise with INVISIBLE, which keeps their space in the layout.
        if (tsi.getPlaybackState() != ToursService.PlaybackState.NO_SELECTED_TRACK || mSeekBarBeingModified) {
            mTimeElapsed.setVisibility(View.VISIBLE);
            mTimeRemaining.setVisibility(View.VISIBLE);
            mTimeElapsed.setText(tsi.getPlaybackTimeElapsed());
            mTimeRemaining.setText(tsi.getPlaybackTimeRemaining());

        } else {
            mTimeElapsed.setVisibility(View.INVISIBLE);
            mTimeRemaining.setVisibility(View.INVISIBLE);
        }
        // The highlighted row is synced on every display update as well, so it follows track
        // changes between updateControls calls.
        mAdapter.setSelectedItemPosition(tsi.getCurrentTrackIndex());

    }

    /**
     * Schedules one tick 500 ms ahead; the runnable schedules the next one itself, giving about
     * two refreshes a second, and stopUpdateTimer removes every pending post of it.
     */
    private void startUpdateTimer() {
        if (mTimerHandler == null) {
            mTimerHandler = new Handler();
        }
        mTimerHandler.postDelayed(mTimerRunnable, 500);
    }

    private void stopUpdateTimer() {
        if (mTimerHandler != null && mTimerRunnable != null) {
            mTimerHandler.removeCallbacks(mTimerRunnable);
        }
    }

    /**
     * Each tick refreshes the label, controls and display from the service, and reschedules itself
     * even when no service is connected, so the loop keeps going until onPause stops it.
     */
    private Runnable mTimerRunnable = new Runnable() {
        @Override
        public void run() {
            ToursServiceInterface tsi = getService();
            if (tsi != null) {
                updateSelectedPlaylistLabel(tsi);
                updateControls(tsi);
                updateDisplay(tsi);
            }
            startUpdateTimer();
        }
    };
}
