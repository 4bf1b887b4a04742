package uk.co.lanbetro.gpstour.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.lanbetro.gpstour.Host;
import uk.co.lanbetro.gpstour.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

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
        assertEquals(4, menu.size());
        assertEquals("Tours", menu.getItem(0).getTitle().toString());
        assertEquals("Map", menu.getItem(2).getTitle().toString());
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
        rowText(tours, 1);
        assertTrue(tours.getChildAt(1).performClick());
        Host.idle(1000);

        assertEquals(R.id.bottombar_playlist, ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).getSelectedItemId());
        assertEquals("River Path", ((TextView) activity.findViewById(R.id.txt_selected_playlist)).getText().toString());
        RecyclerView tracks = activity.findViewById(R.id.playlistRecyclerView);
        assertEquals(3, tracks.getAdapter().getItemCount());
        assertEquals("Ouse Bridge", rowText(tracks, 0));
    }
}
