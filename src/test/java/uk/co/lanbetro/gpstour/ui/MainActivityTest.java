package uk.co.lanbetro.gpstour.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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

    @Test
    public void opensWithTheConfiguredTabsAndTheToursListed() {
        Host.startService();
        MainActivity activity = Host.startMainActivity().get();

        assertNotNull(activity.getService());
        Menu menu = ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).getMenu();
        assertEquals(4, menu.size());
        assertEquals("Tours", menu.getItem(0).getTitle().toString());
        assertEquals("Info", menu.getItem(3).getTitle().toString());

        activity.setBottomBarNavigationItem(R.id.bottombar_tours);
        Host.idle(500);
        RecyclerView tours = activity.findViewById(R.id.toursRecyclerView);
        tours.measure(0, 0);
        tours.layout(0, 0, 480, 800);
        assertEquals(2, tours.getAdapter().getItemCount());
        assertEquals("City Walls Walk", ((TextView) tours.getChildAt(0).findViewById(R.id.itemText)).getText().toString());
    }
}
