/*
 * Checks that SystemStatusProvider reports, through an EventDispatcher, whether a particular
 * package is installed, before and after the shadow package manager is told it is.
 */
package com.telrodor.simplitecapp.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import telrodor.com.dispatch.EventDispatcher;

@RunWith(RobolectricTestRunner.class)
public class SystemStatusProviderTest {

    private final Map<String, Object> reports = new HashMap<>();

    private final EventDispatcher listener = new EventDispatcher() {
        @Override
        public void onMessage(String name, Object payload) {
            reports.put(name, payload);
        }
    };

    private Object awaitReport(String name) throws InterruptedException {
        // Waits up to 500 rounds of 10 ms, about 5 s, idling the main looper each round so posted
        // reports reach the map.
        for (int i = 0; i < 500 && !reports.containsKey(name); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return reports.get(name);
    }

    @Test
    public void reportsWhetherTheOtherCleanerIsInstalled() throws InterruptedException {
        new SystemStatusProvider().requestCleanMasterCheck(listener);
        assertEquals(Boolean.FALSE, awaitReport("IsCleanMasterInstalled"));

        PackageInfo info = new PackageInfo();
        info.packageName = "com.cleanmaster.mguard";
        // Installing through the shadow makes the package visible to the app's package manager.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // Cleared so the second wait sees only the new report, not the earlier FALSE.
        reports.clear();
        new SystemStatusProvider().requestCleanMasterCheck(listener);
        assertEquals(Boolean.TRUE, awaitReport("IsCleanMasterInstalled"));
    }
}
