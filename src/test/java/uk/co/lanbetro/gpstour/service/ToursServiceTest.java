/*
 * Builds the service without binding and checks the bundled tours. Titles are sorted by their
 * order value, and the selected tour's map track is read from its GPX.
 */
package uk.co.lanbetro.gpstour.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ToursServiceTest {

    @Test
    public void listsTheBundledToursByOrderWithTheSelectedTourTrackFromItsGpx() {
        ToursService service = Robolectric.buildService(ToursService.class).create().get();

        // tour1 (River Path) has order 2, tour2 (City Walls Walk) order 1
        assertArrayEquals(new String[]{"City Walls Walk", "River Path"}, service.getTourTitles());

        // Index 1 after sorting is River Path.
        service.selectTour(1);
        assertArrayEquals(new String[]{"Ouse Bridge", "Clifford's Tower", "Millennium Bridge"}, service.getTrackTitles());
        List<LatLng> track = service.getCurrentTourMapTrack();
        // 7 points, with the first latitude and the last longitude checked to within 1e-6.
        assertEquals(7, track.size());
        assertEquals(53.958, track.get(0).latitude, 1e-6);
        assertEquals(-1.079, track.get(6).longitude, 1e-6);
    }
}
