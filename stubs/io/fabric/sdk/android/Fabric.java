// Stand-in for io.fabric.sdk.android.Fabric (Fabric SDK): the Fabric and Crashlytics libraries are
// not available to this build or on the test host. Only the member the app calls; it keeps the
// kits it is given and reports nowhere.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static Fabric singleton = null;

    private final Kit[] kits;

    private Fabric(Kit[] kits) {
        this.kits = kits;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric(kits);
        }
        return singleton;
    }
}
