/*
 * Handles an install-referrer broadcast by first passing it to the Google Analytics campaign
 * receiver and then reading the referrer extra itself. The extra is split into key=value pairs,
 * and the five utm values are appended to this instance's fields. A non-empty campaign is saved as
 * the name in AppSettings.
 */
package com.telrodor.simplitecapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.telrodor.simplitecapp.util.AppSettings;
import com.telrodor.simplitecapp.util.DatabaseHelper;

import java.util.LinkedHashMap;
import java.util.Map;

public class SimpliCampaignTrackingReceiver extends BroadcastReceiver {

    private final String[] utmKeys = {"utm_campaign", "utm_source", "utm_medium", "utm_term", "utm_content"};
    private DatabaseHelper settings = null;

    private String referrer = "";
    private String campaign = "";
    private String source = "";
    private String medium = "";
    private String term = "";
    private String content = "";

    public SimpliCampaignTrackingReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // pass the intent to GoogleAnalytics receiver
        new CampaignTrackingReceiver().onReceive(context, intent);

        // now process the parsed parameters
        processIntent(intent);
    }

    /**
     * Splits on & and then on =. Example: utm_source=x&utm_campaign=y gives {utm_source=x,
     * utm_campaign=y} in that order, utm_term= gives an empty value, and a repeated key keeps its
     * last value. A pair without = throws ArrayIndexOutOfBoundsException.
     */
    public static Map<String, String> parseReferrer(String referrer) {
        Map<String, String> params = new LinkedHashMap<>();
        String[] kvPairs = referrer.split("&");
        for (String kvPair : kvPairs) {
            // The -1 limit keeps a trailing empty string, so key= still yields two parts.
            String[] kvArray = kvPair.split("=", -1);
            params.put(kvArray[0], kvArray[1]);
        }
        return params;
    }

    private void processIntent(Intent intent) {
        try {
            // A missing extra gives null, which the next check treats like an empty referrer.
            referrer = intent.getStringExtra("referrer");
        } catch (Exception e) {
        }

        if (referrer == null || referrer.equals("")) {
            // no referrer given

        } else {

            Map<String, String> params = null;

            try {
                params = parseReferrer(referrer);
            } catch (Exception e) {
                // If parsing throws, params stays null and nothing is stored.
                e.printStackTrace();
            }

            if (params != null) {

                for (String key : utmKeys) {
                    String value = params.get(key);
                    if (value != null) {

                        if (key.contains("utm_campaign")) {
                            // The fields are appended to, not replaced, so a second broadcast to
                            // the same instance concatenates values.
                            campaign += value;
                        }
                        if (key.contains("utm_source")) {
                            source += value;
                        }
                        if (key.contains("utm_medium")) {
                            medium += value;
                        }
                        if (key.contains("utm_term")) {
                            term += value;
                        }
                        if (key.contains("utm_content")) {
                            content += value;
                        }
                    }
                }

                // Only the campaign value is persisted; the other fields stay in this instance.
                if (campaign != null && !campaign.isEmpty()) {
                    AppSettings.getInstance().setName(campaign);
                }
            }
        }
    }

}
