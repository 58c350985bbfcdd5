/*
 * Holds one app's usage figures: its uid and package name, time stamps, time totals, an active
 * flag, and running sums for rate and load. Besides plain setters, the add methods (addTimes,
 * addVisibleTime, addServiceTime, addRate and addLoad) let a caller grow totals over many samples
 * instead of replacing them. getUsageStats in CpuUsageMonitor fills in only the package name,
 * foreground time and last-used stamp.
 */
package telrodor.com.simplibooster.CPU;

/**
 * Container of usage statistics for
 * a given Android app.
 *
 */

public class AppUsageRecord
{
    private int uid = 0;
    private String packageName = "";
    private long firstTime = 0;
    private long startTime = 0;
    private long endTime = 0;
    private long backgroundTime = 0;            // The amount of time the app was in the background.
    private long foregroundTime = 0;            // The amount of time the app was in the foreground.
    private long lastUsed = 0;

    private long interactiveTime = 0;
    private long launchTime = 0;
    private long visibleTime = 0;
    private long serviceTime = 0;
    private boolean active = false;

    /**
     * rateSum and rateCount change together only through addRate. Setting either one alone changes
     * the average that getAverageRate reports.
     */
    private float rateSum = 0;
    private long rateCount = 0;

    private long peakTime = 0;
    private long idleTime = 0;

    private float loadSum = 0;

    public AppUsageRecord()
    {
    }

    public AppUsageRecord(String pkgName)
    {
        packageName = pkgName;
    }

    public int getUid()
    {
        return uid;
    }

    public void setUid(int nId)
    {
        uid = nId;
    }

    public String getPackageName()
    {
        return packageName;
    }

    public void setPackageName(String pkgName)
    {
        packageName = pkgName;
    }

    public long getFirstTime()
    {
        return firstTime;
    }

    public void setFirstTime(long time)
    {
        firstTime = time;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public void setStartTime(long time)
    {
        startTime = time;
    }

    public long getEndTime()
    { return endTime; }

    public void setEndTime(long time)
    {
        endTime = time;
    }

    public long getBackgroundTime()
    {
        return backgroundTime;
    }

    public void setBackgroundTime(long time)
    {
        backgroundTime = time;
    }

    public long getForegroundTime() { return foregroundTime; }

    public void setForegroundTime(long  time) { foregroundTime = time; }

    public long getLastUsed() { return lastUsed; }

    public void setLastUsed(long time) { lastUsed = time; }

    public long getInteractiveTime() { return interactiveTime; }

    public void setInteractiveTime(long time) { interactiveTime = time; }

    /**
     * Adds to the interactive and launch totals in one call, leaving every other total alone.
     */
    public void addTimes(long itime, long ltime)
    {
        interactiveTime += itime;
        launchTime += ltime;
    }

    public long getLaunchTime() { return launchTime; }

    public void setLaunchTime(long time) { launchTime = time; }

    public long getVisibleTime() { return visibleTime; }

    public void setVisibleTime(long time) { visibleTime = time; }

    public void addVisibleTime(long time)
    {
        visibleTime += time;
    }

    public void setServiceTime(long time)
    {
        serviceTime = time;
    }

    public void addServiceTime(long time)
    {
        serviceTime += time;
    }

    public boolean isActive() { return active; }

    public void setActive(boolean yes) { active = yes; }

    public float getRateSum() { return rateSum; }

    /**
     * The long count is widened to float for the division. Before any addRate call the count is 0,
     * so the result is NaN, or infinity if a nonzero sum was set.
     */
    public float getAverageRate() { return rateSum / rateCount; }

    public void setRateSum(float sum) { rateSum = sum; }

    /**
     * Each added rate raises the count by exactly one, so the average stays the mean of the rates
     * added since the last setRateCount or setRateSum.
     */
    public void addRate(float rate)
    {
        rateCount++;
        rateSum += rate;
    }

    public long getRateCount() { return rateCount; }

    public void setRateCount(long count) { rateCount = count; }

    public long getPeakTime() { return peakTime; }

    public void setPeakTime(long time) { peakTime = time; }

    public long getIdleTime() { return idleTime;}

    public void setIdleTime(long time) { idleTime = time; }

    public float getLoadSum() { return loadSum; }

    public void setLoadSum(float sum) { loadSum = sum; }

    /**
     * Only the sum grows here. Unlike rates, no count is kept for loads, so no average can be
     * taken from this class alone.
     */
    public void addLoad(float load)
    {
        loadSum += load;
    }
}
