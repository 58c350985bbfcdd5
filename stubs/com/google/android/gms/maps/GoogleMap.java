// Stand-in for com.google.android.gms.maps.GoogleMap (Google Play services Maps): Play services are
// not available to this build or on the test host, and the map is only a renderer of the photo
// positions. Only the members the app calls. Keeps the markers, lines and camera it is given;
// nothing is drawn.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<>();
    private final List<PolylineOptions> polylines = new ArrayList<>();
    private OnMarkerClickListener markerClickListener = null;
    private LatLng cameraTarget = null;
    private float cameraZoom = 2.0f;
    private int nextMarkerId = 0;

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void clear() {
        for (Marker marker : new ArrayList<>(markers)) {
            marker.remove();
        }
        polylines.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + (nextMarkerId++), options, markers);
        markers.add(marker);
        return marker;
    }

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        if (update.zoom >= 0) {
            cameraZoom = update.zoom;
        }
    }

    /**
     * There is no animation: the camera is where it ends at once.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }
}
