/*
 * Hosts one fragment in R.id.content_main, created only when the tours service first connects, so
 * the fragment can use the service from the start. The activity's intent extras become the
 * fragment's arguments, and subclasses supply the fragment through createFragment.
 */
package uk.co.lanbetro.gpstour.ui.base;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import uk.co.lanbetro.gpstour.R;
import uk.co.lanbetro.gpstour.service.ToursServiceInterface;

public abstract class BaseFragmentActivity extends BaseActivity {
    private Fragment mFragment;
    /**
     * Prevents later serviceConnected calls, such as those after each resume rebind, from
     * replacing the fragment.
     */
    private boolean mIsInitialised;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
    }

    public Fragment getFragment() {
        return mFragment;
    }

    @Override
    public void serviceConnected(ToursServiceInterface service) {
        super.serviceConnected(service);
        if (!mIsInitialised) {
            mIsInitialised = true;
            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment = createFragment();
            Intent activityIntent = this.getIntent();
            // The extras may be null, in which case the fragment gets null arguments.
            Bundle args = activityIntent.getExtras();
            fragment.setArguments(args);
            mFragment = fragment;
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.replace(R.id.content_main, fragment);
            fragmentTransaction.commit();
        }
    }

    public abstract Fragment createFragment();
}
