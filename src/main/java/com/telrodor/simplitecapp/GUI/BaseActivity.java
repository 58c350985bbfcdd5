/*
 * Installs a process-wide crash handler each time an activity is constructed, and sends analytics
 * events through the app tracker. On an uncaught exception the handler resets settings and records
 * the crash time. It then either schedules a broadcast to ServiceBroadcastReceiver and exits, or
 * moves the task to the back and exits without a restart. Being an inner class, the handler uses
 * the fields of the activity that installed it.
 */
package com.telrodor.simplitecapp.GUI;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.telrodor.simplitecapp.ServiceBroadcastReceiver;
import com.telrodor.simplitecapp.util.AppSettings;
import com.telrodor.simplitecapp.util.CrashTimestampStore;

import telrodor.com.app.CleanStats;

public class BaseActivity extends AppCompatActivity {
    /**
     * Built in the constructor from this activity; when it is null, the crash handler exits
     * without a restart.
     */
    private CrashTimestampStore crashTimer = null;

    protected String tag = "";
    protected Activity activity = null;

    public BaseActivity() {
        // Each new activity replaces any earlier activity's handler, wrapping the handler that one wrapped.
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current instanceof CrashHandler) {
            current = ((CrashHandler) current).defaultHandler;
        }
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(current));
        activity = this;
        crashTimer = new CrashTimestampStore(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * A null category sends nothing. With autoetfSpecific true, the event goes out only when
     * settings exist and getAutoClean() is true; otherwise it always goes out.
     */
    public static void trackEvent(boolean autoetfSpecific, String category, String action, String label) {
        if (category != null) {
            if (autoetfSpecific) {
                CleanStats settings = AppSettings.getInstance().getSettings();

                if (settings != null && settings.getAutoClean()) {
                    sendEvent(category, action, label);
                }
            } else {
                sendEvent(category, action, label);
            }
        }
    }

    private static void sendEvent(String category, String action, String label) {
        if (category != null) {
            TelrodorApp.getTelrodorApp().getTracker(TelrodorApp.TrackerId.APP_TRACKER)
                    .send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                            .setCategory(category).setAction(action).setLabel(label).build());
        }
    }

    /**
     * Keeps the handler it replaced in defaultHandler, so the next activity's constructor can
     * unwrap it instead of chaining handlers.
     */
    private class CrashHandler implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler defaultHandler;

        public CrashHandler(Thread.UncaughtExceptionHandler defaultHandler) {
            this.defaultHandler = defaultHandler;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            // Settings are reset first, on every path, before the restart decision.
            AppSettings.getInstance().resetDefaults();

            if (crashTimer != null) {
                long lastCrash = crashTimer.getLastCrashTimestamp();
                long crashTime = System.currentTimeMillis();

                // Saved before the comparison, so the next crash is measured against this one. A
                // previous crash 10 minutes ago gives 600000 ms, not above 1800000, so there is no
                // restart; 40 minutes ago gives 2400000 and a restart follows. A stored 0 counts
                // as no earlier crash.
                crashTimer.saveLastCrashTimestamp(crashTime);

                // Restart only if the previous crash was not within the last 30 minutes
                if (lastCrash == 0 || (crashTime - lastCrash) > (30 * 60 * 1000)) {
                    scheduleRestart();
                    exitApp(false);
                } else {
                    exitApp(true);
                }
            } else {
                exitApp(true);
            }
        }

        /**
         * Sets a one-shot RTC_WAKEUP alarm 1000 ms from now that broadcasts to
         * ServiceBroadcastReceiver. The system holds the alarm, so it still fires after
         * System.exit ends the process.
         */
        private void scheduleRestart() {
            if (activity != null) {
                AlarmManager mgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(activity, ServiceBroadcastReceiver.class);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, intent, 0);
                mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, pendingIntent);
            }
        }

        /**
         * finish and moveTaskToBack act on the enclosing activity; System.exit(0) runs even when
         * activity is null.
         */
        private void exitApp(boolean background) {
            if (activity != null) {
                if (background) {
                    moveTaskToBack(true);
                }

                finish();
            }

            System.exit(0);
        }
    }
}
