// Stand-in for com.google.android.gms.analytics.GoogleAnalytics (Google Play services Analytics):
// Play services are not available to this build or on the test host. Only the members the app
// calls; it keeps the opt-out flag and hands out trackers that send nowhere.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance = null;

    private final Logger logger = new Logger();
    private boolean appOptOut = false;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }

    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
    }

    public boolean getAppOptOut() {
        return appOptOut;
    }
}
