/*
 * Robolectric tests for the process list, kill, usage ranking, grading and restart list of
 * CPUUsageService and ProcessCleaner. setUp gives the ActivityManager shadow three running
 * processes (two installed, labelled packages plus this app), along with memory info. The service
 * tests start asynchronous fetches and poll through waitForProcesses. The ProcessCleaner tests
 * call it directly and read results through CpuDataDao tables. Because the shadow's process list
 * is emptied by each scan, it must be set again before every scan.
 */
package telrodor.com.simplibooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import telrodor.com.app.ItemData;
import telrodor.com.simplibooster.CPU.AppUsageRecord;
import telrodor.com.simplibooster.CPU.CPUUsageService;
import telrodor.com.simplibooster.CPU.CpuDataDao;

@RunWith(RobolectricTestRunner.class)
public class ProcessCleanerTest {

    // Above the kernel's pid limit, so no host process can have these ids.
    private static final int PID_MAIL = 5000001;
    private static final int PID_MAPS = 5000002;

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityManager am;

    @Before
    public void setUp() {
        am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        reportProcesses();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4 GiB total and 1 GiB available memory.
        memory.totalMem = 4L << 30;
        memory.availMem = 1L << 30;
        shadowOf(am).setMemoryInfo(memory);
        install("org.example.mail", "Mail");
        install("org.example.maps", "Maps");
    }

    @Test
    public void processListShowsRunningProcesses() throws Exception {
        CPUUsageService service = new CPUUsageService(app);
        assertTrue(service.requestAll());
        Map<String, UsageStats2> byName = waitForProcesses(service, 2);

        // Three processes are reported but only two are listed: this app's own process is left
        // out.
        assertEquals(2, byName.size());
        assertEquals("Mail", byName.get("org.example.mail").getLabel());
        // getRank holds the process's pid.
        assertEquals(PID_MAIL, byName.get("org.example.mail").getRank());
        assertEquals("Maps", byName.get("org.example.maps").getLabel());
    }

    @Test
    public void killingListedProcess() throws Exception {
        CPUUsageService service = new CPUUsageService(app);
        service.requestAll();
        UsageStats2 mail = waitForProcesses(service, 2).get("org.example.mail");

        // Killing must reach only the mail pid and also pass the mail package to
        // killBackgroundProcesses.
        assertTrue(service.addReport(mail));
        assertTrue(ShadowProcess.wasKilled(PID_MAIL));
        assertFalse(ShadowProcess.wasKilled(PID_MAPS));
        assertEquals("org.example.mail", shadowOf(am).getBackgroundPackage());
    }

    @Test
    public void usageStatsRankByForegroundShare() throws Exception {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        long now = System.currentTimeMillis();
        // Foreground shares in one hour: mail 30 min, maps 90 min, this app 1 min.
        addUsage("org.example.mail", now - 3600000, now - 1000, 30 * 60000);
        addUsage("org.example.maps", now - 3600000, now - 1000, 90 * 60000);
        addUsage(app.getPackageName(), now - 3600000, now - 1000, 60000);

        CPUUsageService service = new CPUUsageService(app);
        assertTrue(service.checkUsageAccess(app));
        assertTrue(service.requestProcessStats());
        Map<String, UsageStats2> byName = waitForProcesses(service, 2);

        assertEquals(2, byName.size());
        // Mail 30 / (30 + 90) = 25% and maps 90 / 120 = 75%; this app's minute is outside the sum,
        // since 30 / 121 would give 24.79.
        assertEquals(25f, byName.get("org.example.mail").getCpuLoad(), 0.01f);
        assertEquals(75f, byName.get("org.example.maps").getCpuLoad(), 0.01f);
        assertEquals("Maps", byName.get("org.example.maps").getLabel());
        assertTrue(service.isStatsFetched());
    }

    /** A process restarted under a new pid is listed under that pid, so a kill reaches it. */
    @Test
    public void rescanTakesTheNewPidOfARestartedProcess() {
        ProcessCleaner cleaner = new ProcessCleaner(app);
        // The first scan uses the processes from setUp; the list set next models mail restarted
        // under pid 5000011.
        cleaner.getFullList();
        shadowOf(am).setProcesses(Arrays.asList(process(5000011, "org.example.mail"), process(PID_MAPS, "org.example.maps")));
        UsageStats2 mail = null;
        // Iterates over a copy rather than the list the cleaner returns.
        for (ItemData item : new ArrayList<>(cleaner.getFullList()))
            if ("org.example.mail".equals(((UsageStats2) item).getProcessName()))
                mail = (UsageStats2) item;
        assertEquals(5000011, mail.getRank());
    }

    /** Average rates just below and at each boundary give grades A to E; no rate gives none. */
    @Test
    public void gradeBoundaries() {
        CpuDataDao dao = new CpuDataDao(app);
        dao.initTable(CpuDataDao.TableType.PROCESSCPUSTATS, 5);
        // Pairs just below and at 5, 10, 25 and 40 give A below 5, B up to 10, C up to 25, D up to
        // 40 and E from 40 up; 150 is E and 0 gives an empty grade.
        float[] rates = {4.99f, 5f, 9.99f, 10f, 24.99f, 25f, 39.99f, 40f, 150f, 0f};
        for (int i = 0; i < rates.length; i++) {
            AppUsageRecord record = new AppUsageRecord("org.example.app" + i);
            record.addRate(rates[i]);
            dao.insertRecord(null, record, CpuDataDao.TableType.PROCESSCPUSTATS, 5);
        }

        StringBuilder grades = new StringBuilder();
        for (ItemData entry : new ProcessCleaner(app).getCpuStatEntries())
            grades.append(((UsageStats2) entry).getGrade()).append(',');
        assertEquals("A,B,B,C,C,D,D,E,E,,", grades.toString());
    }

    /** Processes seen running after a clean go into the restart list, with the cleaned load. */
    @Test
    public void restartListAfterClean() throws Exception {
        CPUUsageService service = new CPUUsageService(app);
        service.requestAll();
        UsageStats2 mail = waitForProcesses(service, 2).get("org.example.mail");
        // The cleaned load of 12 is what getTotalShare must report later.
        mail.setCpuLoad(12f);

        ProcessCleaner cleaner = new ProcessCleaner(app);
        cleaner.addUsageStats(mail);
        // Two scans, each after the process list is reported again; mail and maps must end up in
        // the restart list but not this app.
        reportProcesses();
        cleaner.getRestartList();
        reportProcesses();
        cleaner.getRestartList();

        CpuDataDao dao = new CpuDataDao(app);
        ArrayList<String> names = new ArrayList<>();
        for (Object row : dao.loadRecords(CpuDataDao.TableType.PROCESSRESTARTLIST, 5))
            names.add(((ProcessEntry) row).getName());
        assertEquals(Arrays.asList("org.example.mail", "org.example.maps"), names);
        assertEquals(12f, cleaner.getTotalShare(), 0f);
    }

    private Map<String, UsageStats2> waitForProcesses(CPUUsageService service, int count) throws InterruptedException {
        // Waits up to 2000 × 25 ms (50 s) for the count, then 100 ms more before the list is read.
        for (int i = 0; i < 2000 && service.getProcessCount() < count; i++)
            Thread.sleep(25);
        Thread.sleep(100);
        Map<String, UsageStats2> byName = new HashMap<>();
        for (ItemData item : new ArrayList<>(service.getProcesses()))
            byName.put(((UsageStats2) item).getProcessName(), (UsageStats2) item);
        return byName;
    }

    /** Each scan empties the list the shadow hands out, so it is set again before every scan. */
    private void reportProcesses() {
        shadowOf(am).setProcesses(Arrays.asList(
                process(PID_MAIL, "org.example.mail"),
                process(PID_MAPS, "org.example.maps"),
                process(5000003, app.getPackageName())));
    }

    private static ActivityManager.RunningAppProcessInfo process(int pid, String name) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.pid = pid;
        // Gives uids 10001, 10002 and 10003 for the three test pids.
        info.uid = 10000 + pid % 100;
        info.processName = name;
        return info;
    }

    private void install(String pkg, String label) {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.processName = pkg;
        // The label the tests expect from getLabel.
        ai.nonLocalizedLabel = label;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        shadowOf(app.getPackageManager()).installPackage(pi);
    }

    private void addUsage(String pkg, long first, long last, long foreground) {
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(
                UsageStatsManager.INTERVAL_BEST,
                UsageStatsBuilder.newBuilder().setPackageName(pkg).setFirstTimeStamp(first)
                        .setLastTimeStamp(last).setTotalTimeInForeground(foreground).build());
    }
}
