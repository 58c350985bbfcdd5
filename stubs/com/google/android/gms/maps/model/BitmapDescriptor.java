// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Play services Maps): Play
// services are not available to this build or on the test host, and the map is only a renderer of
// the photo positions. Only the members the app calls.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
