/*
 * Launches the main screen through AppHost, taps the affiliate tile's root layout, and checks that
 * the app starts a VIEW intent whose data is the advertised website string.
 */
package com.galtalor.Tiles.AffiliateAdvertise;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.AppHost;
import com.telrodor.simplitecapp.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AffiliateAdvertiseTileViewTest {

    @Test
    public void aTapOpensTheAdvertisedWebsite() {
        MainActivity activity = AppHost.launch(4000).get();
        // Drops the activities started during launch, so the next started activity read below is
        // the one the tap caused.
        shadowOf(activity).clearNextStartedActivities();

        activity.findViewById(R.id.tileView_affiliateadvertise).findViewById(R.id.relLayout_root).performClick();
        AppHost.run(500);

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(activity.getString(R.string.product_website_http_advertise), view.getDataString());
    }
}
