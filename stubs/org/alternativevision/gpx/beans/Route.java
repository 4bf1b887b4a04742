// Stand-in for GPX parser's Route (org.alternativevision.gpx.beans), which no registry serves:
// an rte with its points in document order.
package org.alternativevision.gpx.beans;

import java.util.ArrayList;

public class Route {
    private final ArrayList<Waypoint> routePoints = new ArrayList<>();

    public ArrayList<Waypoint> getRoutePoints() { return routePoints; }
}
