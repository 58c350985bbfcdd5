// Stand-in for com.google.android.gms.analytics.Logger (Google Play services Analytics): Play
// services are not available to this build or on the test host. Only the member the app calls.
package com.google.android.gms.analytics;

public class Logger {

    private int logLevel = 0;

    public void setLogLevel(int level) {
        logLevel = level;
    }
}
