/*
 * Shared location request intervals; on battery the interval is double the power-connected one.
 */
package uk.co.lanbetro.gpstour.model;

public class Globals {
    public static final long LOCATION_INTERVAL_POWER_CONNECTED = 5000;
    public static final long LOCATION_INTERVAL_BATTERY = 10000;
    public static final long LOCATION_FASTEST_INTERVAL = 1000;
}
