// Stand-in for GPX parser's Track (org.alternativevision.gpx.beans), which no registry serves:
// a trk, with the points of all its segments in document order.
package org.alternativevision.gpx.beans;

import java.util.ArrayList;

public class Track {
    private final ArrayList<Waypoint> trackPoints = new ArrayList<>();

    public ArrayList<Waypoint> getTrackPoints() { return trackPoints; }
}
