/*
 * Scans running Android processes, measures their memory (PSS) and per-process cpu time, stores
 * cpu samples, restart-list entries and cleaning timestamps through CpuDataDao, and kills
 * background processes and apps. The list getters all run collectProcesses with different flags,
 * and it fills the shared results list; entries are reused across scans through findEntry, so a
 * label and uid survive while the pid and figures are refreshed. Cpu sampling writes CPUDATA
 * records in saveCpuData or refreshCpuStats, and buildCpuIndex then caches them in entriesByName
 * for getCpuRatio and getCpuPercent. saveCpuStats stamps each listed package with the cleaning
 * time, and getLastCleaningList later reports only usage since those stamps. A volatile cancel
 * flag is checked inside the loops, so a scan on another thread can be stopped.
 */
package telrodor.com.simplibooster;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import telrodor.com.app.AppUtils;
import telrodor.com.app.ItemData;
import telrodor.com.app.SizeFormatter;
import telrodor.com.simplibooster.CPU.AppUsageRecord;
import telrodor.com.simplibooster.CPU.CpuDataDao;
import telrodor.com.simplibooster.CPU.CpuReading;
import telrodor.com.simplibooster.CPU.CpuStats;
import telrodor.com.simplibooster.CPU.CpuUsageMonitor;
import telrodor.com.simplibooster.CPU.MemoryUtil;
import telrodor.com.simplibooster.CPU.TrafficCount;

/*
 Collects the running processes with their memory and cpu usage,
 keeps the related statistics in the database and kills background processes.
 */
public class ProcessCleaner
{
    /**
     * Selects the time window scanByMode reads usage from: INSTALLATION covers the time since this
     * app was first installed, while LASTCLEANING uses the per-package stamps stored by
     * saveCpuStats, limited to the last 24 hours.
     */
    private enum ScanMode
    {
        INSTALLATION,
        LASTCLEANING
    }

    private CpuDataDao statsStorage = null;   // to handle storage of stats
    private CpuUsageMonitor processLister = null;  // lists running processes and reads cpu / usage stats

    /**
     * Shared output of every scan. The list getters return this same object, so a caller's
     * reference is cleared and refilled by the next scan. findEntry searches it to reuse entries
     * from the previous scan.
     */
    private ArrayList<ItemData> results = null;
    /**
     * Sum of the cpu loads of items passed to addUsageStats; only resetTotals sets it back to 0.
     */
    private float totalUsage = 0f;
    /**
     * Sum of the weights of processes that getRestartList still found running after addUsageStats
     * recorded them.
     */
    private float totalShare = 0f;
    /**
     * Maps process name to cpu load for each item handed to addUsageStats; getRestartList adds the
     * matching values into totalShare and then empties it.
     */
    private HashMap<String,Float> weights = new HashMap<String,Float>();
    /**
     * Index of stored CPUDATA readings by name, built by buildCpuIndex; an empty map triggers a
     * rebuild in getCpuRatio and getCpuPercent.
     */
    private HashMap<String,CpuReading> entriesByName = new HashMap<String,CpuReading>();
    /**
     * Sum of the accumulated cpu time of all indexed readings, used as the denominator in
     * getCpuPercent.
     */
    private long totalCpuTime = 0L;
    private float batteryLevel = 0f;     // battery level
    private long lastUpdate = 0L;  // timestamp of the last battery state update
    private float peakPercent = 0f; // cpu percentage of the first stored cpu record that has one
    private long peakTime = 0L;   // as above, timestamp
    private boolean charging = true;
    /**
     * Sum of process PSS from the last memory scan; it is volatile, so a read from another thread
     * sees the latest value.
     */
    private volatile long usedMemory = 0L;
    /**
     * Seeded from usedMemory after the first memory scan and overwritten by getUsedMemory;
     * getProcessCount never reports less than this value.
     */
    private int peakMemory = 0;
    /**
     * Cached size from the restart list. A value of 0 means it is not loaded yet, which makes
     * getProcessCount read it from the database.
     */
    private int processCount = 0;
    /**
     * After a memory scan, holds the memory of running processes already in the restart list; in
     * the last-cleaning paths it holds the tx value of the stored restart record instead.
     */
    private long baseline = 0;
    /**
     * Memory usage score from 0 to 100, recomputed at the end of collectProcesses whenever the PSS
     * sum changes.
     */
    private int percent = 2;
    private String serviceUrl = "";
    private String serviceUser = "";
    private String serviceKey = "";
    /**
     * Created once by configure; while it is null, collectProcesses leaves the ram text of entries
     * unset.
     */
    private SizeFormatter usageScaler = null;
    private Context context = null;
    /**
     * isProtected matches these as substrings, so killUnlisted spares any process or package name
     * that contains one of them.
     */
    private static final String[] PROTECTED_PACKAGES = {"com.google.android.gms", "com.telrodor", "com.fsecure", "com.nero"};

    /**
     * Checked by every long loop. No method here sets it back to false, so once cancelled, later
     * scans on this instance stop at their first check and may return partial lists.
     */
    private volatile boolean cancelled = false;
    /**
     * When true, getRestartList takes the stored-memory path instead of rescanning processes, and
     * refreshCpuStats returns at once.
     */
    private boolean useCpuStats = false;

    /**
     * The DAO is created here, so every database method below can assume statsStorage is set;
     * processLister is also recreated lazily wherever it is found null.
     */
    public ProcessCleaner(Context c)
    {
        // initialize variables
        context = c;
        results = new ArrayList<ItemData>();
        processLister = new CpuUsageMonitor();
        if (statsStorage == null) statsStorage = new CpuDataDao(context);
    }

    /**
     * Stops running loops and empties the index, weights and results; cancelled stays true
     * afterwards.
     */
    public void cancelAndReset()
    {
        cancel();
        clearCaches();
        if (processLister != null)
        {
        }
    }

    /**
     * Empties the cpu index, the weights and the shared result list; the next getCpuRatio or
     * getCpuPercent call rebuilds the cpu index from the database.
     */
    public void clearCaches()
    {
        clearCpuIndex();
        clearWeights();
        clearResults();
    }

    public void cancel()
    {
        cancelled = true;
    }

    public void enableCpuStats()
    {
        useCpuStats = true;
    }

    /**
     * Records the item's cpu load as its weight and adds it to totalUsage, then kills the process
     * using the pid that collectProcesses stored in rank. Null or disabled items are ignored and
     * give false; true only means a kill was attempted, because the result of killProcess is not
     * used.
     */
    public boolean addUsageStats(UsageStats2 item)
    {
        boolean addedItem = false;
        if (item != null && item.isEnabled())
        {
            addedItem = true;
            weights.put(item.getProcessName(), item.getCpuLoad());
            totalUsage += item.getCpuLoad();
            killProcess(context, item.getRank(),item.getProcessName());
        }

        return addedItem;
    }

    /**
     * With a positive pid it sends SIGKILL, calls killProcess on that pid and then asks the
     * activity manager to kill the background app of that name; with a pid of 0 or below, only the
     * activity manager request is made. The result only tells whether a pid was signalled, so pid
     * -1 gives false even though the background kill was requested.
     */
    public static boolean killProcess(Context context, int pid, String processName)
    {
        boolean processKilled = false;
        if (pid > 0)
        {
            processKilled = true;
            Process.sendSignal(pid, Process.SIGNAL_KILL);
            Process.killProcess(pid);
            killBackgroundApp(context, processName);
        }
        else
        {
            killBackgroundApp(context, processName);
        }

        return processKilled;
    }

    /**
     * Skips this app's own package and null or empty names. A null name passes the equals test,
     * because equals(null) is false, and the null check then rejects it. Returns true in every
     * case, so callers cannot tell whether a request was made.
     */
    public static boolean killBackgroundApp(Context context, String packageName)
    {
        if (!context.getPackageName().equals(packageName) && packageName != null && !packageName.isEmpty())
        {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null)
            {
                try
                {
                    am.killBackgroundProcesses(packageName);
                }
                catch (NullPointerException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return true;
    }

    /**
     * Uses a temporary monitor, so no instance is needed. Only the first process with an exactly
     * equal name is killed. The result is true whenever a process list was obtained, even with no
     * match, and false only when the list is null.
     */
    public static boolean killProcessByName(Context context, String processName)
    {
        CpuUsageMonitor tempLister = new CpuUsageMonitor();
        List<ActivityManager.RunningAppProcessInfo> list = tempLister.getRunningProcesses(context);
        if (list != null)
        {
            for (ActivityManager.RunningAppProcessInfo info : list)
            {
                if (processName.equals(info.processName))
                {
                    ProcessCleaner.killProcess(context, info.pid, info.processName);
                    break;
                }
            }
            list.clear();
            return true;
        }

        return false;
    }

    /**
     * Installed apps are passed with pid -1, so they only get a background kill request, while
     * running services are also killed by their pid. Both checks use substring matching, so a
     * process named after a protected entry plus a suffix is spared too. Always returns true.
     */
    public static boolean killUnlisted(Context context)
    {
        // go through list of installed applications, if not in protected list, kill
        List<ApplicationInfo> items = AppUtils.getInstalledApplications(context);
        if (items != null && items.size() > 0)
        {
            for (ApplicationInfo item : items)
            {
                if (!isProtected(item.processName))
                {
                    killProcess(context, -1, item.processName);
                }
            }
        }

        // go through list of running services, if not in protected list, kill
        List<ActivityManager.RunningServiceInfo> running = CpuUsageMonitor.getRunningServices(context);
        if (running != null && running.size() > 0)
        {
            for (ActivityManager.RunningServiceInfo service : running)
            {
                if (!isProtected(service.process))
                {
                    killProcess(context, service.pid, service.process);
                }
            }
        }

        return true;
    }

    /**
     * Full scan: looks up labels and uids for new entries, writes a cpu sample to the database and
     * reads PSS memory.
     */
    public ArrayList<ItemData> getFullList()
    {
        collectProcesses(true,true,true);
        return results;
    }

    /**
     * Memory only, with no cpu sampling and no label lookups; existing entries keep their cpu
     * load, and negative loads are clamped to 0.
     */
    public ArrayList<ItemData> getCachedList()
    {
        collectProcesses(false,false,true);
        return results;
    }

    /**
     * Cpu sample only. PSS is not read, so reused entries keep their old ram values and new
     * entries stay at 0.
     */
    public ArrayList<ItemData> getCpuList()
    {
        collectProcesses(false,true,false);
        return results;
    }

    /**
     * Uses the same flags as getCachedList: a memory refresh without cpu sampling.
     */
    public ArrayList<ItemData> getRefreshedList()
    {
        collectProcesses(false,false,true);
        return results;
    }

    /**
     * scanByMode runs while results still holds the previous scan, so findEntry can reuse those
     * objects before results is cleared here.
     */
    public ArrayList<ItemData> getLastCleaningList()
    {
        ArrayList<ItemData> tempList = scanByMode(ScanMode.LASTCLEANING);
        ArrayList<ItemData> results5 = getCpuStatEntries();

        results.clear();
        for (ItemData temp : tempList)
        {
            // Cancelling stops the copy, leaving results with only the entries added so far.
            if (cancelled) break;
            // combine with entries from cpustats table
            if (results5 != null && !results5.isEmpty())
            {
                // find selected application usage
                for (ItemData stats : results5)
                {
                    // Each scanned entry takes the average rate stored under the same name as its
                    // percentage; an entry without a stored record keeps its previous percentage.
                    if (((UsageStats2)temp).getProcessName().equals(((UsageStats2)stats).getProcessName()))
                    {
                        ((UsageStats2)temp).setPercentage(((UsageStats2)stats).getPercentage());
                        break;
                    }
                }
            }

            // insert in results
            results.add(temp);
        }
        tempList.clear();
        if (results5 != null && !results5.isEmpty()) results5.clear();

        return results;
    }

    /**
     * Returns the usage records for the given period in map order, which is unspecified;
     * cancelling returns the records copied so far.
     */
    public ArrayList<AppUsageRecord> getProcessesSince(long periodInMsecs)
    {
        ArrayList<AppUsageRecord> tempApps = new ArrayList<AppUsageRecord>();
        HashMap<String,AppUsageRecord> usageStatsMap = processLister.getUsageStats(context, periodInMsecs);
        if (usageStatsMap != null && usageStatsMap.size() > 0)
        {
            for (AppUsageRecord record : usageStatsMap.values())
            {
                if (cancelled) break;
                tempApps.add(record);
            }
            usageStatsMap.clear();
        }

        return tempApps;
    }

    /**
     * Turns stored PROCESSCPUSTATS records into slot 0 entries named after their package, with the
     * average rate as percentage. Packages containing the last three fragments of
     * PROTECTED_PACKAGES are left out; the first fragment is not checked here.
     */
    public ArrayList<ItemData> getCpuStatEntries()
    {
        ArrayList<ItemData> tempList = new ArrayList<ItemData>();
        statsStorage.initTable(CpuDataDao.TableType.PROCESSCPUSTATS, 5);
        ArrayList<Object> cpuList = statsStorage.loadRecords(CpuDataDao.TableType.PROCESSCPUSTATS, 5);
        if (cpuList != null && cpuList.size() > 0)
        {
            // turn the stored records into list entries
            for (AppUsageRecord item : (ArrayList<AppUsageRecord>) (ArrayList) cpuList)
            {
                // exclude own packages
                String packageName = item.getPackageName();
                if (!packageName.contains("com.telrodor") && !packageName.contains("com.fsecure") && !packageName.contains("com.nero"))
                {
                    // add to list
                    UsageStats2 stats = new UsageStats2("",false,true);
                    stats.setSlot(0);
                    stats.setProcessName(packageName);
                    stats.setPercentage(item.getAverageRate());
                    tempList.add(stats);
                }
            }
            cpuList.clear();
        }

        return tempList;
    }

    public float getTotalUsage()
    {
        return totalUsage;
    }

    public float getTotalShare()
    {
        return totalShare;
    }

    /**
     * Stamps the first time of each visible result with one shared start time, updating existing
     * PROCESSCPUSTATS records and inserting the rest. In LASTCLEANING mode, scanByMode later
     * treats this stamp as the moment the package was last cleaned and ignores usage windows that
     * begin before it.
     */
    public void saveCpuStats()
    {
        long start = System.currentTimeMillis();

        statsStorage.initTable(CpuDataDao.TableType.PROCESSCPUSTATS, 5);
        ArrayList<Object> cpuList = statsStorage.loadRecords(CpuDataDao.TableType.PROCESSCPUSTATS, 5);
        // update existing records or insert new ones
        if (cpuList != null && !cpuList.isEmpty())
        {
            for (ItemData temp : results)
            {
                AppUsageRecord item = null;
                // Every results entry must be a UsageStats2, because the cast comes before the
                // null check.
                UsageStats2 entry = (UsageStats2)temp;
                if (entry != null && entry.getVisible())
                {
                    // find appusagerecord based on packagename
                    item = null;
                    // Linear search for each entry, so the cost is the number of results times the
                    // number of stored records; item ends up null when no package name matches.
                    for (Object i : cpuList)
                    {
                        item = (AppUsageRecord) i;
                        if (entry.getProcessName().equals((item).getPackageName())) break;
                        else item = null;
                    }

                    if (item != null)
                    {
                        item.setFirstTime(start);
                        statsStorage.updateRecord(item, CpuDataDao.TableType.PROCESSCPUSTATS, 5);
                    }
                    else
                    {
                        item = new AppUsageRecord(entry.getProcessName());
                        item.setFirstTime(start);
                        statsStorage.insertRecord(null, item, CpuDataDao.TableType.PROCESSCPUSTATS, 5);
                    }
                }
            }
        }
        else
        {
            // cpustats table empty, insert all items
            for (ItemData temp : results)
            {
                // Hidden entries are skipped here as in the branch above, so only visible rows get
                // a cleaning stamp.
                if (temp != null && temp.getVisible())
                {
                    AppUsageRecord item = new AppUsageRecord(((UsageStats2)temp).getProcessName());
                    item.setFirstTime(start);
                    statsStorage.insertRecord(null, item, CpuDataDao.TableType.PROCESSCPUSTATS, 5);
                }
            }
        }
    }

    /**
     * Has two paths. Without cpu stats it rescans memory and adds newly running processes to the
     * restart list with a shared size; with cpu stats it updates the stored memory record and
     * rebuilds the last-cleaning list. Both return the shared results list.
     */
    public ArrayList<ItemData> getRestartList()
    {
        statsStorage.initTable(CpuDataDao.TableType.PROCESSRESTARTLIST, 5);
        if (!useCpuStats)
        {
            // This local processCount starts from peakMemory and is raised to the size stored on
            // the first restart entry; for example, peak 180000 and stored 200000 give 200000.
            int processCount = getPeakMemory();

            HashMap<String, ProcessEntry> restartMap = new HashMap<String, ProcessEntry>();
            ArrayList<Object> restartList = statsStorage.loadRecords(CpuDataDao.TableType.PROCESSRESTARTLIST, 5);
            // index the stored restart list entries by name
            if (restartList != null && !restartList.isEmpty())
            {
                ProcessEntry entry = (ProcessEntry) restartList.get(0);
                if (entry.getSize() > processCount) processCount = entry.getSize();

                for (Object item : restartList)
                {
                    if (cancelled) break;
                    entry = (ProcessEntry) item;
                    restartMap.put(entry.getName(), entry);
                }
            }

            // Memory scan only; it also sets baseline to the PSS of processes already in the
            // restart list.
            collectProcesses(false, false, true);
            if (cancelled) return results;

            ArrayList<ItemData> resultsCopy = new ArrayList<ItemData>();
            resultsCopy.addAll(results);
            for (ItemData temp : resultsCopy)
            {
                UsageStats2 item = (UsageStats2) temp;
                if (item != null)
                {
                    // add if not already in list
                    if (!restartMap.containsKey(item.getProcessName()))
                    {
                        // add to list
                        ProcessEntry entry = new ProcessEntry(item.getProcessName(), processCount);
                        // Only names missing from the stored map are inserted, so each running
                        // process is recorded once, with the size computed above.
                        statsStorage.insertRecord(null, entry, CpuDataDao.TableType.PROCESSRESTARTLIST, 5);
                    }

                    // add the recorded load of this process to the total share
                    if (weights.containsKey(item.getProcessName()))
                    {
                        // A weight from addUsageStats counts only if its process is running now;
                        // for example, weights 3.0 and 5.0 with only the first process present add
                        // 3.0.
                        totalShare = totalShare + weights.get(item.getProcessName());
                    }
                }
                if (cancelled) break;
            }

            resultsCopy.clear();
            // Weights are cleared even for processes that were not found, so each addUsageStats
            // batch counts once at most.
            weights.clear();
            restartMap.clear();

            // store the entries again with the updated size
            if (restartList != null && !restartList.isEmpty())
            {
                // Every stored entry gets the new size and is written back, so the size read from
                // the first entry never drops between calls.
                for (Object item : restartList)
                {
                    if (cancelled) break;
                    ((ProcessEntry) item).setSize(processCount);
                }
                statsStorage.insertRecords(restartList, CpuDataDao.TableType.PROCESSRESTARTLIST, 5);
                restartList.clear();
            }

            // Caches the size so getProcessCount skips the database while the value is nonzero.
            setProcessCount(processCount);
        }
        else
        {
            long txNow = MemoryUtil.getTotalMemory(context);
            long txAvailable = MemoryUtil.getAvailableMemory(context);
            // Current used memory, computed as total minus available.
            long txCurrent = txNow - txAvailable;
            TrafficCount record = null;
            statsStorage.initTable(CpuDataDao.TableType.PROCESSRESTARTCPUSTATS, 5);
            ArrayList<Object> rebootStats = statsStorage.loadRecords(CpuDataDao.TableType.PROCESSRESTARTCPUSTATS, 5);
            if (rebootStats != null && !rebootStats.isEmpty())
            {
                record = (TrafficCount) rebootStats.get(0);
                // Lowers the stored value to the current usage, or sets it when it is 0, so it
                // holds the lowest usage seen; for example, stored 1500 with current 1200 becomes
                // 1200, while current 1800 leaves 1500.
                if (record.getTxBytes() > txCurrent || record.getTxBytes() == 0L)
                {
                    record.setTxBytes(txCurrent);
                    baseline = txCurrent;
                }
            }
            // A missing record is created with the current time and usage; an existing one is
            // written back with the current time in its rx field.
            if (record == null)
            {
                record = new TrafficCount(System.currentTimeMillis(), txCurrent);
                statsStorage.insertRecord(null, record, CpuDataDao.TableType.PROCESSRESTARTCPUSTATS, 5);
            }
            else
            {
                record.setRxBytes(System.currentTimeMillis());
                statsStorage.updateRecord(record, CpuDataDao.TableType.PROCESSRESTARTCPUSTATS, 5);
            }

            // Fills results. Its scan reloads this record and sets baseline from the tx value.
            getLastCleaningList();
        }

        return results;
    }

    /**
     * Clears what addUsageStats and getRestartList accumulate; call it before a new batch so
     * totals do not carry over.
     */
    public void resetTotals()
    {
        totalUsage = 0f;
        totalShare = 0f;
        weights.clear();
    }

    /**
     * Zeroes usedMemory so that the next memory scan differs from it and recomputes percent,
     * unless that scan's sum is also 0.
     */
    public void resetPercent()
    {
        usedMemory = 0L;
        percent = 0;
    }

    /**
     * Gives -1 when no list is returned or the list holds at most one process, and the count
     * otherwise; for example, 1 process gives -1 and 7 give 7.
     */
    public static int countRunningProcesses(Context context)
    {
        int count = -1;
        CpuUsageMonitor tempLister = new CpuUsageMonitor();
        List<ActivityManager.RunningAppProcessInfo> list = tempLister.getRunningProcesses(context);
        if (list != null)
        {
            if (list.size() > 1) count = list.size();
            list.clear();
        }

        return count;
    }

    /**
     * Reads the size from the first restart entry only while the cached value is 0, then raises
     * the result to peakMemory. collectProcesses uses this value as the reference amount for the
     * memory score.
     */
    public int getProcessCount()
    {
        if (context != null && processCount == 0)
        {
            ArrayList<Object> entries = null;
            statsStorage.initTable(CpuDataDao.TableType.PROCESSRESTARTLIST, 5);
            entries = statsStorage.loadRecords(CpuDataDao.TableType.PROCESSRESTARTLIST, 5);

            // fetch count from database
            if (entries != null && !entries.isEmpty())
            {
                ProcessEntry entry = (ProcessEntry) entries.get(0);
                if (entry.getSize() > processCount)
                {
                    processCount = entry.getSize();
                }

                entries.clear();
            }
        }

        // never report less than the peak memory value
        if (peakMemory > processCount)
        {
            processCount = peakMemory;
        }

        return processCount;
    }

    /**
     * Each call with a positive value overwrites peakMemory, so the value follows the latest
     * reading rather than the highest one.
     */
    public long getUsedMemory()
    {
        if (usedMemory > 0) peakMemory = (int)usedMemory;
        return usedMemory;
    }

    public long getBaseline()
    {
        return baseline;
    }

    public int getPeakMemory()
    {
        return peakMemory;
    }

    public int getPercent()
    {
        return percent;
    }

    /**
     * Records one cpu sample together with the battery state. Unlike saveCpuData, updated readings
     * restart their snapshot with resetSnapshot instead of accumulating, and every stored reading
     * ends up stamped with the same lastUpdate.
     */
    public void refreshCpuStats()
    {
        // skip when charging or when cpu stats are in use
        boolean isCharging = BatteryHelper.isCharging(context);
        if (useCpuStats || isCharging)
        {
            return;
        }

        // get current cpu stats
        CpuStats cpuStats = getCpuSnapshot();
        // get currently running processes
        if (processLister == null) processLister = new CpuUsageMonitor();
        List<ActivityManager.RunningAppProcessInfo> processes = processLister.getRunningProcesses(context);
        // Built before updateBatteryState runs, so the sample times come from buildEntries' own
        // clock and not from lastUpdate.
        ArrayList<CpuReading> entries = buildEntries(processes);
        if (processes != null) processes.clear();

        updateBatteryState();
        // insert or update existing cpu records
        statsStorage.initTable(CpuDataDao.TableType.CPUDATA, 5);
        ArrayList<Object> updatedEntries = new ArrayList<Object>();
        for (CpuReading item : entries)
        {
            if (cancelled) break;

            // update statistics calculations
            CpuReading record = (CpuReading) statsStorage.loadCpuDataByAppName(item.getName(), 5);
            // An existing reading takes the fresh process and wall times and recomputes its load
            // against the whole-cpu total; getCpuSnapshot never returns null, so cpuStats can be
            // dereferenced here.
            if (record != null)
            {
                // The reading's cpuPercent field receives the battery level, and buildCpuIndex
                // later reads it back as peakPercent.
                record.setCpuPercent(batteryLevel);
                record.setTimestamp(lastUpdate);
                CpuStats currentStats = item.getStats();
                CpuStats storedStats = record.getStats();
                if (currentStats != null && storedStats != null)
                {
                    storedStats.setCurrentTime(currentStats.getCurrentTime());
                    storedStats.setTotalTime(currentStats.getTotalTime());
                    storedStats.updateLoad(cpuStats.getTotalTime());
                    storedStats.updateSmoothedLoad();
                    storedStats.updateAverageLoad();
                    storedStats.resetSnapshot();
                }

                updatedEntries.add(record);
            }
            else
            {
                // A new reading starts from the current whole-cpu time, so its first load is
                // measured from this sample.
                item.setCpuPercent(batteryLevel);
                item.setTimestamp(lastUpdate);
                CpuStats currentStats = item.getStats();
                if (cpuStats != null && currentStats != null)
                {
                    currentStats.resetSnapshot();
                    currentStats.setPrevWallTime(cpuStats.getTotalTime());
                }
                statsStorage.insertRecord(null, item, CpuDataDao.TableType.CPUDATA, 5);
            }
        }
        // Updated readings are written in one batch; new readings were inserted one at a time
        // above.
        if (updatedEntries.size() > 0) statsStorage.insertRecords(updatedEntries, CpuDataDao.TableType.CPUDATA, 5);

        // stamp all other stored records with the current battery state
        updatedEntries = statsStorage.loadRecords(CpuDataDao.TableType.CPUDATA, 5);
        if (updatedEntries != null && updatedEntries.size() > 0)
        {
            boolean update = false;
            for (Object item : updatedEntries)
            {
                if (cancelled) break;

                CpuReading cpuRecord = (CpuReading) item;
                // Records not touched in this pass carry an older timestamp and get the current
                // battery state too; the batch write happens only if at least one record changed.
                if (cpuRecord != null && cpuRecord.getTimestamp() != lastUpdate)
                {
                    update = true;
                    cpuRecord.setCpuPercent(batteryLevel);
                    cpuRecord.setTimestamp(lastUpdate);
                }
            }
            if (update) statsStorage.insertRecords(updatedEntries, CpuDataDao.TableType.CPUDATA, 5);
            updatedEntries.clear();
        }

        entries.clear();
    }

    /**
     * Rebuilds the name index and totalCpuTime from the CPUDATA table; when names repeat, only the
     * first record counts. peakPercent and peakTime come from the first record in load order that
     * has a positive cpuPercent and a positive timestamp, so records that saveCpuData set to
     * timestamp 0 while charging are never chosen.
     */
    public void buildCpuIndex()
    {
        // reset private variables
        totalCpuTime = 0L;
        peakPercent = 0f;
        peakTime = 0L;

        // clear map
        entriesByName.clear();

        // get cpu stats from database table
        statsStorage.initTable(CpuDataDao.TableType.CPUDATA, 5);
        ArrayList<CpuReading> tempList = (ArrayList<CpuReading>) (ArrayList) statsStorage.loadRecords(CpuDataDao.TableType.CPUDATA, 5);
        if (tempList != null)
        {
            CpuStats cpuStats = null;
            for (CpuReading temp : tempList)
            {
                if (cancelled) break;

                if (temp != null && !entriesByName.containsKey(temp.getName()))
                {
                    cpuStats = temp.getStats();
                    if (cpuStats != null)
                    {
                        totalCpuTime = totalCpuTime + cpuStats.getAccumulated();
                    }

                    // add to map
                    entriesByName.put(temp.getName(), temp);

                    if (peakPercent == 0f && peakTime == 0L)
                    {
                        if (temp.getCpuPercent() > 0f && temp.getTimestamp() > 0L)
                        {
                            peakPercent = temp.getCpuPercent();
                            peakTime = temp.getTimestamp();
                        }
                    }
                }
            }
        }
    }

    public boolean isCharging()
    {
        return charging;
    }

    public float getBatteryLevel()
    {
        return batteryLevel;
    }

    public long getLastUpdate()
    {
        return lastUpdate;
    }

    public float getPeakPercent()
    {
        return peakPercent;
    }

    public long getPeakTime()
    {
        return peakTime;
    }

    public void setProcessCount(int count)
    {
        processCount = count;
    }

    /**
     * Returns this reading's share of the accumulated cpu time of all indexed readings; for
     * example, 250 out of a total of 1000 gives 25. Returns -1 when the total is 0 or below, and 0
     * when the name is not indexed or has no stats. The index is built only when empty, so newer
     * readings need buildCpuIndex or clearCaches before they count.
     */
    public float getCpuPercent(String name)
    {
        float result = -1f;

        // update cached values for battery
        updateBatteryState();

        // get accumulated total time for all apps
        if (entriesByName.size() == 0) buildCpuIndex();
        if (totalCpuTime > 0L)
        {
            result = 0f;

            // get map item based on name
            if (entriesByName.containsKey(name))
            {
                CpuStats cpuStats = entriesByName.get(name).getStats();
                if (cpuStats != null)
                {
                    result = cpuStats.getAccumulated() * 100f / totalCpuTime;
                    if (result < 0f) result = 0f;
                }
            }
        }

        return result;
    }

    /**
     * Stores the settings on every call but builds the formatter only the first time, so later
     * calls do not change how ram text is formatted. The value returned by formatWithBase is not
     * used.
     */
    public void configure(String url, String user, String key)
    {
        serviceUrl = url;
        serviceUser = user;
        serviceKey = key;
        if (usageScaler == null)
        {
            usageScaler = new SizeFormatter(serviceUrl, serviceUser, serviceKey);
            usageScaler.formatWithBase(0f,1,1024);
        }
    }

    private void clearCpuIndex()
    {
        if (entriesByName != null)
        {
            entriesByName.clear();
        }
    }

    private void clearWeights()
    {
        if (weights != null)
        {
            weights.clear();
        }
    }

    private void clearResults()
    {
        if (results != null)
        {
            results.clear();
        }
    }

    /**
     * Current load over the current window as a percentage; for example, load 30 over a window of
     * 120 gives 25. Returns 0 when the name is unknown or either value is not positive.
     */
    private float getCpuRatio(String name)
    {
        CpuReading readingCopy = null;
        CpuStats statsCopy = null;
        float load = 0f;
        float elapsed = 0f;
        float ratio = 0f;

        if (entriesByName.size() == 0) buildCpuIndex();
        if (entriesByName != null && entriesByName.containsKey(name))
        {
            readingCopy = entriesByName.get(name);
            if (readingCopy != null)
            {
                statsCopy = readingCopy.getStats();
                if (statsCopy != null)
                {
                    load = statsCopy.getCurrentLoad();
                    elapsed = statsCopy.getCurrentWindow();
                    if (load > 0f && elapsed > 0f)
                    {
                        ratio = 100f * load / elapsed;
                    }
                }
            }
        }
        return ratio;
    }

    /**
     * Writes one cpu sample per running process into CPUDATA. Existing readings take the new
     * times, recompute their load and call accumulate, which feeds the accumulated time used by
     * getCpuPercent; unknown processes are inserted with the whole-cpu time as their starting
     * point.
     */
    private void saveCpuData(List<ActivityManager.RunningAppProcessInfo> processes)
    {
        CpuStats cpuStats = getCpuSnapshot();
        ArrayList<CpuReading> entries = buildEntries(processes);
        updateBatteryState();
        statsStorage.initTable(CpuDataDao.TableType.CPUDATA, 5);

        if (entries != null)
        {
            // insert or update existing cpu records
            ArrayList<Object> updatedEntries = new ArrayList<Object>();
            for (CpuReading item : entries)
            {
                if (cancelled) break;
                // update statistics calculations
                CpuReading record = (CpuReading) statsStorage.loadCpuDataByAppName(item.getName(), 5);
                if (record != null)
                {
                    CpuStats currentStats = item.getStats();
                    CpuStats storedStats = record.getStats();
                    if (currentStats != null && storedStats != null)
                    {
                        storedStats.setCurrentTime(currentStats.getCurrentTime());
                        storedStats.setTotalTime(currentStats.getTotalTime());
                        storedStats.updateLoad(cpuStats.getTotalTime());
                        storedStats.updateSmoothedLoad();
                        storedStats.updateAverageLoad();
                        storedStats.accumulate();
                    }

                    if (charging) item.setTimestamp(0);
                    updatedEntries.add(record);
                }
                else
                {
                    CpuStats currentStats = item.getStats();
                    if (cpuStats != null && currentStats != null)
                    {
                        currentStats.setPrevWallTime(cpuStats.getTotalTime());
                    }
                    statsStorage.insertRecord(null, item, CpuDataDao.TableType.CPUDATA, 5);
                }
            }
            if (updatedEntries.size() > 0) statsStorage.insertRecords(updatedEntries, CpuDataDao.TableType.CPUDATA, 5); // normal cpu data
            updatedEntries.clear();
            entries.clear();
        }

        // While charging, every stored reading whose timestamp differs from lastUpdate gets
        // timestamp 0, which keeps it out of the peak selection in buildCpuIndex.
        if (charging)
        {
            // reset the timestamp of all records not updated just now
            ArrayList<Object> updatedEntries = statsStorage.loadRecords(CpuDataDao.TableType.CPUDATA, 5);
            if (updatedEntries != null && updatedEntries.size() > 0)
            {
                boolean update = false;
                for (Object item : updatedEntries)
                {
                    if (cancelled) break;
                    CpuReading cpuRecord = (CpuReading) item;
                    if (cpuRecord != null && cpuRecord.getTimestamp() != lastUpdate)
                    {
                        update = true;
                        cpuRecord.setTimestamp(0);
                    }
                }
                if (update) statsStorage.insertRecords(updatedEntries, CpuDataDao.TableType.CPUDATA, 5);
                updatedEntries.clear();
            }
        }
    }

    /**
     * Creates one CpuReading per process, all sharing one wall-clock time. The process cpu time is
     * set only when it is positive, so an unreadable pid keeps the CpuStats default. A null list
     * gives an empty list, and cancelling gives a shorter one.
     */
    private ArrayList<CpuReading> buildEntries(List<ActivityManager.RunningAppProcessInfo> processes)
    {
        CpuReading item = null;
        CpuStats stats = null;
        long cpuTime = 0L;
        long currentTime = 0L;
        ArrayList<CpuReading> entries = new ArrayList<CpuReading>();

        if (processLister == null) processLister = new CpuUsageMonitor();
        if (processes != null)
        {
            currentTime = System.currentTimeMillis();
            for (ActivityManager.RunningAppProcessInfo info : processes)
            {
                if (cancelled) break;
                item = new CpuReading();
                stats = new CpuStats();

                cpuTime = processLister.getProcessCpuTime(info.pid);
                if (cpuTime > 0L)
                {
                    stats.setTotalTime(cpuTime);
                }
                stats.setCurrentTime(currentTime);

                item.setName(info.processName);
                item.setStats(stats);
                entries.add(item);
            }
        }

        return entries;
    }

    /**
     * Called before each stamping pass so that batteryLevel, charging and lastUpdate describe the
     * same moment.
     */
    private void updateBatteryState()
    {
        batteryLevel = (float) BatteryHelper.getBatteryLevel(context);
        charging = BatteryHelper.isCharging(context);
        lastUpdate = System.currentTimeMillis();
    }

    /**
     * Never returns null: a failed read gives a default CpuStats, so callers can always read its
     * total time.
     */
    private CpuStats getCpuSnapshot()
    {
        if (processLister == null) processLister = new CpuUsageMonitor();
        CpuStats stats = processLister.readCpuStats();
        if (stats == null)
        {
            stats = new CpuStats();
        }
        return stats;
    }

    /**
     * Rebuilds results from the running processes. getDetails looks up the label and uid of each
     * entry once, tempSave writes a cpu sample and rebuilds the cpu index first, and getMem reads
     * PSS and checks it against the restart list. Without an activity manager it returns at once
     * and changes nothing.
     */
    private void collectProcesses(boolean getDetails, boolean tempSave, boolean getMem)
    {
        UsageStats2 item = null;
        ArrayList<UsageStats2> tempList = new ArrayList<UsageStats2>();
        String ourPackage = "";
        long sum = 0L;
        long previousSum = 0L;
        HashMap<String, ProcessEntry> restartMap = null;

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return;

        // Loaded before scanning so the memory of known processes can be summed into previousSum.
        if (getMem)
        {
            restartMap = new HashMap<String, ProcessEntry>();
            ArrayList<Object> restartList = null;
            statsStorage.initTable(CpuDataDao.TableType.PROCESSRESTARTLIST, 5);
            restartList = statsStorage.loadRecords(CpuDataDao.TableType.PROCESSRESTARTLIST, 5);
            // index the stored restart list entries by name
            if (restartList != null && !restartList.isEmpty())
            {
                for (Object item2 : restartList)
                {
                    if (cancelled) break;
                    restartMap.put(((ProcessEntry) item2).getName(), (ProcessEntry) item2);
                }
                restartList.clear();
            }
        }

        if (processLister == null) processLister = new CpuUsageMonitor();
        List<ActivityManager.RunningAppProcessInfo> processes = processLister.getRunningProcesses(context);

        // The sample must be saved before buildCpuIndex runs, so that getCpuRatio below sees this
        // scan's readings.
        if (tempSave)
        {
            saveCpuData(processes);
            buildCpuIndex();
        }

        final PackageManager pm = context.getPackageManager();
        if (pm != null && processes != null)
        {
            try
            {
                ourPackage = context.getPackageName();
                if (ourPackage == null) ourPackage = "";
                for (ActivityManager.RunningAppProcessInfo info2 : processes)
                {
                    if (cancelled) break;

                    // skip own process
                    if (ourPackage.equals(info2.processName))
                    {
                        continue;
                    }
                    // skip allowed packages, kill our crash reporter process
                    else if (info2.processName.contains("com.telrodor") || info2.processName.contains("com.fsecure") || info2.processName.contains("com.nero"))
                    {
                        // Processes whose names contain one of the three fragments are left out of
                        // the list; of these, only the crash reporter process named here is
                        // killed.
                        if (info2.processName.equals("telrodor.com.simplibooster:background_crash"))
                        {
                            ProcessCleaner.killProcess(context, info2.pid, info2.processName);
                        }
                        continue;
                    }

                    // reuse the existing entry or create a new one
                    item = findEntry(info2.processName);
                    // Entries from the last scan are reused, so a reused entry keeps its label
                    // and uid; the process id held in rank is refreshed on every scan.
                    if (item == null)
                    {
                        item = new UsageStats2(info2.processName,false,true);
                        item.setSlot(2);
                        item.setProcessName(info2.processName);
                        item.setRank(info2.pid);
                        item.setCpuLoad(0f);
                        item.setRam(0f);
                        item.setCpuPercent(0f);
                    }
                    item.setRank(info2.pid);

                    // Runs only while getPid is negative. The lookup stores the uid through
                    // setPid, and a uid is not negative, so a reused entry is looked up once. The
                    // process name is used as the package name, and a failed lookup falls back to
                    // it as the label.
                    if (getDetails && item.getPid() < 0)
                    {
                        try
                        {
                            final ApplicationInfo ai = pm.getApplicationInfo(item.getProcessName(), PackageManager.GET_META_DATA);
                            item.setLabel((String) pm.getApplicationLabel(ai));
                        }
                        catch (final PackageManager.NameNotFoundException ignore)
                        {
                            item.setLabel(item.getProcessName());
                        }
                        item.setPid(info2.uid);
                    }

                    if (getMem)
                    {
                        // get pss of the process
                        item.setRam((float) MemoryUtil.getProcessPss(am, item.getRank()));
                        // Ram text is formatted with no decimals, and only after configure has
                        // created the formatter.
                        if (usageScaler != null) item.setRamText(usageScaler.formatWithDecimals(item.getRam(), 0));
                        sum += item.getRam();

                        // check if entry exists in restartlist
                        if (restartMap != null && restartMap.containsKey(item.getProcessName()))
                        {
                            previousSum += item.getRam();
                        }
                    }

                    if (tempSave)
                    {
                        // set cpu values
                        item.setCpuPercent(getCpuRatio(item.getProcessName()));
                        // The cpu load is replaced by the accumulated share only when it is
                        // negative, or when it is 0 while the ratio is positive; for example, load
                        // 0 with ratio 12 takes getCpuPercent's value, which is -1 when no time is
                        // recorded.
                        if (item.getCpuLoad() < 0f || (item.getCpuLoad() <= 0f && item.getCpuPercent() > 0f))
                        {
                            item.setCpuLoad(getCpuPercent(item.getProcessName()));
                        }
                    }
                    else if (!tempSave)
                    {
                        // Without a sample, negative loads such as the -1 from getCpuPercent are
                        // shown as 0.
                        if (item.getCpuLoad() < 0f)
                        {
                            item.setCpuLoad(0f);
                        }
                    }

                    if (item.getLabel().isEmpty()) item.setLabel(item.getProcessName());
                    tempList.add(item);
                }
                // A RuntimeException in the loop keeps the entries gathered so far, and they still
                // replace results below.
                processes.clear();
            }
            catch (RuntimeException e)
            {
                e.printStackTrace();
            }
        }

        if (restartMap != null && restartMap.size() > 0) restartMap.clear();    // free up memory

        // memory of processes already known from the restart list
        baseline = previousSum;

        // copy values
        results.clear();
        // results is swapped only after the loop, so findEntry saw the previous scan throughout;
        // processes that stopped running drop out here.
        for (UsageStats2 temp : tempList)
        {
            if (cancelled) break;
            results.add(temp);
        }
        tempList.clear();

        if (peakMemory == 0 && usedMemory > 0)
        {
            peakMemory = (int) usedMemory;
        }

        // percent is recomputed only when the PSS sum changed. Example: when getProcessCount gives
        // 0, the reference is usedMemory itself; a sum of 300000 with baseline 100000 gives 200000
        // * 100 / 200000 = 100, and with usedMemory at a tenth of total memory on a 4 GiB device
        // the result is 100 * 0.1 * 2 = 20.
        if (usedMemory != sum)
        {
            usedMemory = sum;
            int total = getProcessCount();
            int user = total > 0 ? total : (int)usedMemory;

            // share of memory used above the baseline
            long headroom = user - baseline;
            float percentage = (float)((usedMemory - baseline) * 100f / headroom);

            // scale by the share of total memory and by the device memory size
            long totalSize = MemoryUtil.getTotalMemory(context);
            float factor = (float) ((double) usedMemory / totalSize);
            float value = percentage * factor * getMemoryFactor(totalSize);
            // Values above 100 are capped at 100 before rounding.
            percent = Math.round(value > 100f ? 100f : value);
        }
    }

    /**
     * Builds entries from foreground usage time. Both modes reuse entries from results through
     * findEntry and set each cpu load to its share of the summed foreground time; for example, 30
     * s and 90 s give 25 and 75. Returns an empty list without a context.
     */
    private ArrayList<ItemData> scanByMode(ScanMode mode)
    {
        ArrayList<ItemData> tempList = new ArrayList<ItemData>();
        long usedPeriod = 0L;
        long startTime = 0L;
        PackageInfo packageinfo = null;

        if (context == null) return tempList;

        if (this.processLister == null) this.processLister = new CpuUsageMonitor();
        if (mode == ScanMode.INSTALLATION)
        {
            try
            {
                packageinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
            if (packageinfo != null)
            {
                usedPeriod = packageinfo.firstInstallTime;
                usedPeriod -= 2; // 2 ms marginal
                // The period passed to getUsageStats is the time since installation plus 2 ms; for
                // example, an install 1000 ms ago gives 1002.
                startTime = System.currentTimeMillis() - usedPeriod;    // msecs since installation date
                HashMap<String, AppUsageRecord> usageStats = this.processLister.getUsageStats(context, startTime);
                if (usageStats != null && usageStats.size() > 0)
                {
                    // combined sum should be used as total value
                    long totalSum = 0L;
                    for (AppUsageRecord item : usageStats.values())
                    {
                        String packageName = item.getPackageName();
                        // exclude own allowed packagenames
                        if (packageName.contains("com.telrodor") || packageName.contains("com.fsecure") || packageName.contains("com.nero")) continue;
                        totalSum += item.getForegroundTime();
                    }

                    for (AppUsageRecord item : usageStats.values())
                    {
                        String packageName = item.getPackageName();
                        // exclude own allowed packages
                        if (packageName.contains("com.telrodor") || packageName.contains("com.fsecure") || packageName.contains("com.nero")) continue;

                        UsageStats2 stats = findEntry(packageName);
                        if (stats == null)
                        {
                            // add a new record
                            stats = new UsageStats2(packageName,false,true);
                            stats.setSlot(0);
                            stats.setProcessName(packageName);
                        }
                        stats.setCpuLoad(item.getForegroundTime() * 100f / totalSum); // percentage for UI
                        tempList.add(stats);
                    }
                    usageStats.clear();
                }
            }
        }
        else
        {
            ArrayList<Object> rebootStats = null;
            statsStorage.initTable(CpuDataDao.TableType.PROCESSRESTARTCPUSTATS, 5);
            rebootStats = statsStorage.loadRecords(CpuDataDao.TableType.PROCESSRESTARTCPUSTATS, 5);
            if (rebootStats != null && !rebootStats.isEmpty())
            {
                // baseline takes the tx value of the stored restart record, which getRestartList
                // keeps at the lowest usage seen.
                baseline = ((TrafficCount) rebootStats.get(0)).getTxBytes();
                rebootStats.clear();
            }

            ArrayList<Long> dateList = new ArrayList<Long>();
            HashMap<String, Long> usageMap = new HashMap<String, Long>();
            AppUsageRecord record = null;
            long currentTime = System.currentTimeMillis();

            // load values from the cpustats database table
            this.statsStorage.initTable(CpuDataDao.TableType.PROCESSCPUSTATS, 5);
            ArrayList<Object> usageList = this.statsStorage.loadRecords(CpuDataDao.TableType.PROCESSCPUSTATS, 5);
            if (usageList != null && usageList.size() > 0)
            {
                // get list of unique timestamps
                for (Object item : usageList)
                {
                    // Only stamps from the last 24 hours become windows, but usageMap keeps every
                    // package's stamp; when a package has several records, the last one loaded
                    // wins.
                    record = (AppUsageRecord) item;
                    long timestamp = record.getFirstTime();
                    if (currentTime - timestamp < (long) (24 * 3600 * 1000)) // only if within 24h
                    {
                        if (!dateList.contains(timestamp))
                        {
                            dateList.add(timestamp);
                        }
                    }
                    usageMap.put(record.getPackageName(), record.getFirstTime());
                }
                usageList.clear();
            }

            // always include the last 24 hours
            dateList.add(currentTime - (long) (24 * 3600 * 1000));

            // sort timestamps (newest first)
            sortTimes(false, dateList);

            // from newest timestamp, iterate through usagestats list
            HashMap<String, AppUsageRecord> results = new HashMap<String, AppUsageRecord>();
            String ourPackage = context.getPackageName();
            for (Long date : dateList)
            {
                // startTime is the length of the window reaching back to date. Dates are sorted
                // newest first, so the shortest window is queried first and a package is taken
                // from the first window it appears in.
                startTime = currentTime - (long) date.longValue();
                HashMap<String, AppUsageRecord> usageStatsMap = this.processLister.getUsageStats(context, startTime);
                if (usageStatsMap != null && usageStatsMap.size() > 0)
                {
                    // first kill our crash reporter process
                    for (AppUsageRecord item : usageStatsMap.values())
                    {
                        if (cancelled) break;
                        String packageName = item.getPackageName();
                        // The crash reporter is matched as the own package name plus its process
                        // suffix, and it only gets a background kill request.
                        if (packageName.equals(ourPackage + ":background_crash"))
                        {
                            ProcessCleaner.killProcess(context, -1, packageName);
                        }
                    }

                    for (AppUsageRecord item : usageStatsMap.values())
                    {
                        if (cancelled) break;
                        String packageName = item.getPackageName();
                        // exclude allowed packages
                        if (ourPackage.equals(packageName)) continue;
                        else if (packageName.contains("com.telrodor") || packageName.contains("com.fsecure") || packageName.contains("com.nero")) continue;

                        // only add if not already in list and used since the stored timestamp of the package
                        if (!results.containsKey(packageName))
                        {
                            // A package with a stored stamp is skipped in every window that starts
                            // before that stamp; with a stamp 2 h ago it can only come from the 2
                            // h window, not the 5 h or 24 h ones. Packages without a stamp are
                            // taken from any window.
                            if (usageMap.containsKey(packageName))
                            {
                                long timestamp = (long) usageMap.get(packageName);
                                // skip if date is older than the stored timestamp of the package
                                if (date.longValue() < timestamp) continue;
                            }
                            results.put(packageName, item);
                        }
                    }
                    usageStatsMap.clear();
                }
            }
            dateList.clear();
            usageMap.clear();

            // calculate percentages
            long vtResults = 0L;
            for (AppUsageRecord item : results.values())
            {
                vtResults = vtResults + item.getForegroundTime();
            }

            // add AppUsageRecord to ArrayList<ItemData>
            for (AppUsageRecord item : results.values())
            {
                // get or create new UsageStats2 object
                String packageName = item.getPackageName();
                // findEntry reads the field list, not the local results map declared above with
                // the same name.
                UsageStats2 stats = findEntry(packageName);
                if (stats == null)
                {
                    stats = new UsageStats2(packageName,false,true);
                    stats.setSlot(0);
                    stats.setProcessName(packageName);
                }
                // Share of the foreground time of all selected packages, computed as in
                // installation mode.
                stats.setCpuLoad(item.getForegroundTime() * 100f / vtResults);

                // get user application name (label) and set
                PackageManager pm = context.getPackageManager();
                if (pm != null)
                {
                    try
                    {
                        final ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                        stats.setLabel((String) pm.getApplicationLabel(ai));
                    }
                    catch (final PackageManager.NameNotFoundException ignore)
                    {
                        stats.setLabel(packageName);
                    }
                }

                tempList.add(stats);
            }
            results.clear();
        }

        return tempList;
    }

    /**
     * Sorts in place; with ascending false the order is reversed, so the largest time comes first.
     */
    public void sortTimes(final boolean ascending, ArrayList<Long> dataList)
    {
        Collections.sort(dataList, new Comparator()
        {
            public int compare(Object object1, Object object2)
            {
                return compareSortTimes((Long) object1, (Long) object2);
            }

            public int compareSortTimes(Long param1, Long param2)
            {
                return compareTimes(param1, param2, ascending);
            }
        });
    }

    /**
     * Returns 1, -1 or 0 as in ascending order and flips the sign for descending; for example, 5
     * against 3 gives 1 ascending and -1 descending.
     */
    protected int compareTimes(long gl1, long gl2, boolean ascending)
    {
        int result = 0;
        if (gl1 > gl2)
        {
            result = 1;
        }
        else if (gl1 < gl2)
        {
            result = -1;
        }
        if (!ascending)
        {
            result = result * (-1);
        }
        return result;
    }

    /**
     * Returns 1 plus a start value that scales the memory percent by device size. The thresholds
     * are 512 MiB and 4 GiB when the argument is in bytes. Examples: 512 MiB or less gives 3.5, 2
     * GiB gives 2 + 1.5 * 2048 / 3584 ≈ 2.86, and 4 GiB or more gives 2.
     */
    private static float getMemoryFactor(long available)
    {
        float result = 1f;
        float start = (float) 2.5;

        if (available > (long) (512) * (long) (1024) * (long) (1024))
        {
            long limit = (long) (4096) * (long) (1024) * (long) (1024);
            if (available >= limit)
            {
                start = (float) 1;
            }
            else
            {
                // Falls linearly from the start value to 1 over the 3584 MiB span between the two
                // thresholds. At 600 MiB this is 1 + 1.5 * 3496 / 3584 ≈ 2.46.
                start = (float) (1f + (start - 1f) * (double) (limit - available) / (limit - ((long) (512) * (long) (1024) * (long) (1024))));
            }
        }
        result = result + start;

        return result;
    }

    /**
     * Linear search of the results field by process name, and every element must be a UsageStats2.
     * Cancelling returns null, so callers then create a new entry.
     */
    private UsageStats2 findEntry(String name)
    {
        UsageStats2 item = null;
        for (ItemData temp : results)
        {
            if (cancelled) break;
            item = (UsageStats2) temp;
            if (item.getProcessName().equals(name)) return item;
        }
        return null;
    }

    /**
     * Tests each entry as a substring, so a name made of a protected entry plus a suffix counts as
     * protected; a null name throws NullPointerException.
     */
    private static boolean isProtected(String packageName)
    {
        boolean inProtectedList = false;
        // protected from removal
        for (String item : PROTECTED_PACKAGES)
        {
            if (packageName.contains(item))
            {
                inProtectedList = true;
                break;
            }
        }
        return inProtectedList;
    }
}
