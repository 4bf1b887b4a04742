// Stand-in for GPX parser's GPX (org.alternativevision.gpx.beans), which no registry serves:
// a parsed document's tracks and routes; each list is null when the document has none.
package org.alternativevision.gpx.beans;

import java.util.ArrayList;

public class GPX {
    ArrayList<Track> tracks;
    ArrayList<Route> routes;

    public ArrayList<Track> getTracks() { return tracks; }
    public ArrayList<Route> getRoutes() { return routes; }

    public void addTrack(Track track) {
        if (tracks == null) tracks = new ArrayList<>();
        tracks.add(track);
    }

    public void addRoute(Route route) {
        if (routes == null) routes = new ArrayList<>();
        routes.add(route);
    }
}
