// Stand-in for com.google.android.gms.maps.model.Marker (Google Play services Maps): Play services
// are not available to this build or on the test host, and the map is only a renderer of the photo
// positions. Only the members the app calls.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final String id;
    private final MarkerOptions options;
    private final List<Marker> owner;
    private boolean infoWindowShown = false;

    /**
     * Made by GoogleMap.addMarker; owner is the map's marker list, which remove() leaves.
     */
    public Marker(String id, MarkerOptions options, List<Marker> owner) {
        this.id = id;
        this.options = options;
        this.owner = owner;
    }

    public String getId() {
        return id;
    }

    public void remove() {
        owner.remove(this);
        infoWindowShown = false;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }
}
