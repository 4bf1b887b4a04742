// Stand-in for GPX parser's Waypoint (org.alternativevision.gpx.beans), which no registry serves:
// one point (wpt, trkpt or rtept) with position, name and description.
package org.alternativevision.gpx.beans;

public class Waypoint {
    private double latitude;
    private double longitude;
    private String name;
    private String description;

    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
}
