/*
 * Launches MainActivity with a started service and checks the tab bar and screens. The tests check
 * the four configured tabs, that the app opens on info on first run, the tours list, and the
 * switch to the playlist when a tour is tapped. After a recreation, the restored fragments are
 * reused and only the new activity's receivers remain registered.
 */
package uk.co.lanbetro.gpstour.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

import uk.co.lanbetro.gpstour.Host;
import uk.co.lanbetro.gpstour.R;
import uk.co.lanbetro.gpstour.location.Demo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Lays the list out first, because rows exist only after layout.
     */
    static String rowText(RecyclerView list, int row) {
        return ((TextView) Host.laidOut(list).getChildAt(row).findViewById(R.id.itemText)).getText().toString();
    }

    @Test
    public void opensOnTheInfoTabWithTheConfiguredTabsAndTheToursListed() {
        Host.startService();
        MainActivity activity = Host.startMainActivity().get();

        assertNotNull(activity.getService());
        BottomNavigationView bar = activity.findViewById(R.id.bottom_navigation);
        Menu menu = bar.getMenu();
        // Tours, Playlist, Map and Info, in that order.
        assertEquals(4, menu.size());
        assertEquals("Tours", menu.getItem(0).getTitle().toString());
        assertEquals("Map", menu.getItem(2).getTitle().toString());
        // A first run opens on the info tab.
        assertEquals(R.id.bottombar_info, bar.getSelectedItemId());

        activity.setBottomBarNavigationItem(R.id.bottombar_tours);
        Host.idle(500);
        RecyclerView tours = activity.findViewById(R.id.toursRecyclerView);
        assertEquals(2, tours.getAdapter().getItemCount());
        assertEquals("City Walls Walk", rowText(tours, 0));
        assertEquals("River Path", rowText(tours, 1));
    }

    @Test
    public void choosingATourShowsItsTracksInThePlaylist() {
        Host.startService();
        MainActivity activity = Host.startMainActivity().get();
        activity.setBottomBarNavigationItem(R.id.bottombar_tours);
        Host.idle(500);

        RecyclerView tours = activity.findViewById(R.id.toursRecyclerView);
        // Called for its layout, so that row 1 exists to click.
        rowText(tours, 1);
        assertTrue(tours.getChildAt(1).performClick());
        Host.idle(1000);

        // Tapping a tour moves the app to the playlist tab.
        assertEquals(R.id.bottombar_playlist, ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).getSelectedItemId());
        assertEquals("River Path", ((TextView) activity.findViewById(R.id.txt_selected_playlist)).getText().toString());
        RecyclerView tracks = activity.findViewById(R.id.playlistRecyclerView);
        assertEquals(3, tracks.getAdapter().getItemCount());
        assertEquals("Ouse Bridge", rowText(tracks, 0));
    }

    @Test
    public void aRecreatedActivityKeepsItsTabsOnceWithOneShownAndLetsTheOldOneGo() {
        Host.startService();
        ActivityController<MainActivity> controller = Host.startMainActivity();
        controller.get().setBottomBarNavigationItem(R.id.bottombar_tours);
        Host.idle(500);

        controller.recreate();
        Host.idle(500);
        // the info and tours tabs that were open, and only the tours tab showing
        List<Fragment> fragments = controller.get().getSupportFragmentManager().getFragments();
        // The restored tabs are reused instead of being added again, so two fragments remain
        // rather than four.
        assertEquals(2, fragments.size());
        assertEquals(1, fragments.stream().filter(fragment -> !fragment.isHidden()).count());
        assertEquals(R.id.bottombar_tours, ((BottomNavigationView) controller.get().findViewById(R.id.bottom_navigation)).getSelectedItemId());
        // the demo walk reaches the service and the new activity, not the old one
        Map<String, List<?>> actions = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(controller.get()), "mActions");
        assertEquals(2, actions.get(Demo.INTENT_FILTER).size());
    }
}
