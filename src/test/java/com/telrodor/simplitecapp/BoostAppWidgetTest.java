/*
 * Checks the boost widget end to end under Robolectric. A shadow ActivityManager records kill
 * requests instead of carrying them out. reportProcesses fakes two installed background apps plus
 * the app's own process, and binds a real CPUUsageService. The test waits until that service has
 * counted processes and then taps the widget. The tap must kill both background packages, spare
 * the app itself, and toast a count of 2.
 */
package com.telrodor.simplitecapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowSettings;

import com.nero.tuneitup.R;

import telrodor.com.simplibooster.CPU.CPUUsageService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WidgetHost.ProviderUpdates.class, BoostAppWidgetTest.RecordingActivityManager.class})
public class BoostAppWidgetTest {

    /**
     * Records every package the app asks the system to kill, and hands out a copy of the process
     * list as the system does (the app clears the lists it gets).
     */
    @Implements(ActivityManager.class)
    public static class RecordingActivityManager extends ShadowActivityManager {
        /**
         * Static, so the test can read it without reaching the shadow instance that Robolectric
         * creates for the manager.
         */
        static final List<String> killed = new ArrayList<>();

        @Implementation
        protected List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() {
            List<ActivityManager.RunningAppProcessInfo> list = super.getRunningAppProcesses();
            // A null list from the shadow is passed on as null. Otherwise the caller gets its own
            // list, so clearing it leaves the shadow's process list intact for later calls.
            return list == null ? null : new ArrayList<>(list);
        }

        @Implementation
        protected void killBackgroundProcesses(String packageName) {
            // The request is only recorded and super is not called, so a kill never changes the
            // process list.
            killed.add(packageName);
        }
    }

    static final String[] BACKGROUND = {"org.example.alpha", "org.example.beta"};

    /** Installs and reports the two background apps and the app's own process; binds the CPU service. */
    static CPUUsageService reportProcesses(Context ctx) {
        List<ActivityManager.RunningAppProcessInfo> running = new ArrayList<>();
        // The app's own process, with pid 4000, is listed too, so the test can check that it is
        // never among the killed packages.
        running.add(new ActivityManager.RunningAppProcessInfo(ctx.getPackageName(), 4000, new String[] {ctx.getPackageName()}));
        for (int i = 0; i < BACKGROUND.length; i++) {
            // The background apps get pids 4001 and 4002, and each process name equals its package
            // name.
            running.add(new ActivityManager.RunningAppProcessInfo(BACKGROUND[i], 4001 + i, new String[] {BACKGROUND[i]}));
            ApplicationInfo ai = new ApplicationInfo();
            ai.packageName = BACKGROUND[i];
            ai.processName = BACKGROUND[i];
            PackageInfo pi = new PackageInfo();
            pi.packageName = BACKGROUND[i];
            pi.applicationInfo = ai;
            // Installing the PackageInfo makes each background package known to the package
            // manager as well as to the process list.
            shadowOf(ctx.getPackageManager()).installPackage(pi);
        }
        shadowOf((ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(running);

        Intent intent = new Intent(ctx, CPUUsageService.class);
        CPUUsageService cpu = Robolectric.buildService(CPUUsageService.class, intent).create().get();
        // Registers the service's real binder, so a bindService call with this intent connects to
        // the instance built here.
        shadowOf((Application) ctx.getApplicationContext()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(ctx, CPUUsageService.class), cpu.onBind(intent));
        return cpu;
    }

    /** The booster page sampled the processes earlier; a tap on the widget kills them and reports the count. */
    @Test
    public void tapKillsBackgroundAppsAndToastsCount() {
        ShadowSettings.setCanDrawOverlays(true);
        CPUUsageService cpu = reportProcesses(RuntimeEnvironment.getApplication());
        cpu.requestAll();
        // Polls up to 100 times for 100 ms each, about 10 s of looper time. The loop ends early as
        // soon as the service has counted at least one process.
        for (int i = 0; i < 100 && cpu.getProcessCount() <= 0; i++) AppHost.run(100);
        WidgetHost host = new WidgetHost(BoostAppWidget.class, R.layout.widget_boost, BoostAppWidget.UpdateService.class);

        Intent tap = host.tap();
        assertEquals("ACTION_EXECUTE_BOOST", tap.getAction());
        Rect bounds = tap.getSourceBounds();
        assertEquals(200, bounds.width());

        String toast = WidgetHost.awaitToast(10000);
        assertTrue(RecordingActivityManager.killed.containsAll(Arrays.asList(BACKGROUND)));
        // Only the listed processes other than the app's own may be killed.
        assertFalse(RecordingActivityManager.killed.contains(host.app.getPackageName()));
        String fmt = host.app.getString(R.string.overhead_result15);
        // The result string is used as a pattern: its first value must be the count 2, and its
        // second may be any non-empty text. The toast itself is the failure message.
        assertTrue(toast, toast.matches(String.format(fmt, "2", ".+")));
    }
}
