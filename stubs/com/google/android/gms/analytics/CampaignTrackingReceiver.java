// Stand-in for com.google.android.gms.analytics.CampaignTrackingReceiver (Google Play services
// Analytics): Play services are not available to this build or on the test host. The real
// receiver forwards the install referrer to Analytics; here it does nothing.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
