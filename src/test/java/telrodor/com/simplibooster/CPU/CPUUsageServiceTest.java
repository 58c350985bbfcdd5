/*
 * Robolectric tests for CPUUsageService: one checks the repeating alarm that scheduleNextSample
 * sets, the other feeds two start commands with shadow usage stats and sticky battery broadcasts,
 * then reads the stored record back through CpuDataDao. Between the two commands the foreground
 * time grows and the battery level falls, and the test expects both differences in a single
 * PROCESSCPUSTATS row. Both tests use the Robolectric application as their context.
 */
package telrodor.com.simplibooster.CPU;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

@RunWith(RobolectricTestRunner.class)
public class CPUUsageServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void scheduleNextSampleSetsMinuteAlarm() {
        // The time is taken before scheduling, so a trigger at least one minute later proves the
        // alarm is set a full minute ahead.
        long now = System.currentTimeMillis();
        CPUUsageService.scheduleNextSample(app);

        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        // One scheduling call must leave exactly one alarm.
        assertEquals(1, alarms.size());
        assertEquals(AlarmManager.RTC, alarms.get(0).getType());
        assertEquals(60000, alarms.get(0).getIntervalMs());
        assertTrue(alarms.get(0).getTriggerAtMs() >= now + 60000);
        // The alarm's saved intent must name CPUUsageService, so the alarm starts the service
        // again.
        assertEquals(CPUUsageService.class.getName(),
                shadowOf(alarms.get(0).operation).getSavedIntent().getComponent().getClassName());
    }

    /** Two started samples with a falling battery level charge the drop to the app in use. */
    @Test
    public void startedSampleStoresBatteryDrop() throws Exception {
        String pkg = "org.example.game";
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.processName = pkg;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        shadowOf(app.getPackageManager()).installPackage(pi);
        // Allows the usage-stats app op for this app's uid and package, so the service is granted
        // usage access.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        long t0 = System.currentTimeMillis();
        // First snapshot: 5000 ms in the foreground at battery level 80.
        addUsage(pkg, t0 - 50000, t0 - 1000, 5000);
        setBattery(80);

        ServiceController<CPUUsageService> controller = Robolectric.buildService(CPUUsageService.class).create();
        // The first pass only sets the baseline; no drop can be computed yet.
        controller.startCommand(0, 1);
        // The next pass reads usage stats only when more than 10 s have passed.
        Thread.sleep(11000);

        long t1 = System.currentTimeMillis();
        // Foreground grows from 5000 to 8000 ms and the level falls from 80 to 77, giving 3000 ms
        // and 3 points.
        addUsage(pkg, t0 - 50000, t1 - 500, 8000);
        setBattery(77);
        controller.startCommand(0, 2);

        CpuDataDao dao = new CpuDataDao(app);
        dao.initTable(CpuDataDao.TableType.PROCESSCPUSTATS, 5);
        ArrayList<Object> rows = null;
        // The record may appear after startCommand returns, so the table is polled every 50 ms, up
        // to 100 times (about 5 s).
        for (int i = 0; i < 100 && (rows == null || rows.isEmpty()); i++) {
            Thread.sleep(50);
            rows = dao.loadRecords(CpuDataDao.TableType.PROCESSCPUSTATS, 5);
        }
        assertEquals(1, rows.size());
        AppUsageRecord row = (AppUsageRecord) rows.get(0);
        assertEquals(pkg, row.getPackageName());
        // Worked values: interactive time 8000 − 5000 = 3000, load sum 80 − 77 = 3.0, and one rate
        // from the single drop.
        assertEquals(3000, row.getInteractiveTime());
        assertEquals(3.0f, row.getLoadSum(), 0.001f);
        assertEquals(1, row.getRateCount());
    }

    /**
     * Adds one UsageStats entry under INTERVAL_BEST with the given first and last timestamps and
     * total foreground time.
     */
    private void addUsage(String pkg, long first, long last, long foreground) {
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                UsageStatsManager.INTERVAL_BEST,
                UsageStatsBuilder.newBuilder().setPackageName(pkg).setFirstTimeStamp(first)
                        .setLastTimeStamp(last).setTotalTimeInForeground(foreground).build());
    }

    private void setBattery(int level) {
        // Sticky, so any later read of ACTION_BATTERY_CHANGED sees this level on a scale of 100
        // while discharging.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
    }
}
