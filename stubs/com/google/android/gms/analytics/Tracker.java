// Stand-in for com.google.android.gms.analytics.Tracker (Google Play services Analytics): Play
// services are not available to this build or on the test host. Only the members the app calls;
// hits are dropped.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    private boolean exceptionReporting = false;
    private boolean autoActivityTracking = false;

    public void enableExceptionReporting(boolean enable) {
        exceptionReporting = enable;
    }

    public void enableAutoActivityTracking(boolean enable) {
        autoActivityTracking = enable;
    }

    public void send(Map<String, String> params) {
    }
}
