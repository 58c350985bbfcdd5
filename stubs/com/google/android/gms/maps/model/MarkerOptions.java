// Stand-in for com.google.android.gms.maps.model.MarkerOptions (Google Play services Maps): Play
// services are not available to this build or on the test host, and the map is only a renderer of
// the photo positions. Only the members the app calls.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    String title = null;
    BitmapDescriptor icon = null;
    LatLng position = null;

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }
}
