// Stand-in for Google Analytics' tracker: it keeps its tracking id and sends nothing.
package com.google.android.gms.analytics;

public class Tracker {
    private final String mTrackingId;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }
}
