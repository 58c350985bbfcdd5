// Stand-in for com.google.android.gms.maps.model.LatLng (Google Play services Maps): Play services
// are not available to this build or on the test host, and the map is only a renderer of the photo
// positions. Only the members the app calls.
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
