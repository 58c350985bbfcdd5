/*
 * Android service that runs one reusable background task at a time to pull process lists and CPU,
 * memory and battery figures from a ProcessCleaner. With usage access granted, it also splits
 * drops in the BatteryHelper level among apps by their interactive time. Read requests pick a
 * Command, set busy and start the shared CommandTask, while write requests set writePending
 * instead. The task's onTaskDone fetches the matching monitor list, swaps it into processes
 * through addProcesses and clears the flag. A minute-repeating alarm restarts the service, and
 * onStartCommand limits its GETCPUANDRAM or GETPROCESSSTATS requests to one per ten minutes, while
 * bound clients reach the instance through LocalBinder and read results through getters that
 * mostly forward to the monitor.
 */
package telrodor.com.simplibooster.CPU;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import telrodor.com.app.AppUtils;
import telrodor.com.app.BackgroundTask;
import telrodor.com.app.DeviceUtils;
import telrodor.com.app.ItemData;
import telrodor.com.app.Stopwatch;
import telrodor.com.simplibooster.BatteryHelper;
import telrodor.com.simplibooster.ProcessCleaner;
import telrodor.com.simplibooster.UsageStats2;

public class CPUUsageService extends Service {

    /**
     * Passed to CommandTask as its ordinal and decoded with Command.values() in onTaskDone. The
     * two WRITE constants go through requests that set writePending; the request methods for the
     * others set busy.
     */
    private enum Command {
        GETALL,
        GETCPUANDRAM,
        GETCPU,
        GETRAM,
        GETPROCESSSTATS,
        WRITECHARGINGVALUES,
        WRITERESTARTEDPROCESSES,
        GETRUNNINGPROCESSES
    }

    /**
     * Clients in the same process call getService to get this instance directly.
     */
    public class LocalBinder extends Binder {

        public CPUUsageService getService() {

            return CPUUsageService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    /**
     * Static, so one stopwatch is shared by every instance; startSampler starts it and
     * scaleByBattery reads it, resetting it after 60 minutes.
     */
    private static Stopwatch sampler = null;

    /**
     * The single task reused for every command: requests switch its group with setCommand instead
     * of creating a new task, so busy and writePending are what guard it.
     */
    CommandTask report = null;

    private ProcessCleaner monitor = null;

    /**
     * Latest process list, refilled in place by addProcesses; getProcesses hands out this same
     * object, so callers see later refills.
     */
    private ArrayList<ItemData> processes = new ArrayList<>();

    /**
     * Set after onStartCommand's first GETCPUANDRAM start; until then, a task created by another
     * request keeps its old command when onStartCommand reuses it.
     */
    private boolean started = false;

    /**
     * Set by the write requests and flushPending; while set, every read request except
     * requestRunningProcesses refuses to start or waits. Cleared by finishWrite and when a
     * WRITECHARGINGVALUES task finishes.
     */
    private volatile boolean writePending = false;

    /**
     * Set by read requests and cleared in onTaskDone or when a start fails, so only one read runs
     * at a time.
     */
    private volatile boolean busy = false;

    /**
     * While true, addProcesses leaves the list untouched.
     */
    private boolean paused = false;

    /**
     * Re-entry guard for requestAllWithWait while it waits and starts its task.
     */
    private boolean measuring = false;

    /**
     * Set by cancel and cleared by each request method, addReport and flushPending; the copy loops
     * and the wait loops check it.
     */
    private volatile boolean cancelled = false;

    /**
     * Set by startMonitoring and never cleared in this class; it switches onStartCommand to
     * GETPROCESSSTATS and blocks requestAll, requestRam, requestAllWithWait and
     * requestWriteRestartedProcesses.
     */
    private boolean monitoring = false;

    /**
     * Cached AppOps answer from checkUsageAccess; stays false below Android N because the check is
     * skipped there.
     */
    private boolean usageAccessGranted = false;

    /**
     * Set when a GETPROCESSSTATS task or sampleProcesses fetches the list; cleared only by
     * resetStatsFetched.
     */
    private boolean statsFetched = false;

    private boolean stopped = false;

    /**
     * Created on the first battery-drop attribution in recordPeakProcess.
     */
    private CpuDataDao processor = null;

    /**
     * Usage records for the current accounting window, keyed by package name; each record's
     * backgroundTime holds its foregroundTime at the last rebaseline, so their difference is
     * foreground time not yet accounted.
     */
    private HashMap<String, AppUsageRecord> processStatsByName = new HashMap<>();

    /**
     * Installed package names; usage entries for any other package are ignored.
     */
    private List<String> packageNames = new ArrayList<>();

    private long lastPackageScan = 0;

    /**
     * Time in ms of the last usage sample; a new sample is taken only after more than 10 s.
     */
    private long lastSampleTime = 0;

    /**
     * Highest BatteryHelper level seen since the last attribution, with peakTime the ms time it
     * was recorded; 0.0 means no level yet.
     */
    private float peakValue = 0.0f;

    private long peakTime = 0;

    /**
     * Limits onStartCommand's read requests to one per 600000 ms (ten minutes); 0 lets the first
     * call through.
     */
    private long lastCommandTime = 0;

    /**
     * Framework constructor; the monitor gets the service itself as its context.
     */
    public CPUUsageService() {

        monitor = new ProcessCleaner(this);
    }

    /**
     * Builds the monitor on the given context instead of the service.
     */
    public CPUUsageService(Context context) {

        monitor = new ProcessCleaner(context);
    }

    @Override
    public void onCreate() {
    }

    /**
     * When monitoring with usage access, this first asks for the running-process pass. That
     * request ignores writePending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int requestCode) {

        checkUsagePermission();

        // If requestRunningProcesses starts a task it sets busy, so the block below skips its own
        // request in the same call.
        if (monitoring && usageAccessGranted)
            requestRunningProcesses();

        long now = System.currentTimeMillis();

        // Example: after a command at time t, a call at t plus 9 minutes does nothing more, while
        // a call at t plus 11 minutes moves the timestamp and tries a read.
        if ((0 == lastCommandTime) || ((now - lastCommandTime) > 600000)) {
            lastCommandTime = now;

            if (!writePending && !busy && !monitoring) {
                busy = true;

                if (null == report)
                    report = new CommandTask(Command.GETCPUANDRAM, this);
                else
                if (started)
                    report.setCommand(Command.GETCPUANDRAM);

                if (report.startWith(null)) {
                }

                started = true;
            }
            else
            if (!writePending && !busy && monitoring) {
                busy = true;

                if (null == report)
                    report = new CommandTask(Command.GETPROCESSSTATS, this);
                else
                    report.setCommand(Command.GETPROCESSSTATS);

                if (report.startWith(null)) {
                }
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {

        // Stops the copy and wait loops before resetting the monitor.
        cancel();

        if (null != monitor)
            monitor.cancelAndReset();
    }

    @Override
    public IBinder onBind(Intent intent) {

        return binder;
    }

    /**
     * First alarm fires one minute from now, then repeats about every minute through
     * scheduleAlarm.
     */
    public static void scheduleNextSample(Context context) {

        long nextMinute = System.currentTimeMillis() + 60000;

        scheduleAlarm(context, nextMinute);
    }

    public void cancel() {

        cancelled = true;
    }

    public void startMonitoring() {

        monitoring = true;

        if (null != monitor)
            monitor.enableCpuStats();
    }

    public ArrayList<ItemData> getProcesses() {

        return processes;
    }

    /**
     * Returns the monitor's list without storing it in processes; null when there is no monitor.
     */
    public ArrayList<ItemData> fetchProcesses() {

        ArrayList<ItemData> processes = null;

        if (null != monitor) {

            monitor.enableCpuStats();

            processes = monitor.getLastCleaningList();
        }

        return processes;
    }

    /**
     * Returns -1 only when the list reference is null.
     */
    public int getProcessCount() {

        return (null != processes) ? processes.size() : -1;
    }

    public void resetStatsFetched() {

        statsFetched = false;
    }

    public boolean isStatsFetched() {

        return statsFetched;
    }

    public long getAvailableMemory() {

        return (null != monitor) ? monitor.getUsedMemory() : 0;
    }

    public long getTotalMemory() {

        return (null != monitor) ? monitor.getBaseline(): 0;
    }

    public long getCachedMemory() {

        return (null != monitor) ? monitor.getPeakMemory(): 0;
    }

    public int getCoreCount() {

        return (null != monitor) ? monitor.getPercent(): 0;
    }

    /**
     * While the stopwatch runs, m minutes under 60 give value*(40+m)/100 in integer math, e.g. 50
     * at m=10 gives 25. A positive value never drops to 0: 1 at m=0 gives 1. From 60 minutes on
     * the stopwatch is reset and value is returned unchanged.
     */
    public int scaleByBattery(int value) {

        if (isSamplerActive()) {
            long minutes = getSamplerMinutes();

            int scaled = value;

            if (60 > minutes)
                scaled = (int)(value * (40 + (int)minutes) / 100);

            if ((0 == scaled) && (0 < value))
                value = 1;
            else
                value = scaled;
        }

        return value;
    }

    public float getProcessCpu(String processName) {

        return (null != monitor) ? monitor.getCpuPercent(processName) : 0.0f;
    }

    public int countForegroundProcesses() {

        int count = 0;

        for (ItemData process : processes)
            count = (process.getVisible()) ? count + 1 : count;

        return count;
    }

    /**
     * Returns true when there is no monitor.
     */
    public boolean isSampleReady() {

        return (null != monitor) ? monitor.isCharging() : true;
    }

    public float getCpuLoad() {

        return (null != monitor) ? monitor.getBatteryLevel() : 0.0f;
    }

    public long getSampleTime() {

        return (null != monitor) ? monitor.getLastUpdate() : 0;
    }

    public float getLoadAverage() {

        return (null != monitor) ? monitor.getPeakPercent() : 0.0f;
    }

    public long getUptime() {

        return (null != monitor) ? monitor.getPeakTime() : 0;
    }

    public float getRamPercent() {

        return (null != monitor) ? monitor.getTotalUsage() : 0.0f;
    }

    public float getCpuPercent() {

        return (null != monitor) ? monitor.getTotalShare() : 0.0f;
    }

    public void pauseMonitor() {

        if (null != monitor)
            monitor.resetTotals();
    }

    public void unpauseMonitor() {

        if (null != monitor)
            monitor.resetPercent();
    }

    public void logEvent(String message, String rate, String load) {

        if (null != monitor)
            monitor.configure(message, rate, load);
    }

    /**
     * Without usage access it returns 0 and leaves the list and statsFetched as they were;
     * otherwise it refills the list from the monitor and returns its size.
     */
    public int sampleProcesses() {

        int count = 0;

        if (null != monitor) {
            if (usageAccessGranted) {
                monitor.enableCpuStats();

                addProcesses(monitor.getLastCleaningList());

                statsFetched = true;

                if ((null != processes) && !processes.isEmpty())
                    count =  processes.size();
            }
        }

        return count;
    }

    /**
     * Unlike the other request methods, this one ignores writePending.
     */
    public boolean requestRunningProcesses() {

        boolean started = true;

        cancelled = false;

        if (busy)
            return false;

        busy = true;

        if (null == report)
            report = new CommandTask(Command.GETRUNNINGPROCESSES, this);
        else
            report.setCommand(Command.GETRUNNINGPROCESSES);

        // A failed start clears busy again so later requests are not refused; requestAll,
        // requestRam and requestProcessStats roll back the same way.
        if (!report.startWith(null)) {
            started = false;

            busy = false;
        }

        return started;
    }

    /**
     * Blocks the caller, polling with DeviceUtils.waitWithTimeout, until no read is busy and,
     * unless cancel is called, no write is pending. A cancel during the wait starts nothing and
     * returns false; while monitoring or while another call is waiting it returns false at once.
     */
    public boolean requestAllWithWait() {

        boolean started = false;

        cancelled = false;

        if (!measuring && !monitoring) {
            measuring = true;

            while ((!cancelled && writePending) || busy)
                DeviceUtils.waitWithTimeout(250, 125);

            if (!cancelled) {
                busy = true;

                if (null == report)
                    report = new CommandTask(Command.GETALL, this);
                else
                    report.setCommand(Command.GETALL);

                started = report.startWith(null);
            }

            measuring = false;
        }

        return started;
    }

    public boolean requestAll() {

        boolean started = true;

        cancelled = false;

        if (!writePending && !busy && !monitoring) {
            busy = true;

            if (null == report)
                report = new CommandTask(Command.GETALL, this);
            else
                report.setCommand(Command.GETALL);

            if (!report.startWith(null)) {
                started = false;

                busy = false;
            }
        }
        else
            started = false;

        return started;
    }

    public boolean requestRam() {

        boolean started = true;

        cancelled = false;

        if (!writePending && !busy && !monitoring) {
            busy = true;

            if (null == report)
                report = new CommandTask(Command.GETRAM, this);
            else
                report.setCommand(Command.GETRAM);

            if (!report.startWith(null)) {
                started = false;

                busy = false;
            }
        }
        else
            started = false;

        return started;
    }

    /**
     * Unlike requestAll and requestRam, this read is allowed while monitoring, which is when
     * onStartCommand uses GETPROCESSSTATS.
     */
    public boolean requestProcessStats() {

        boolean started = true;

        cancelled = false;

        if (!writePending && !busy) {
            busy = true;

            if (null == report)
                report = new CommandTask(Command.GETPROCESSSTATS, this);
            else
                report.setCommand(Command.GETPROCESSSTATS);

            if (!report.startWith(null)) {
                started = false;

                busy = false;
            }
        }
        else
            started = false;

        return started;
    }

    /**
     * Sets writePending rather than busy, so later reads are held off until finishWrite or the
     * task's own completion clears it. Allowed while monitoring.
     */
    public boolean requestWriteChargingValues() {

        boolean started = true;

        cancelled = false;

        if (!writePending && !busy) {
            writePending = true;

            if (null == report)
                report = new CommandTask(Command.WRITECHARGINGVALUES, this);
            else
                report.setCommand(Command.WRITECHARGINGVALUES);

            if (!report.startWith(null))
                started = false;
        }
        else
            started = false;

        return started;
    }

    /**
     * Blocked while monitoring; finishWrite calls it again after a failed write.
     */
    public boolean requestWriteRestartedProcesses() {

        boolean started = true;

        cancelled = false;

        if (!writePending && !busy && !monitoring) {
            writePending = true;

            if (null == report)
                report = new CommandTask(Command.WRITERESTARTEDPROCESSES, this);
            else
                report.setCommand(Command.WRITERESTARTEDPROCESSES);

            if (!report.startWith(null))
                started = false;
        }
        else
            started = false;

        return started;
    }

    public void resetMonitor() {

        if (null != monitor)
            monitor.saveCpuStats();
    }

    /**
     * Clears cancelled and returns the monitor's result, or false without a monitor.
     */
    public boolean addReport(UsageStats2 stats) {

        boolean added = false;

        cancelled = false;

        if (null != monitor)
            added = monitor.addUsageStats(stats);

        return added;
    }

    /**
     * While suspended, addProcesses stops before changing the list.
     */
    public void suspendSampling() {

        paused = true;
    }

    public void resumeSampling() {

        paused = false;
    }

    /**
     * Marks a write pending so no new read starts, waits until the running read clears busy or
     * cancel is called, then starts the shared stopwatch that scaleByBattery reads. writePending
     * is left set for finishWrite or a WRITECHARGINGVALUES completion to clear.
     */
    public void flushPending() {

        cancelled = false;

        writePending = true;

        while (!cancelled && busy)
            DeviceUtils.waitWithTimeout(250, 125);

        startSampler();
    }

    /**
     * Creates the static stopwatch on first use.
     */
    public void startSampler() {

        if (null == sampler)
            sampler = new Stopwatch();

        sampler.start();
    }

    /**
     * On success the list is refilled from the monitor's restart list. On failure writePending is
     * cleared first so the guard in requestWriteRestartedProcesses passes, and that write is
     * started again; writePending is cleared once more on the way out in every case, including
     * when there is no monitor.
     */
    public void finishWrite(boolean failed) {

        if (null != monitor) {
            if (!failed) {
                ArrayList<ItemData> processes = monitor.getRestartList();

                addProcesses(processes);
            }
            else {
                writePending = false;

                requestWriteRestartedProcesses();
            }
        }

        writePending = false;
    }

    /**
     * Works on a copy, so structural changes to the shared list cannot disturb this loop; only the
     * items' visible flags change, null items are skipped and cancel stops it early.
     */
    public void setAllForeground(boolean foreground) {

        ArrayList<ItemData> processList = new ArrayList<>();

        processList.addAll(processes);

        for (ItemData process : processList) {
            if (cancelled)
                break;

            if (null != process) {
                if (process.getVisible() != foreground)
                    process.setVisible(foreground);
            }
        }

        processList.clear();
    }

    /**
     * On Android N and later it asks AppOps whether this uid and package may read usage stats and
     * caches the answer; on older versions the cached value, which stays false, is returned.
     */
    public boolean checkUsageAccess(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            AppOpsManager usageStatsOps = (AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE);

            if (null != usageStatsOps) {
                int mode = usageStatsOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName());

                if (mode != AppOpsManager.MODE_ALLOWED)
                    usageAccessGranted = false;
                else
                    usageAccessGranted = true;
            }
        }

        return usageAccessGranted;
    }

    /**
     * Opens the system usage-access settings screen as a new task when access is missing;
     * monitoring starts either way, even before the user grants access. Does nothing below N.
     */
    public void requestUsageAccess(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!checkUsageAccess(context)) {
                context.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                startMonitoring();
            }
            else {
                startMonitoring();
            }
        }
    }

//    * * * p r i v a t e   m e t h o d s  * * *

    private static void scheduleAlarm(Context context, long start) {

        // Request code 0 and the same explicit intent give the same PendingIntent on every call,
        // so AlarmManager replaces the earlier alarm instead of adding another.
        Intent intent = new Intent(context, CPUUsageService.class);

        PendingIntent pending =
        PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        // RTC alarms do not wake a sleeping device and inexact repeats let the system shift
        // deliveries, so starts can come later than each minute.
        AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

    //  repeat every minute
        manager.setInexactRepeating(AlarmManager.RTC, start, 1 * 60 * 1000, pending);
    }

    private boolean isSamplerActive() {

        return (null != sampler) ? sampler.isRunning() : false;
    }

    /**
     * Returns whole elapsed minutes while under 60, e.g. 150000 ms gives 2; at 60 or more it
     * resets the stopwatch and returns 60, as it also does when none is running.
     */
    private long getSamplerMinutes() {

        long minutes = 60;

        if ((null != sampler) && sampler.isRunning()) {

            minutes = sampler.getElapsed() / 60000;

            if (60 > minutes)
                return minutes;
            else
                sampler.reset();
        }

        return 60;
    }

    /**
     * Replaces the list with the non-null entries of processes; a null argument leaves it
     * unchanged, and a cancel midway leaves it partly filled. While paused nothing changes because
     * the loop stops at once.
     */
    private void addProcesses(ArrayList<ItemData> processes) {

        if (null != processes) {
            if (!paused)
                this.processes.clear();

            for (ItemData process : processes) {
                if (cancelled || paused)
                    break;

                if (null != process)
                    this.processes.add(process);
            }
        }
    }

    /**
     * timeRange is the span passed to getProcessesSince; 0 means the time since the previous
     * sample, e.g. samples at 1000000 and 1030000 ms give 30000. Returns true only when a sample
     * was due and the monitor returned at least one record.
     */
    private boolean updateProcessStats(long lastTime, long timeRange) {

        boolean updated = false;

        // Rescans installed packages when none are cached or more than six hours (21600000 ms)
        // have passed; an empty scan keeps the old names.
        if (packageNames.isEmpty() || ((lastTime - lastPackageScan) > 21600000)) {
            lastPackageScan = lastTime;

            List<ApplicationInfo> apps = AppUtils.getInstalledApplications(this);

            if ((null != apps) && (0 < apps.size())) {
                packageNames.clear();

                for (ApplicationInfo info : apps)
                    packageNames.add(info.packageName);

                apps.clear();
            }
        }

        // The first call treats the previous sample as one minute earlier, so its window is 60000
        // ms.
        if ((0 == lastSampleTime) || ((lastTime - lastSampleTime) > 10000)) {
            if (0 == lastSampleTime)
                lastSampleTime = lastTime - 60000;

            long startTime = lastSampleTime;

            lastSampleTime = lastTime;

            // Every record starts inactive; only packages in this sample are marked active again,
            // and recordPeakProcess uses that to roll forward the rest.
            if (!processStatsByName.isEmpty()) {
                for (AppUsageRecord current : processStatsByName.values())
                    current.setActive(false);
            }

            if (!packageNames.isEmpty()) {

                if (0 == timeRange)
                    timeRange = lastTime - startTime;

                ArrayList<AppUsageRecord> processes = monitor.getProcessesSince(timeRange);

                if ((null != processes) && !processes.isEmpty()) {
                    for (AppUsageRecord process : processes) {
                        String packageName = process.getPackageName();

                        if (packageNames.contains(packageName)) {
                            AppUsageRecord appUsage = null;

                            // Existing records keep backgroundTime and startTime, so
                            // foregroundTime minus backgroundTime grows across samples.
                            if (processStatsByName.containsKey(packageName)) {
                                appUsage = processStatsByName.get(packageName);

                                appUsage.setActive(true);

                                appUsage.setForegroundTime(process.getForegroundTime());
                                appUsage.setLastUsed(process.getLastUsed());

                                appUsage.setEndTime(lastTime);
                            }
                            else {
                                // A new record starts with backgroundTime equal to foregroundTime
                                // and its start at this sample, so it adds no delta until a later
                                // sample raises foregroundTime.
                                appUsage = new AppUsageRecord(packageName);

                                appUsage.setActive(true);

                                appUsage.setForegroundTime(process.getForegroundTime());
                                appUsage.setBackgroundTime(process.getForegroundTime());

                                appUsage.setLastUsed(process.getLastUsed());

                                appUsage.setEndTime(lastTime);
                                appUsage.setStartTime(lastTime);

                                processStatsByName.put(packageName, appUsage);
                            }
                        }
                    }

                    updated = true;
                }
            }
        }

        return updated;
    }

    /**
     * Starts a new accounting window: backgroundTime catches up with foregroundTime, startTime
     * moves to the last end time and the window's counters and sums go to zero.
     */
    private void resetAllRecords() {

        if (!processStatsByName.isEmpty()) {
            for (AppUsageRecord appUsage : processStatsByName.values()) {
                appUsage.setActive(false);

                appUsage.setBackgroundTime(appUsage.getForegroundTime());

                appUsage.setStartTime(appUsage.getEndTime());

                appUsage.setInteractiveTime(0);
                appUsage.setLaunchTime(0);

                appUsage.setServiceTime(0);
                appUsage.setLoadSum(0.0f);
                appUsage.setRateSum(0.0f);
                appUsage.setRateCount(0);

                appUsage.setVisibleTime(0);
            }
        }
    }

    /**
     * On N and later, while access is not cached as granted, it turns monitoring on and queries
     * AppOps again.
     */
    private void checkUsagePermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            if (!usageAccessGranted) {
                startMonitoring();

                checkUsageAccess(this);
            }
        }
    }

    /**
     * Tracks the highest battery level and, once the level falls below that peak, shares the drop
     * among apps by interactive time and stores the top app's share in the PROCESSCPUSTATS table.
     */
    private void recordPeakProcess() {

        long now = System.currentTimeMillis();

        boolean charging = BatteryHelper.isCharging(this);

        float level = BatteryHelper.getBatteryLevel(this);

        // While charging at or above the peak, the peak follows the level and the window restarts,
        // so that time is not attributed; charging below an older peak falls through to the else
        // branch.
        if (charging && !(peakValue > level)) {
            peakValue = level;

            peakTime = now;

            resetAllRecords();
        }
        else {
            // A rising level also lifts the peak, e.g. peak 70 and level 72 gives peak 72.
            if ((0.0f == peakValue) || (peakValue < level)) {
                peakValue = level;

                peakTime = now;
            }

            // The else further down belongs to the inner if on the next line, so the roll-forward
            // loop runs only when updateProcessStats returned true and no drop is charged.
            if (updateProcessStats(now, 0))
            if (!processStatsByName.isEmpty() && ((peakValue > level) && (peakTime != now))) {
                // peakTime != now keeps elapsedTime nonzero; the old peak is kept for the share
                // and the peak restarts at the current level.
                float previousPeakValue = peakValue;

                long previousPeakTime = peakTime;

                peakValue = level;

                peakTime = now;

                long cumulativeTime = 0;

                AppUsageRecord topUsage = null;

                for (AppUsageRecord appUsage : processStatsByName.values()) {

                    long interactiveTime = 0;

                    // A positive foreground delta goes in through addTimes with a count of 1 and
                    // the time since startTime through addVisibleTime; records with no new delta
                    // still count their earlier interactive time.
                    if (appUsage.getForegroundTime() > appUsage.getBackgroundTime()) {
                        appUsage.addTimes((appUsage.getForegroundTime() - appUsage.getBackgroundTime()), 1);

                        appUsage.addVisibleTime(appUsage.getLastUsed() - appUsage.getStartTime());

                        interactiveTime = appUsage.getInteractiveTime();
                        cumulativeTime += interactiveTime;
                    }
                    else
                    if (appUsage.getInteractiveTime() > 0) {

                        interactiveTime = appUsage.getInteractiveTime();
                        cumulativeTime += interactiveTime;
                    }

                    // Ties keep the first record met, in HashMap order.
                    if ((null == topUsage) || (interactiveTime > topUsage.getInteractiveTime()))
                        topUsage = appUsage;
                }

                // charge the level drop since the previous peak to the app with the most interactive time
                if ((null != topUsage) && (topUsage.getInteractiveTime() > 0)) {
                    if (null == processor)
                        processor = new CpuDataDao(this);

                    processor.initTable(CpuDataDao.TableType.PROCESSCPUSTATS, 5);

                    ArrayList<Object> appUsages = processor.loadRecords(CpuDataDao.TableType.PROCESSCPUSTATS, 5);
                    boolean updated = false;

                    long elapsedTime = (now - previousPeakTime);

                    String packageName = topUsage.getPackageName();

                    // increase is the top app's share of the drop and rate is that share per
                    // minute times 100. Example: peak 80, level 74 and 30000 of 60000 interactive
                    // ms give 3.0; over 600000 ms (10 minutes) the rate is 30.0.
                    float increase = ((previousPeakValue - level) * topUsage.getInteractiveTime()) / cumulativeTime;

                    float rate = (increase / ((float) elapsedTime / 60000)) * 100;

                    // The first stored row for the same package absorbs this window's figures and
                    // is updated; without one, topUsage gets the same additions and is inserted as
                    // a new row.
                    if ((null != appUsages) && (0 < appUsages.size()))
                        for (Object object : appUsages) {
                            AppUsageRecord appUsage = (AppUsageRecord) object;

                            if (packageName.equals(appUsage.getPackageName())) {
                                appUsage.addVisibleTime(topUsage.getVisibleTime());
                                appUsage.setForegroundTime(topUsage.getForegroundTime());
                                appUsage.addTimes(topUsage.getInteractiveTime(), topUsage.getLaunchTime());
                                appUsage.addServiceTime(cumulativeTime);
                                appUsage.addLoad(increase);
                                appUsage.addRate(rate);
                                appUsage.setPeakTime(peakTime);
                                appUsage.setIdleTime(elapsedTime);

                                processor.updateRecord(appUsage, CpuDataDao.TableType.PROCESSCPUSTATS, 5);
                                updated = true;
                                break;
                            }
                        }

                    if (!updated) {
                        topUsage.addServiceTime(cumulativeTime);
                        topUsage.addLoad(increase);
                        topUsage.addRate(rate);
                        topUsage.setPeakTime(peakTime);
                        topUsage.setIdleTime(elapsedTime);

                        processor.insertRecord(null, topUsage, CpuDataDao.TableType.PROCESSCPUSTATS, 5);
                    }
                }

                // Restarting the window after the attribution keeps the same foreground time from
                // being charged again.
                resetAllRecords();
            }
            else
            for (AppUsageRecord appUsage : processStatsByName.values()) {
                // Records missing from the latest sample with an unaccounted delta fold it into
                // their own totals and move their baseline to now.
                if (!appUsage.isActive() && (appUsage.getForegroundTime() > appUsage.getBackgroundTime())) {
                    appUsage.addTimes((appUsage.getForegroundTime() - appUsage.getBackgroundTime()), 1);

                    appUsage.addVisibleTime(appUsage.getLastUsed() - appUsage.getStartTime());

                    appUsage.setBackgroundTime(appUsage.getForegroundTime());

                    appUsage.setStartTime(now);
                }
            }
        }
    }

    /**
     * For every command except WRITECHARGINGVALUES onTaskDone ends by clearing busy; that one
     * clears writePending instead.
     */
    private class CommandTask extends BackgroundTask {

        /**
         * Used for BatteryHelper in the WRITECHARGINGVALUES branch; the service passes itself.
         */
        Context context = null;

        public CommandTask(Command group, Context context) {

            super(group.ordinal());

            this.context = context;
        }

        public void setCommand(Command group) {

            super.setGroup(group.ordinal());
        }

        @Override
        public void onTaskDone() {

            // A stopped task skips everything below, including clearing busy or writePending.
            if (!isStopped()) {
                Command group = Command.values()[getGroup()];

                ArrayList<ItemData> processes = null;

                // Handled before the switch because it returns after clearing writePending,
                // without touching busy or the process list.
                if (group == Command.WRITECHARGINGVALUES) {
                    checkUsagePermission();

                    if (monitoring && usageAccessGranted) {

                        if (null != context) {
                            long now = System.currentTimeMillis();

                            // Only when not charging: the window restarts and, if a sample is due,
                            // usage over the last 12 hours (43200000 ms) is loaded.
                            if (!BatteryHelper.isCharging(context)) {
                                resetAllRecords();

                                updateProcessStats(now, 43200000);
                            }
                        }
                    }
                    else
                    if (null != monitor) {

                        monitor.refreshCpuStats();
                    }

                    writePending = false;

                    return;
                }

                // Each read case picks a monitor list and the shared addProcesses call after the
                // switch swaps it in; a null list, as from a missing monitor, leaves the previous
                // list.
                switch (group) {
                    case GETALL:

                        if (null != monitor)
                            processes = monitor.getFullList();
                        break;

                    case GETCPUANDRAM:

                        if (null != monitor)
                            processes = monitor.getCachedList();
                        break;

                    case GETCPU:

                        if (null != monitor)
                            processes = monitor.getCpuList();
                        break;

                    case GETRAM:

                        if (null != monitor)
                            processes = monitor.getRefreshedList();
                        break;

                    case GETPROCESSSTATS:

                        // Without usage access this case fetches nothing and statsFetched stays as
                        // it was.
                        if ((null != monitor) && usageAccessGranted) {
                            monitor.enableCpuStats();

                            processes = monitor.getLastCleaningList();

                            statsFetched = true;
                        }
                        break;

                    case WRITERESTARTEDPROCESSES:

                        if (null != monitor) {
                            processes = monitor.getRestartList();

                            addProcesses(processes);
                        }
                        break;

                    case GETRUNNINGPROCESSES:

                        // Records usage only; processes stays null, so the list is not changed.
                        if (usageAccessGranted)
                            recordPeakProcess();
                        break;
                }

                addProcesses(processes);

                // Cleared last, so a new read can start only after the list has been replaced.
                busy = false;
            }
        }
    }
}
