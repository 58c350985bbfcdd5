// Stand-in for com.google.android.gms.common.GoogleApiAvailability (Google Play services): Play
// services are not available to this build or on the test host, and the photo map they would
// serve is only a renderer. Only the members the app calls. Always reports Play services as
// missing, as on a device without them.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    // ConnectionResult.SERVICE_MISSING
    private static final int SERVICE_MISSING = 1;

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return SERVICE_MISSING;
    }
}
