// Stand-in for com.crashlytics.android.Crashlytics (Fabric Crashlytics): the Fabric and
// Crashlytics libraries are not available to this build or on the test host. Only the kit the app
// hands to Fabric.with; it reports no crashes.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
