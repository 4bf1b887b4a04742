/*
 * Hosts a MapFragment as the whole content of a BaseFragmentActivity screen.
 */
package uk.co.lanbetro.gpstour.ui.map;

import androidx.fragment.app.Fragment;

import uk.co.lanbetro.gpstour.ui.base.BaseFragmentActivity;

public class MapActivity extends BaseFragmentActivity {

    @Override
    public Fragment createFragment() {
        return new MapFragment();
    }

}
