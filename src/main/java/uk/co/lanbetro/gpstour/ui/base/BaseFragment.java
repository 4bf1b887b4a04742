/*
 * Inflates a subclass layout, translates its text, and runs subclass setup hooks once both the
 * view exists and the host activity's tours service is available. performDependentActions is the
 * single gate for these hooks, and it is called from view creation, resume, unhide and
 * serviceConnected. It runs oneTimeSetup, and sets the root background from the service, once per
 * fragment instance. It runs whenEverythingIsReady once per visible period, because pausing or
 * hiding clears that flag. The host must be a BaseActivity, and showSettingsMenu also casts it to
 * MainActivity. The fragment also builds a settings dialog that triggers an update or shares
 * diagnostics files.
 */
package uk.co.lanbetro.gpstour.ui.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.co.lanbetro.gpstour.localisation.Localiser;
import uk.co.lanbetro.gpstour.model.AppConfiguration;
import uk.co.lanbetro.gpstour.service.ToursServiceInterface;
import uk.co.lanbetro.gpstour.ui.MainActivity;

public abstract class BaseFragment extends Fragment {
    /**
     * Set the first time the gate passes and never cleared, so oneTimeSetup runs at most once for
     * each fragment instance.
     */
    private boolean mOneTimeSetupRun;
    /**
     * Cleared on pause and when hidden, so whenEverythingIsReady runs again on the next resume or
     * unhide once the service is present.
     */
    private boolean mWhenEverythingIsReadyRun;
    private View mRootView;
    private boolean mViewCreated;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View contentView = inflater.inflate(getContentLayout(), container, false);
        mRootView = contentView;
        setupContentLayout(contentView);
        mViewCreated = true;
        // The service may already be bound when the view is created, so the hooks are tried here
        // instead of waiting for a later connection or resume.
        performDependentActions(getService());
        return contentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Text is translated after the subclass has set up the layout; mRootView is the same view
        // passed in here.
        Localiser.INSTANCE.translateUi((ViewGroup) mRootView);
    }

    public abstract int getContentLayout();

    public abstract void setupContentLayout(View rootView);

    @Override
    public void onResume() {
        super.onResume();
        performDependentActions(getService());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            mWhenEverythingIsReadyRun = false;
        } else {
            performDependentActions(getService());
        }
    }

    @Override
    public void onPause() {
        // The flag is cleared before the superclass pause, so the ready hook re-runs on resume.
        mWhenEverythingIsReadyRun = false;
        super.onPause();
    }

    public boolean isServiceConnected() {
        return getService() != null;
    }

    public ToursServiceInterface getService() {
        // Returns null when detached. A host that is not a BaseActivity throws ClassCastException
        // here.
        if (getActivity() == null) return null;
        return ((BaseActivity) getActivity()).getService();
    }

    public void serviceDisconnected() {
    }

    /**
     * Nothing in this class calls this method. Any caller passing the newly bound service runs the
     * gate.
     */
    public void serviceConnected(ToursServiceInterface service) {
        performDependentActions(service);
    }

    /**
     * All three guards must pass. For example, if the service connects before onCreateView, the
     * call stops at mViewCreated; onCreateView then calls again with getService() and runs both
     * hooks in order.
     */
    private void performDependentActions(ToursServiceInterface service) {
        if (service == null) return;
        if (!mViewCreated) return;
        if (!isServiceConnected()) return;

        if (!mOneTimeSetupRun) {
            mOneTimeSetupRun = true;
            oneTimeSetup();
            if (mRootView != null) {
                // The background colour is applied just after oneTimeSetup, using the service from
                // the host activity rather than the parameter.
                mRootView.setBackgroundColor(getService().getBackgroundColor());
            }
        }

        if (!mWhenEverythingIsReadyRun) {
            mWhenEverythingIsReadyRun = true;
            whenEverythingIsReady(service);
        }
    }

    /**
     * For when the service is becoming available.
     */
    public abstract void oneTimeSetup();

    /**
     * Receives the service each time the fragment becomes ready again after a pause or hide.
     */
    public abstract void whenEverythingIsReady(ToursServiceInterface service);

    /**
     * A no-op hook that subclasses may override.
     */
    public void contentUpdated() {
    }

    protected void showSettingsMenu() {
        final Activity activity = getActivity();
        final ToursServiceInterface service = getService();
        // Returns without showing anything if the fragment is detached, the activity is finishing,
        // or there is no service or configuration.
        if (activity == null || activity.isFinishing() || service == null) return;
        final AppConfiguration appConfig = service.getAppConfiguration();
        if (appConfig == null) return;

        // Only show the debug settings if debug is enabled
        if (!appConfig.debug) {
            ((MainActivity) activity).doUpdate();
            return;
        }

        // The click handler maps the chosen label back to an action by comparing localised
        // strings, so the labels must differ. For example, with an apiKey the list is DoUpdate,
        // SendLogs, Cancel; index 2 matches no branch and only closes the dialog.
        final List<String> items = new ArrayList<>();

        if (appConfig.apiKey != null) {
            items.add(Localiser.INSTANCE.stringForIdentifier("App.DoUpdate"));
        }

        if (appConfig.debug) {
            items.add(Localiser.INSTANCE.stringForIdentifier("App.SendLogs"));
        }

        if (items.size() == 0) return;

        items.add(Localiser.INSTANCE.stringForIdentifier("App.Cancel"));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder
                .setItems(items.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int index) {
                        String item = items.get(index);

                        if (item.equals(Localiser.INSTANCE.stringForIdentifier("App.DoUpdate"))) {
                            ((MainActivity) activity).doUpdate();
                        } else if (item.equals(Localiser.INSTANCE.stringForIdentifier("App.SendLogs"))) {
                            sendDiagnostics();
                        }
                    }
                })
                .show();
    }

    /**
     * Each diagnostics file is wrapped in a FileProvider content URI whose authority is the
     * package name plus ".provider". All the URIs are sent together through ACTION_SEND_MULTIPLE.
     */
    private void sendDiagnostics() {
        Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        sendIntent.setType("text/plain");

        ArrayList<Uri> uris = new ArrayList<>();
        ToursServiceInterface service = getService();
        // The service is not null-checked here.
        for (File diagnosticsFile : service.getDiagnosticsFiles()) {
            Uri uri = FileProvider.getUriForFile(getContext(),
                    getContext().getApplicationContext().getPackageName() + ".provider",
                    diagnosticsFile);
            uris.add(uri);
        }

        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // Temporarily grant read permission to the Uris
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The chooser title reuses the localised SendLogs label.
        startActivity(Intent.createChooser(sendIntent, Localiser.INSTANCE.stringForIdentifier("App.SendLogs")));
    }

}
