/*
 * Writes a small KML file and checks the parser's output. A LineString's coordinate tuples become
 * trackpoints in order, even when they are split by newlines and spaces and one lacks an altitude.
 * A Point placemark becomes a waypoint carrying its name and description.
 */
package uk.co.lanbetro.gpstour.model;

import static org.junit.Assert.assertEquals;

import org.alternativevision.gpx.beans.Waypoint;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KmlParserTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    @Test
    public void readsTheTrackFromLineStringsAndWaypointsFromPoints() throws Exception {
        File kml = mFolder.newFile("route.kml");
        Files.writeString(kml.toPath(), "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
                + "<Placemark><name>Route</name><LineString><coordinates>\n  -1.0819,53.9623,0\n  -1.081,53.9628,0 -1.08,53.9631\n</coordinates></LineString></Placemark>"
                + "<Placemark><name>Minster</name><description>West door</description><Point><coordinates>-1.0819,53.9623,0</coordinates></Point></Placemark>"
                + "</Document></kml>");

        KmlParser parser = new KmlParser();
        parser.readFile(kml);

        List<Waypoint> track = parser.getTrackpoints();
        assertEquals(3, track.size());
        // KML writes longitude first, so "-1.0819,53.9623" gives latitude 53.9623 and longitude
        // -1.0819.
        assertEquals(53.9623, track.get(0).getLatitude(), 1e-9);
        assertEquals(-1.0819, track.get(0).getLongitude(), 1e-9);
        assertEquals(53.9631, track.get(2).getLatitude(), 1e-9);
        // The Route placemark adds only trackpoints, so there is a single waypoint.
        assertEquals(1, parser.getWaypoints().size());
        Waypoint waypoint = parser.getWaypoints().get(0);
        assertEquals("Minster", waypoint.getName());
        assertEquals("West door", waypoint.getDescription());
        assertEquals(53.9623, waypoint.getLatitude(), 1e-9);
        assertEquals(-1.0819, waypoint.getLongitude(), 1e-9);
    }
}
