/*
 * Sends install-referrer broadcasts to the app and checks that only the utm_campaign value of a
 * well-formed referrer ends up as the settings message. sendReferrer idles the main looper after
 * each send, so the receiver has finished before the next assertion.
 */
package com.telrodor.simplitecapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.telrodor.simplitecapp.GUI.TelrodorApp;
import com.telrodor.simplitecapp.util.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = TelrodorApp.class)
public class SimpliCampaignTrackingReceiverTest {

    private static void sendReferrer(String referrer) {
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
        intent.putExtra("referrer", referrer);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storesTheCampaignOfAnInstallReferrer() {
        // The cached row is cleared directly, so a row left by another test cannot supply an old
        // message.
        AppSettings.getInstance().settings = null;

        // Of the three pairs, only the campaign value, "spring", is kept.
        sendReferrer("utm_source=store&utm_campaign=spring&utm_medium=banner");
        assertEquals("spring", AppSettings.getInstance().getSettings().getMessage());

        // A referrer with a malformed pair is dropped whole; one without a campaign stores nothing
        sendReferrer("utm_campaign=autumn&broken");
        sendReferrer("utm_source=store");
        // The message is still "spring", so neither of the two later referrers overwrote it, not
        // even with an empty value.
        assertEquals("spring", AppSettings.getInstance().getSettings().getMessage());
    }
}
