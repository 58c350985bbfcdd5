// Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Play services Maps): Play
// services are not available to this build or on the test host, and the map is only a renderer of
// the photo positions. Only the members the app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /**
     * A negative zoom keeps the camera's current zoom.
     */
    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(latLng, -1.0f);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
