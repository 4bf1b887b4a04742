/*
 * Lazily creates one AnalyticsManager on the first getInstance call, synchronized so concurrent
 * first calls share a single instance owning one AppAnalytics.
 */
package uk.co.lanbetro.gpstour.analytics;

/**
 * Holds the app's one analytics instance.
 */
public class AnalyticsManager {
    private static AnalyticsManager sInstance;
    private final AppAnalytics mAnalytics = new AppAnalytics();

    public static synchronized AnalyticsManager getInstance() {
        if (sInstance == null) {
            sInstance = new AnalyticsManager();
        }
        return sInstance;
    }

    public AppAnalytics getAnalytics() {
        return mAnalytics;
    }
}
