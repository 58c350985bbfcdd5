/*
 * Drives the booster page through MainActivity under Robolectric. reportProcesses fills the
 * shadowed package, activity, usage-stats and app-ops services, openBoosterPage launches the app
 * and taps the booster tile, and each test then runs the looper with runUntil until the page
 * reaches the state it checks. The KillRecorder shadow adds every killBackgroundProcesses call to
 * a static list, which the cleaning test clears first and reads at the end. Rows are read by
 * building them from the list adapter: position 0 is the sort header and positions 1 to 3 are the
 * apps.
 */
package com.telrodor.simplitecapp.Tiles.AndroidSystemBooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowUsageStatsManager;

import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.AppHost;
import com.telrodor.simplitecapp.MainActivity;

import telrodor.com.simplibooster.UsageStats2;

/**
 * The booster page as the user reaches it: processes and usage statistics reported by the system,
 * MainActivity started with the app's services bound, the booster tile tapped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BoosterPageTest.KillRecorder.class)
public class BoosterPageTest {

    /** Keeps every background kill; ShadowActivityManager keeps only the last. */
    @Implements(ActivityManager.class)
    public static class KillRecorder extends ShadowActivityManager {
        /**
         * Static, so it outlives a single test and collects kills from every ActivityManager in
         * the run.
         */
        static final List<String> killed = new ArrayList<>();

        @Implementation
        @Override
        protected void killBackgroundProcesses(String packageName) {
            killed.add(packageName);
            super.killBackgroundProcesses(packageName);
        }
    }

    /**
     * Index i becomes App A, B or C, with pid 4001 + i, uid 10001 + i and (i + 1) minutes of
     * foreground use.
     */
    private static final String[] PACKAGES = {"org.example.alpha", "org.example.beta", "org.example.gamma"};

    private MainActivity activity;
    private String tileText;

    /** Three running apps, A to C, used for 1, 2 and 3 minutes in the last hour. */
    private static void reportProcesses(boolean usageAccess) {
        Context ctx = RuntimeEnvironment.getApplication();
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        UsageStatsManager usm = (UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> running = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (int i = 0; i < PACKAGES.length; i++) {
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(PACKAGES[i], 4001 + i, new String[] {PACKAGES[i]});
            info.uid = 10001 + i;
            running.add(info);
            PackageInfo pkg = new PackageInfo();
            pkg.packageName = PACKAGES[i];
            pkg.applicationInfo = new ApplicationInfo();
            pkg.applicationInfo.packageName = PACKAGES[i];
            pkg.applicationInfo.processName = PACKAGES[i];
            // This gives the names App A, App B and App C, which are the labels the tests expect
            // in the rows.
            pkg.applicationInfo.name = "App " + (char) ('A' + i);
            shadowOf(ctx.getPackageManager()).installPackage(pkg);
            // Foreground time is 60000 ms times (i + 1): A has 1 min, B 2 min and C 3 min, in a
            // window from one hour ago to one second ago.
            shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                    .setPackageName(PACKAGES[i]).setTotalTimeInForeground(60000L * (i + 1))
                    .setFirstTimeStamp(now - 3600000L).setLastTimeStamp(now - 1000).build());
        }
        shadowOf(am).setProcesses(running);
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        // 4 GiB total and 1 GiB free leaves 3 GiB in use, which the first test expects the tile to
        // show as 3 GB.
        mem.totalMem = 4L << 30;
        mem.availMem = 1L << 30;
        shadowOf(am).setMemoryInfo(mem);
        // Usage access is granted or refused for this app's own uid and package; passing false is
        // what leads to the permission popup test.
        shadowOf((AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), ctx.getPackageName(), usageAccess ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /** Starts the app, waits (with usage access) until the booster tile counts the apps, and taps the tile. */
    private void openBoosterPage(boolean usageAccess) {
        reportProcesses(usageAccess);
        activity = AppHost.launch(3000).get();
        View tile = activity.findViewById(R.id.tileView_systembooser);
        // Without usage access the condition is true at once, so nothing is awaited; with it, the
        // tile text is polled until the parenthesised size appears.
        runUntil(() -> !usageAccess || text(R.id.tileView_systembooser, R.id.textView_improvements_content).contains("("));
        tileText = text(R.id.tileView_systembooser, R.id.textView_improvements_content);
        tile.findViewById(R.id.relLayout_root).performClick();
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.listView_content);
    }

    /** Runs the app until the condition holds, 30 s of wall-clock time at most (the scan loop sleeps in real time). */
    private static void runUntil(BooleanSupplier condition) {
        // Returns quietly on timeout; callers assert on the state afterwards.
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            AppHost.run(100);
        }
    }

    /** Runs the app until the page lists all three apps below its sort header. */
    private void waitForList() {
        // At least four rows means the header plus the three apps; the assert that follows then
        // rejects any extra row.
        runUntil(() -> list() != null && list().getAdapter() != null && list().getAdapter().getCount() >= 4);
        assertEquals(4, list().getAdapter().getCount());
    }

    private String label(int position) {
        // The row is built from the adapter with no recycled view, so the label is read without
        // the ListView laying out its children.
        View row = list().getAdapter().getView(position, null, list());
        return ((TextView) row.findViewById(R.id.textView_listitem_name)).getText().toString();
    }

    private String rows() {
        // Positions 1 to 3, skipping the sort header at 0, joined with commas.
        return label(1) + "," + label(2) + "," + label(3);
    }

    private String text(int parentId, int id) {
        return ((TextView) activity.findViewById(parentId).findViewById(id)).getText().toString();
    }

    @Test
    public void pageListsRunningAppsAndCleansTheTwoSelected() {
        // Clears kills left by earlier tests in the same JVM, since the list is static.
        KillRecorder.killed.clear();
        openBoosterPage(true);
        // The tile: three apps, 3 GB of 4 GB in use.
        assertEquals("3 (3 GB)", tileText);
        waitForList();
        // Battery use, highest first, is the default order.
        assertEquals("App C,App B,App A", rows());
        assertEquals("ALL 3 APPS SELECTED", text(R.id.buttonview_action_button, R.id.textView_btn_detailtext));

        // Tapping App A leaves the other two selected.
        View rowA = list().getAdapter().getView(3, null, list());
        // Position 3 is App A in the default C, B, A order; the item click deselects it.
        list().performItemClick(rowA, 3, 3);
        assertEquals("2 APPS SELECTED", text(R.id.buttonview_action_button, R.id.textView_btn_detailtext));

        activity.findViewById(R.id.buttonview_action_button).findViewById(R.id.relLayout_btn_root).performClick();
        // Waits for the result text before checking the kills, then expects kills for beta (App B)
        // and gamma (App C) but none for alpha (App A).
        runUntil(() -> text(R.id.overHeadAction_state, R.id.textView_big_result).startsWith("2 apps closed"));
        assertTrue(text(R.id.overHeadAction_state, R.id.textView_big_result).startsWith("2 apps closed"));
        assertTrue(KillRecorder.killed.contains(PACKAGES[1]));
        assertTrue(KillRecorder.killed.contains(PACKAGES[2]));
        assertFalse(KillRecorder.killed.contains(PACKAGES[0]));
        assertTrue(AppHost.uncaught.isEmpty());
    }

    @Test
    public void sortHeaderOrdersByNameAndEfficiency() {
        openBoosterPage(true);
        waitForList();
        // The efficiency grade comes from the stored battery records; give each app one here.
        float[] efficiency = {30f, 10f, 20f};
        for (int position = 1; position <= 3; position++) {
            UsageStats2 item = (UsageStats2) list().getAdapter().getItem(position);
            // charAt(4) of "App X" is the letter X, so App B gets efficiency[1], which is 10.
            item.setPercentage(efficiency[item.getLabel().charAt(4) - 'A']);
        }
        Spinner spinner = (Spinner) list().getAdapter().getView(0, null, list()).findViewById(R.id.spinner_list_sortvalues);
        // Options 0 to 3. Option 3 orders by the percentages just set, highest first: A 30, C 20,
        // B 10.
        String[] expected = {"App A,App B,App C", "App C,App B,App A", "App C,App B,App A", "App A,App C,App B"};
        for (int option = 0; option < expected.length; option++) {
            spinner.setSelection(option);
            // The listener is called directly with the same option, so the page reorders before
            // rows() is read.
            spinner.getOnItemSelectedListener().onItemSelected(spinner, null, option, option);
            // The option's text is the failure message, which names the sort that gave the wrong
            // order.
            assertEquals(spinner.getSelectedItem().toString(), expected[option], rows());
        }
    }

    @Test
    public void withoutUsageAccessThePageAsksForItAndOpensTheSettings() {
        openBoosterPage(false);
        runUntil(() -> activity.findViewById(R.id.buttonview_startpermissionrequest_btn) != null
                && activity.findViewById(R.id.buttonview_startpermissionrequest_btn).isShown());
        View grant = activity.findViewById(R.id.buttonview_startpermissionrequest_btn);
        // The permission popup instead of a list.
        assertTrue(grant.isShown());
        // No app rows are shown: the adapter is either absent or empty.
        assertTrue(list().getAdapter() == null || list().getAdapter().getCount() == 0);

        grant.findViewById(R.id.relLayout_btn_root).performClick();
        // The tap must have started the usage access settings screen, and the button must be
        // hidden afterwards.
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, settings.getAction());
        assertFalse(grant.isShown());
    }
}
