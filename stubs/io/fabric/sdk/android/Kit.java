// Stand-in for io.fabric.sdk.android.Kit (Fabric SDK): the Fabric and Crashlytics libraries are not
// available to this build or on the test host. Only the type that Fabric.with takes.
package io.fabric.sdk.android;

public abstract class Kit {
}
