// Stand-in for com.google.android.gms.iid.InstanceID (Google Play services instance ids): Play
// services are not available to this build or on the test host. Gives a random id that stays the
// same for the life of the process, as the real one does per app install.
package com.google.android.gms.iid;

import android.content.Context;

import java.util.UUID;

public class InstanceID {

    private static InstanceID instance = null;

    private final String id = UUID.randomUUID().toString();

    public static synchronized InstanceID getInstance(Context context) {
        if (instance == null) {
            instance = new InstanceID();
        }
        return instance;
    }

    public String getId() {
        return id;
    }
}
