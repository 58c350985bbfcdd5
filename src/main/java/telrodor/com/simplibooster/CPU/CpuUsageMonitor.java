/*
 * Gathers CPU and process data from one run of the top command, from the kernel's /proc/stat and
 * /proc/<pid>/stat files, and from the ActivityManager and UsageStatsManager services.
 * readTopOutput parses top's rows into TopProcess objects held in a shared list. getProcesses
 * exposes that list, and getRunningProcesses falls back on it when the service reports fewer than
 * two processes. readCpuStats turns the first /proc/stat line into a fresh CpuStats, and
 * getUsageStats builds AppUsageRecord entries keyed by package name.
 */
package telrodor.com.simplibooster.CPU;

import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import telrodor.com.app.DeviceUtils;

/**
 * CPU usage monitoring toolkit.
 */
public class CpuUsageMonitor
{
    /**
     * Checked inside the parsing loops; once it is true, they stop and keep what was gathered so
     * far.
     */
    private boolean cancelled = false;
    private String text = "";
    private int count = 0;
    private List<String> columns = null;
    /**
     * Set by readTopOutput from the first nonempty line of top output. totalTicks becomes their
     * sum each time that line is parsed, and all three keep their old values when no such line is
     * read.
     */
    private int userTicks = 0;
    private int systemTicks = 0;
    private int totalTicks = 0;
    /**
     * Rows kept by the latest readTopOutput call. The list is cleared at the start of each call
     * and getProcesses hands out this same object, so a later call empties lists that callers
     * still hold.
     */
    private List<TopProcess> processes = null;

    public CpuUsageMonitor()
    {
        processes = new ArrayList<TopProcess>();
    }

    public List<TopProcess> getProcesses()
    {
        return processes;
    }

    /**
     * Runs top once and returns its text: the first nonempty line, followed by each later line
     * looked at, joined with no separator. A nonempty appName skips rows that lack it and ends
     * reading after the first row that has it. A cpu of 1 ends reading at the first row whose CPU%
     * is 0. Rows after the header are stored only when their name contains a dot. An I/O error
     * simply ends reading.
     */
    public String readTopOutput(int cpu, String appName)
    {
        if (processes != null)
            processes.clear();
        else
            processes = new ArrayList<TopProcess>();

        String result = "";
        BufferedReader reader = null;
        // This local header list shadows the columns field, which this method leaves untouched.
        ArrayList<String> columns = null;
        Process process = null;

        try
        {
            process = Runtime.getRuntime().exec("top -n 1");

            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line = "";
            // Skips leading blank lines. A null read means top gave no output, so result stays
            // empty and the tick parsing below is skipped.
            while (line.isEmpty() && !cancelled)
            {
                line = reader.readLine();
                if (line == null)
                {
                    line = "";
                    break;
                }

                result = line;
            }

            if (!result.isEmpty())
            {
                // Here line equals result, the first nonempty line, and its first two integers are
                // taken as user and system ticks.
                Scanner scanner = DeviceUtils.numberScanner(line);
                if (scanner.hasNext())
                    userTicks = scanner.nextInt();

                if (scanner.hasNext())
                    systemTicks = scanner.nextInt();

                totalTicks = userTicks + systemTicks;
            }

            boolean done = false;
            while ((line = reader.readLine()) != null && !cancelled)
            {
                TopProcess proc;
                Scanner scanner;
                // Only the first line that names all four of PID, CPU%, PCY and Name becomes the
                // header. Its tokens, in order, say which field each later token fills. Lines
                // before it go into the returned text but are not parsed.
                if (columns == null && line.contains("PID") && line.contains("CPU%") && line.contains("PCY") && line.contains("Name"))
                {
                    columns = new ArrayList<String>();
                    scanner = DeviceUtils.scannerWithEscapedDelimiter(line, "");
                    while (scanner.hasNext() && !cancelled)
                        columns.add(scanner.next());
                }
                else if (columns != null)
                {
                    // With an app filter, rows that don't match are dropped entirely and are not
                    // even added to the returned text.
                    if (appName != null && !appName.isEmpty() && !line.contains(appName))
                        continue;

                    // If we are scanning for a specific app ...
                    if (appName != null && !appName.isEmpty() && line.contains(appName))
                        done = true;

                    proc = new TopProcess();
                    scanner = DeviceUtils.scannerWithEscapedDelimiter(line, "");

                    // Walks header and row tokens in step, so a row shorter than the header leaves
                    // its remaining fields at their defaults. A column that fails to parse is
                    // skipped by the catch below without ending the row.
                    for (int i = 0; i < columns.size(); ++i)
                    {
                        if (!scanner.hasNext() || cancelled)
                            break;

                        try
                        {
                            String col = columns.get(i);
                            switch (col)
                            {
                                case "PID":
                                    proc.setPid(scanner.nextInt());
                                    break;

                                case "PR":
                                    proc.setPriority(scanner.nextInt());
                                    break;

                                case "NI":
                                    // Currently not used.
                                    scanner.next();
                                    break;

                                case "CPU%":
                                    String cpuStr = scanner.next();
                                    // Drops the last character before parsing, so "12%" gives 12.
                                    proc.setCpuPercent(Integer.parseInt(cpuStr.substring(0, cpuStr.length() - 1)));
                                    break;

                                case "S":
                                    proc.setState(scanner.next());
                                    break;

                                case "#THR":
                                    proc.setThreads(scanner.nextInt());
                                    break;

                                case "VSS":
                                    String vssStr = scanner.next();
                                    // Same trimming as CPU%, so "1024K" gives 1024.
                                    proc.setVssKb(Integer.parseInt(vssStr.substring(0, vssStr.length() - 1)));
                                    break;

                                case "RSS":
                                    String rssStr = scanner.next();
                                    proc.setRssKb(Integer.parseInt(rssStr.substring(0, rssStr.length() - 1)));
                                    break;

                                case "PCY":
                                    proc.setPolicy(scanner.next());
                                    break;

                                case "USER":
                                    proc.setUser(scanner.next());
                                    break;

                                case "UID":     // Alternative to USER
                                    proc.setUser(scanner.next());
                                    break;

                                case "Name":
                                    proc.setName(scanner.next());
                                    break;

                                default:
                                    break;
                            }
                        }
                        catch (Exception e)
                        {
                            // Ignore parsing errors of a single column.
                        }
                    }

                    // With cpu set to 1, this row ends the scan and is not stored. A row with no
                    // CPU% that could be parsed also counts as 0.
                    if (proc.getCpuPercent() == 0 && cpu == 1)
                        done = true;
                    else
                    {
                        String name = proc.getName();
                        if (name != null && !name.isEmpty())
                        {
                            // Rows with an empty name, or with no dot in the name, are left out of
                            // processes.
                            if (name.contains("."))
                                processes.add(proc);
                        }
                    }
                }

                // Lines are joined with no separator, so line boundaries are lost in the returned
                // text.
                result += line;

                if (done)
                    break;
            }

            if (columns != null)
                columns.clear();
        }
        catch (IOException e)
        {
            // Return whatever has been read so far.
        }
        finally
        {
            try
            {
                if (reader != null)
                    reader.close();
            }
            catch (IOException e)
            {
                // Ignore ...
            }

            // Destroying top here ends the child process even when reading stopped early or
            // failed.
            if (process != null)
                process.destroy();
        }

        return result;
    }

    /**
     * Returns null when /proc/stat yields no tokens. Otherwise the non-idle tick sum becomes the
     * total, and the idle ticks go to cachedValue.
     */
    public CpuStats readCpuStats()
    {
        CpuStats stats = null;

        String[] toks = readProcStat();
        if (toks != null)
        {
            stats = new CpuStats();
            stats.setTotalTime(totalCpuTime(toks));
            stats.setCachedValue(idleCpuTime(toks));
        }

        return stats;
    }

    /**
     * Asks ActivityManager first. On null or fewer than two entries, top runs once with no app
     * filter and no early stop. Each stored row becomes a RunningAppProcessInfo that carries only
     * pid and processName, appended to whatever the service returned. The result is never null.
     */
    public List<ActivityManager.RunningAppProcessInfo> getRunningProcesses(Context context)
    {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> rapil = null;

        // Retrieve the list of running processes.
        if (am != null)
            rapil = am.getRunningAppProcesses();

        // If the list is null or has fewer than two entries, then check if we can get some more
        // data from the 'top' command ...
        if (rapil == null || rapil.size() < 2)
        {
            if (rapil == null)
                rapil = new ArrayList<ActivityManager.RunningAppProcessInfo>();

            this.readTopOutput(0, "");
            List<TopProcess> procs = new ArrayList<TopProcess>(getProcesses());     // NOTE: Work on a copy!

            // Top rows are added only when there are at least two, so a single row is not
            // appended.
            if (procs != null && procs.size() >= 2)
            {
                for (TopProcess proc : procs)
                {
                    if (this.cancelled)
                        break;

                    ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
                    process.pid = proc.getPid();
                    process.processName = proc.getName();

                    rapil.add(process);
                }
            }

            procs.clear();
        }

        return rapil;
    }

    /**
     * Integer.MAX_VALUE asks for every running service. Returns null when ctx or the
     * ActivityManager is null.
     */
    public static List<ActivityManager.RunningServiceInfo> getRunningServices(Context ctx)
    {
        List<ActivityManager.RunningServiceInfo> lrsi = null;

        if (ctx != null)
        {
            ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null)
                lrsi = am.getRunningServices(Integer.MAX_VALUE);
        }

        return lrsi;
    }

    /**
     * Adds the utime and stime ticks from /proc/<pid>/stat, or returns 0 when that file gives too
     * few fields.
     */
    public long getProcessCpuTime(int pid)
    {
        String[] toks = readProcessStat(pid);
        return processCpuTime(toks);
    }

    /**
     * Returns an empty map below API 21, when the service is missing, or when nothing qualifies.
     * The window runs from elapsed milliseconds before now up to now, so an elapsed of 3600000
     * covers the last hour.
     */
    public HashMap<String, AppUsageRecord> getUsageStats(Context ctx, long elapsed)
    {
        HashMap<String, AppUsageRecord> usages = new HashMap<String, AppUsageRecord>();

        if (Build.VERSION.SDK_INT >= 21)
        {
            UsageStatsManager sm = (UsageStatsManager)ctx.getSystemService(Context.USAGE_STATS_SERVICE);
            if (sm != null)
            {
                long now = Calendar.getInstance().getTimeInMillis();
                long then = now - elapsed;
                Map<String, UsageStats> stats = sm.queryAndAggregateUsageStats(then, now);

                if (stats != null && stats.size() > 0)
                {
                    for (UsageStats usageStats : stats.values())
                    {
                        AppUsageRecord us;

                        long foregroundTime = usageStats.getTotalTimeInForeground();
                        long lastTime = usageStats.getLastTimeStamp();
                        // An entry counts only if it had foreground time and was last used inside
                        // the window.
                        if (foregroundTime > 0 && lastTime > then)
                        {
                            String appName = usageStats.getPackageName();
                            // Entries that share a package are merged: their foreground times add
                            // up, and the last one read sets lastUsed.
                            if (usages.containsKey(appName))
                            {
                                us = usages.get(appName);
                                us.setForegroundTime(us.getForegroundTime() + foregroundTime);
                                us.setLastUsed(lastTime);
                            }
                            else
                            {
                                us = new AppUsageRecord(appName);
                                us.setForegroundTime(foregroundTime);
                                us.setLastUsed(lastTime);
                                usages.put(appName, us);
                            }
                        }
                    }

                    // Clears the map the service returned, once its values have been copied.
                    stats.clear();
                }
            }
        }

        return usages;
    }

    /**
     * Reads only the first line of /proc/stat, the aggregate cpu line, split on single spaces.
     * Returns null on an I/O error or an empty line.
     */
    private String[] readProcStat()
    {
        String[] toks = null;
        RandomAccessFile reader = null;
        try
        {
            reader = new RandomAccessFile("/proc/stat", "r");
            String line = reader.readLine();
            if (!line.isEmpty())
                toks = line.split(" ");
        }
        catch (IOException ex)
        {
        }
        finally
        {
            try
            {
                if (reader != null)
                    reader.close();
            }
            catch (IOException ex)
            {
            }
        }

        return toks;
    }

    private long totalCpuTime(String[] toks)
    {
        long val = 0;

        // Index 0 is the cpu label and index 1 is the empty token left by the two spaces after it,
        // so counting starts at 2. Index 5, the idle field, is left out. Example: "cpu  10 2 5 100
        // 3 0 1" gives 10+2+5+3+0+1 = 21, with idle 100.
        for (int i = 2; i < toks.length; ++i)
        {
            if (i == 5)
                continue;

            val += Long.parseLong(toks[i]);
        }

        return val;
    }

    private long idleCpuTime(String[] toks)
    {
        // Index 5 is the idle tick count, with the same token layout as totalCpuTime.
        return Long.parseLong(toks[5]);
    }

    /**
     * Same read as readProcStat, but for the per-process stat line, whose space-split fields feed
     * processCpuTime.
     */
    private String[] readProcessStat(int pid)
    {
        String[] toks = null;

        String pn = "/proc/" + pid + "/stat";
        RandomAccessFile reader = null;
        try
        {
            reader = new RandomAccessFile(pn, "r");
            String line = reader.readLine();
            if (!line.isEmpty())
                toks = line.split(" ");
        }
        catch (IOException ex)
        {
        }
        finally
        {
            try
            {
                if (reader != null)
                    reader.close();
            }
            catch (IOException ex)
            {
            }
        }

        return toks;
    }

    /**
     * Sums the tokens at indexes 13 and 14 (utime and stime); 0 when toks is null or too short.
     */
    private long processCpuTime(String[] toks)
    {
        long val = 0;

        if (toks != null && toks.length >= 16)
            val = Long.parseLong(toks[13]) + Long.parseLong(toks[14]);

        return val;
    }
}
