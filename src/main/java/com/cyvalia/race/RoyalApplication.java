/*
 * Starts DataService once, when the application process is created. It also caches analytics
 * trackers by enum key, so every screen asking for the same name shares one Tracker.
 */
package com.cyvalia.race;

import android.app.Application;
import android.content.Intent;

import com.cyvalia.race.services.DataService;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * Starts the background refresh of the season data with the app, and hands out one analytics
 * tracker per name.
 */
public class RoyalApplication extends Application {
    static final String TRACKING_ID = "YOUR_TRACKING_ID";

    public enum TrackerName {
        APP_TRACKER
    }

    private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    @Override
    public void onCreate() {
        super.onCreate();
        startService(new Intent(this, DataService.class));
    }

    /**
     * Synchronized so that two callers cannot both see the key absent and build two trackers. The
     * first call for a name builds its tracker, and later calls return the cached one.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID));
        }
        return mTrackers.get(trackerId);
    }
}
