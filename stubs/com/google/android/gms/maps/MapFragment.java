// Stand-in for com.google.android.gms.maps.MapFragment (Google Play services Maps): Play services
// are not available to this build or on the test host, and the map is only a renderer of the photo
// positions. Only the members the app calls. Like the real fragment on a device without Play
// services, it shows an empty view and never hands out a map, so getMapAsync's callback is not
// called.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {

    public MapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public void getMapAsync(OnMapReadyCallback callback) {
    }
}
