/*
 * Lists the tours from the tours service as a single-selection list, keeps a header text showing
 * the selected tour, and adjusts the settings button from the app configuration. The layout, view
 * binding, adapter setup, readiness and content-update methods are overrides of BaseFragment
 * hooks, and each reads tour data through getService(). Tapping a row selects that tour in the
 * service, moves the adapter highlight, refreshes the header, sends a local broadcast and logs
 * analytics, then switches MainActivity to the playlist tab. Tapping a row's utility area opens
 * the tour summary in ContentActivity.
 */
package uk.co.lanbetro.gpstour.ui.tours;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import uk.co.lanbetro.gpstour.R;
import uk.co.lanbetro.gpstour.analytics.AnalyticsManager;
import uk.co.lanbetro.gpstour.localisation.Localiser;
import uk.co.lanbetro.gpstour.model.AppConfiguration;
import uk.co.lanbetro.gpstour.model.Tour;
import uk.co.lanbetro.gpstour.service.ToursService;
import uk.co.lanbetro.gpstour.service.ToursServiceInterface;
import uk.co.lanbetro.gpstour.ui.MainActivity;
import uk.co.lanbetro.gpstour.ui.base.BaseFragment;
import uk.co.lanbetro.gpstour.ui.base.RecyclerTouchListener;
import uk.co.lanbetro.gpstour.ui.base.SingleSelectedItemAdapter;
import uk.co.lanbetro.gpstour.ui.content.ContentActivity;
import uk.co.lanbetro.gpstour.ui.content.ContentFragment;

public class ToursFragment extends BaseFragment {
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private SingleSelectedItemAdapter mAdapter;
    private TextView mSelectedTourView;
    private ImageButton mSettingsButton;

    /**
     * Row taps select the tour, and taps on the row's utility area open the tour's summary screen.
     */
    private SingleSelectedItemAdapter.ClickListener itemClickListener = new SingleSelectedItemAdapter.ClickListener() {
        @Override
        public void itemClicked(int position) {
            selectTour(position);
        }

        @Override
        public void utilityClicked(int position) {
            showTourInfo(position);
        }
    };

    private RecyclerTouchListener.ClickListener utilityClickListener = new RecyclerTouchListener.ClickListener() {
        @Override
        public void onClick(View view, int position) {
        }
    };

    // from BaseFragment
    @Override
    public int getContentLayout() {
        return R.layout.fragment_tours;
    }

    @Override
    public void setupContentLayout(View view) {
        mRecyclerView = view.findViewById(R.id.toursRecyclerView);
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mSelectedTourView = view.findViewById(R.id.selectedTour);
        mSettingsButton = view.findViewById(R.id.settingsButton);
        // The button starts out opening the settings menu; whenEverythingIsReady may later change
        // its icon or hide it.
        mSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettingsMenu();
            }
        });
    }

    @Override
    public void oneTimeSetup() {
        setupAdapter();
    }

    @Override
    public void whenEverythingIsReady(ToursServiceInterface toursService) {
        updateSelectedTourText();

        // With diagnostics on, the button keeps its layout appearance. Otherwise it gets the
        // content-update icon only when an API key is set and the configuration enables updates on
        // this screen. In every other case it is made INVISIBLE, so it still takes its space in
        // the layout.
        if (!toursService.isDiagnosticsEnabled()) {
            AppConfiguration appConfiguration = toursService.getAppConfiguration();
            if (appConfiguration.apiKey != null && appConfiguration.contentUpdateOnTours) {
                mSettingsButton.setImageResource(R.drawable.tours_update_content);
            } else {
                mSettingsButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void serviceConnected(@NonNull ToursServiceInterface toursService) {
        super.serviceConnected(toursService);

        updateSelectedTourText();
    }

    private void setupAdapter() {
        ToursServiceInterface toursService = getService();

        // Without a connected service no adapter is built, so mAdapter stays null and the list
        // shows nothing.
        if (toursService == null) {
            return;
        }

        // The service's selected index sets the row highlighted at first, and the drawable is
        // handed over for each row's utility cell.
        mAdapter = new SingleSelectedItemAdapter(getTourItems(toursService), R.drawable.show_tour_info_cell, toursService.getSelectedTourIndex(), itemClickListener);

        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * Builds one item per title, fetching each tour by the same index, so titles and tours must
     * share indexing. The second Item argument is always false. The third is true only for a tour
     * with a non-empty summary.
     */
    private List<SingleSelectedItemAdapter.Item> getTourItems(@NonNull ToursServiceInterface toursService) {
        String[] tourTitles = toursService.getTourTitles();

        List<SingleSelectedItemAdapter.Item> items = new ArrayList<>();
        for (int i = 0; i < tourTitles.length; i++) {
            Tour tour = toursService.getTour(i);
            items.add(new SingleSelectedItemAdapter.Item(tour.getName(), false, !tour.getSummary().isEmpty()));
        }

        return items;
    }

    private void selectTour(int position) {
        // Picking the already selected tour skips the update, broadcast and analytics, but it
        // still switches to the playlist tab.
        if (position != getService().getSelectedTourIndex()) {
            getService().selectTour(position);
            mAdapter.setSelectedItemPosition(position);
            updateSelectedTourText();
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(ToursService.TOUR_OR_TRACKS_CHANGED_INTENT));
            // The index is read back after selectTour, so the logged title is the newly selected
            // tour's.
            AnalyticsManager.getInstance().getAnalytics().tourSelected(getService().getTourTitles()[getService().getSelectedTourIndex()]);
        }

        // switch to playlist tab
        FragmentActivity parentActivity = getActivity();
        // The tab switch only happens when the host is MainActivity; any other host just keeps the
        // new selection.
        if (parentActivity != null && parentActivity instanceof MainActivity) {
            ((MainActivity) parentActivity).setBottomBarNavigationItem(R.id.bottombar_playlist);
        }
    }

    private void showTourInfo(int position) {
        ToursServiceInterface service = getService();
        Context context = getContext();

        if (service == null || context == null) {
            return;
        }

        //noinspection ConstantConditions
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        Tour showTour = service.getTour(position);

        Intent intent = new Intent(context, ContentActivity.class);
        // Passes the tour's summary and name to createBundle, with null and false for the last two
        // arguments.
        intent.putExtras(ContentFragment.Companion.createBundle(context, showTour.getSummary(), showTour.getName(), null, false));
        startActivity(intent);
    }

    private void updateSelectedTourText() {
        if (getService() != null && mSelectedTourView != null) {
            int selectedIndex = getService().getSelectedTourIndex();
            // A negative index such as -1 means nothing is selected, so placeholder text is shown
            // instead of indexing the titles array.
            if (selectedIndex < 0) {
                mSelectedTourView.setText("No Selected Tour");
                return;
            }

            String title = getService().getTourTitles()[selectedIndex];

            // The raw title is shown through the Localiser, not as stored.
            mSelectedTourView.setText(Localiser.INSTANCE.translate(title));
        }
    }

    @Override
    public void contentUpdated() {
        super.contentUpdated();
        ToursServiceInterface toursService = getService();
        if (toursService != null) {
            // Tours are reloaded before the titles are read, so the rebuilt items match the new
            // content. When exactly one tour remains it is selected automatically, which also
            // switches to the playlist tab.
            toursService.setupTours();
            String[] titles = toursService.getTourTitles();
            mAdapter.updateItems(getTourItems(toursService));
            if (titles.length == 1) {
                selectTour(0);
            }
        }
    }
}
