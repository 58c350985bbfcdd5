/*
 * Stores a single crash timestamp as a long under a fixed key in a private SharedPreferences file
 * and reads it back, giving 0 when nothing has been saved.
 */
package com.telrodor.simplitecapp.util;

import android.content.Context;
import android.content.SharedPreferences;

public class CrashTimestampStore implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    private Context context = null;

    public CrashTimestampStore(Context c) { this.context = c; }

    private final String prefsName = "EXCEPTIONSHAREDPREFERENCES";
    private final String timestampKey = "LastCrashTimestamp";

    private SharedPreferences prefs = null;

    /**
     * The preferences file is opened on the first save only; commit writes synchronously before
     * returning.
     */
    public void saveLastCrashTimestamp(long lastTimestamp) {
        if (prefs == null)
            prefs = this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(timestampKey, lastTimestamp);
        editor.commit();
    }

    public long getLastCrashTimestamp() {
        prefs = this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        long lastTimestamp = 0;
        // A missing key yields 0, the same value as a stored 0.
        if (prefs.contains(timestampKey))
            lastTimestamp = prefs.getLong(timestampKey, 0);
        return lastTimestamp;
    }
}
