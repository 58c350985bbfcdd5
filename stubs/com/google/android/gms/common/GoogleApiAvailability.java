// Stand-in for com.google.android.gms.common.GoogleApiAvailability (Google Play services): Play
// services are not available to this build or on the test host, and the photo map they would
// serve is only a renderer. Only the members the app calls. Always reports Play services as
// available, since the Maps stand-ins hand out a map.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    // ConnectionResult.SUCCESS
    private static final int SUCCESS = 0;

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return SUCCESS;
    }
}
