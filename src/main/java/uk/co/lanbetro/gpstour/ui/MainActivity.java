/*
 * Builds a bottom tab bar when the tours service first connects. It picks its tabs from the
 * service's flags and moves between them by hiding and showing fragments in one container.
 * Creation sets the language from the system, reads the configuration from assets, applies the
 * theme and registers a local receiver for update broadcasts. An update runs from askToUpdate's
 * dialog, to doUpdate, to service.updateContent, and then the blocking progress stays up until the
 * receiver gets a success or failure message. A non-null mProgress marks an update in progress.
 */
package uk.co.lanbetro.gpstour.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.LinkedHashMap;
import java.util.Map;

import uk.co.lanbetro.gpstour.R;
import uk.co.lanbetro.gpstour.analytics.AnalyticsManager;
import uk.co.lanbetro.gpstour.localisation.Localiser;
import uk.co.lanbetro.gpstour.location.LocationHelper;
import uk.co.lanbetro.gpstour.model.AppConfiguration;
import uk.co.lanbetro.gpstour.model.UserPreferences;
import uk.co.lanbetro.gpstour.service.ToursService;
import uk.co.lanbetro.gpstour.service.ToursServiceInterface;
import uk.co.lanbetro.gpstour.ui.base.BaseActivity;
import uk.co.lanbetro.gpstour.ui.base.BaseFragment;
import uk.co.lanbetro.gpstour.ui.content.ContentFragment;
import uk.co.lanbetro.gpstour.ui.map.MapFragment;
import uk.co.lanbetro.gpstour.ui.playlist.PlaylistFragment;
import uk.co.lanbetro.gpstour.ui.theme.Theme;
import uk.co.lanbetro.gpstour.ui.tours.ToursFragment;
import uk.co.lanbetro.gpstour.webservice.Updater;

/**
 * The launcher: a tab bar over the tours, playlist, map and info screens.
 */
public class MainActivity extends BaseActivity implements LocationHelper.LocationHelperDelegate {
    private BottomNavigationView mBottomBar;
    /**
     * Insertion order sets both the menu order and the default opening tab, which is the first
     * key.
     */
    private final Map<Integer, BaseFragment> mFragments = new LinkedHashMap<>();
    /**
     * showTab compares against this field so that re-selecting the visible tab does nothing.
     */
    private BaseFragment mSelectedFragment;
    private AppConfiguration mAppConfiguration;
    private LocationHelper mLocationHelper;
    /**
     * Non-null only between doUpdate and the success or failure broadcast.
     */
    private BlockingProgress mProgress;

    private final BroadcastReceiver mUpdatesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra(Updater.updatesMessage);
            if (Updater.updatesMessageAvailable.equals(message)) {
                ToursServiceInterface service = getService();
                // An "available" message prompts only when no update is already running and the
                // service confirms that updates exist.
                if (mProgress == null && service != null && service.isUpdatesDetected()) {
                    askToUpdate();
                }
                return;
            }
            // Success and failure messages matter only while this activity's own progress is
            // showing.
            if (mProgress == null) {
                return;
            }
            mProgress.dismiss();
            mProgress = null;
            if (Updater.updatesMessageSuccess.equals(message)) {
                // The tours are read again even where no tours tab is there to do it
                ToursServiceInterface service = getService();
                if (service != null) {
                    service.setupTours();
                }
                // Every tab gets the notice, including tabs whose fragment was never added.
                for (BaseFragment fragment : mFragments.values()) {
                    fragment.contentUpdated();
                }
            } else if (Updater.updatesMessageFailed.equals(message)) {
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(Localiser.INSTANCE.stringForIdentifier("App.UpdateFailed"))
                        .setPositiveButton(Localiser.INSTANCE.stringForIdentifier("App.OK"), null)
                        .show();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any string is looked up here or in setupTabs, so that menu titles and
        // dialogs use this language.
        Localiser.INSTANCE.setupCurrentLanguageFromSystem(this);
        mAppConfiguration = AppConfiguration.readFromAssets(this);
        Theme.INSTANCE.readConfig(mAppConfiguration);
        AnalyticsManager.getInstance().getAnalytics().initialise(this);

        setContentView(R.layout.activity_main);
        mBottomBar = findViewById(R.id.bottom_navigation);
        Theme.INSTANCE.themeBottomBar(mBottomBar);
        // A selection from the user or from setSelectedItemId goes to showTab. Returning true
        // marks the item as selected.
        mBottomBar.setOnItemSelectedListener(item -> {
            showTab(item.getItemId());
            return true;
        });

        mLocationHelper = new LocationHelper(this, this, false);
        // Registered here and removed in onDestroy, so update messages still arrive while the
        // activity is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(mUpdatesReceiver, new IntentFilter(Updater.updatesBroadcastAction));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mLocationHelper.connect();
    }

    @Override
    protected void onPause() {
        // Disconnected on pause to match the connect in onResume.
        mLocationHelper.disconnect();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdatesReceiver);
        super.onDestroy();
    }

    @Override
    public void serviceConnected(ToursServiceInterface service) {
        super.serviceConnected(service);
        // Tabs are built only on the first connection, so a reconnect does not add the menu items
        // twice.
        if (mFragments.isEmpty()) {
            setupTabs(service);
        }
        for (BaseFragment fragment : mFragments.values()) {
            // Only the added, visible fragment gets the service now.
            if (fragment.isAdded() && !fragment.isHidden()) {
                fragment.serviceConnected(service);
            }
        }
        // askToUpdate clears the language-changed flag, so one language change prompts only once.
        if (service.isUpdatesDetected() || Localiser.INSTANCE.getLanguageChanged()) {
            askToUpdate();
        }
    }

    private void setupTabs(ToursServiceInterface service) {
        // The tours tab needs the show flag on and the hide flag off.
        if (service.isShouldShowToursTab() && !service.isShouldHideToursTab()) {
            mFragments.put(R.id.bottombar_tours, new ToursFragment());
        }
        mFragments.put(R.id.bottombar_playlist, new PlaylistFragment());
        // The map and info tabs are left out on tablets.
        if (service.isShouldShowMapButton() && !isTablet()) {
            mFragments.put(R.id.bottombar_map, new MapFragment());
        }
        if (service.isShouldShowInfoTab() && !isTablet()) {
            mFragments.put(R.id.bottombar_info, createInfoFragment());
        }

        // Titles exist for all four ids, but only tabs present in mFragments get menu items. With
        // all four, the order is Tours, Playlist, Map, Info. Without tours, Playlist comes first.
        Map<Integer, String> titles = new LinkedHashMap<>();
        titles.put(R.id.bottombar_tours, "App.Tours");
        titles.put(R.id.bottombar_playlist, "App.Playlist");
        titles.put(R.id.bottombar_map, "App.Map");
        titles.put(R.id.bottombar_info, "App.Info");
        for (Map.Entry<Integer, BaseFragment> tab : mFragments.entrySet()) {
            mBottomBar.getMenu().add(Menu.NONE, tab.getKey(), Menu.NONE, Localiser.INSTANCE.stringForIdentifier(titles.get(tab.getKey())));
            // A recreated activity gets back the tabs its fragment manager restored
            BaseFragment restored = (BaseFragment) getSupportFragmentManager().findFragmentByTag(tab.getKey().toString());
            if (restored != null) {
                tab.setValue(restored);
                if (!restored.isHidden()) {
                    mSelectedFragment = restored;
                }
            }
        }

        UserPreferences prefs = new UserPreferences(this);
        // Playlist is always put in the map, so there is always a first key.
        int openingTab = mFragments.keySet().iterator().next();
        // The info tab wins on first run or with alwaysOpenOnHelp, but only if that tab exists.
        // Otherwise the launch extra can ask for the playlist.
        if ((!prefs.getIsAppAlreadyRun() || mAppConfiguration.alwaysOpenOnHelp) && mFragments.containsKey(R.id.bottombar_info)) {
            openingTab = R.id.bottombar_info;
        } else if (getIntent().getBooleanExtra(ToursService.EXTRA_SHOW_PLAYLIST, false)) {
            openingTab = R.id.bottombar_playlist;
        }
        // Set after the check above, so only the very first launch counts as a first run.
        prefs.setAppAlreadyRun(true);
        // This goes through the listener to showTab. After a recreation the restored tab equals
        // mSelectedFragment, so nothing is added again.
        setBottomBarNavigationItem(openingTab);
    }

    private BaseFragment createInfoFragment() {
        Bundle args = null;
        // Falls back to a plain page titled with the localised "App.Info" when no page is
        // configured or createBundle gives null.
        if (mAppConfiguration.infoTabPage != null) {
            args = ContentFragment.Companion.createBundle(this, mAppConfiguration.infoTabPage);
        }
        if (args == null) {
            args = ContentFragment.Companion.createBundle(this, null, Localiser.INSTANCE.stringForIdentifier("App.Info"), null, false);
        }
        args.putBoolean(ContentFragment.ARG_SHOW_FAKE_TITLE_BAR, true);
        ContentFragment fragment = new ContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setBottomBarNavigationItem(int itemId) {
        mBottomBar.setSelectedItemId(itemId);
    }

    private void showTab(int itemId) {
        BaseFragment fragment = mFragments.get(itemId);
        // The fragment is null for ids with no tab.
        if (fragment == null || fragment == mSelectedFragment) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (mSelectedFragment != null) {
            transaction.hide(mSelectedFragment);
        }
        if (fragment.isAdded()) {
            transaction.show(fragment);
        } else {
            // The tag lets setupTabs find this fragment again after the activity is recreated.
            transaction.add(R.id.container, fragment, Integer.toString(itemId));
        }
        transaction.commit();
        mSelectedFragment = fragment;
        // Counted every time the map tab is switched to, not only the first time.
        if (itemId == R.id.bottombar_map) {
            AnalyticsManager.getInstance().getAnalytics().mapViewed();
        }
    }

    private void askToUpdate() {
        Localiser.INSTANCE.setLanguageChanged(false);
        new AlertDialog.Builder(this)
                .setTitle(Localiser.INSTANCE.stringForIdentifier("App.UpdateAvailableTitle"))
                .setMessage(Localiser.INSTANCE.stringForIdentifier("App.UpdateAvailableBody"))
                .setNegativeButton(Localiser.INSTANCE.stringForIdentifier("App.No"), null)
                .setPositiveButton(Localiser.INSTANCE.stringForIdentifier("App.DoUpdate"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doUpdate();
                    }
                })
                .show();
    }

    public void doUpdate() {
        ToursServiceInterface service = getService();
        // Returns without showing progress when there is no service, an update is already running,
        // or the service declines to start.
        if (service == null || mProgress != null || !service.updateContent()) {
            return;
        }
        mProgress = new BlockingProgress(this, Localiser.INSTANCE.stringForIdentifier("App.Updating"));
        mProgress.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ToursServiceInterface service = getService();
        // Location updates start only when the helper reports the permission granted and the
        // service is bound.
        if (mLocationHelper.handleOnRequestPermissionsResult(requestCode, permissions, grantResults) == LocationHelper.LocationHelperPermissionResult.PERMISSION_GRANTED && service != null) {
            service.startLocationUpdates();
            service.setAskedUserForLocationAccess();
        }
    }

    @Override
    public void onLocationHelperConnected() {
    }

    @Override
    public boolean locationUpdated(Location location) {
        return false;
    }
}
