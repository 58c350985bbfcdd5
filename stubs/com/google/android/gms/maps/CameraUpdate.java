// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Play services Maps): Play services
// are not available to this build or on the test host, and the map is only a renderer of the photo
// positions. Only the members the app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
