/*
 * Holds one app's package record: its version code and version name, package and installer names,
 * data directory, first-install and last-update times, and cache, data and code sizes. Each field
 * has a plain getter and setter with no checks, so nulls and negative values are stored as given.
 * A new object reports zeros and empty strings until its setters are called. Nothing here combines
 * the three sizes into a total.
 */
package telrodor.com.simplibooster.CPU;

/**
 * Tiny class to contain detail records
 * about an app.
 *
 */
public class AppDetail
{
    /**
     * Package details for one app. Numbers default to 0 and strings to "".
     */
    private int versionCode = 0;
    private String packageName = "";
    private String versionName = "";
    private String installerName = "";
    private String dataDir = "";
    private long firstInstallTime = 0;
    private long lastUpdateTime = 0;
    private long cacheSize = 0;
    private long dataSize = 0;
    private long codeSize = 0;

    public int getVersionCode() { return versionCode; }
    public void setVersionCode(int code) { versionCode = code; }

    public String getPackageName() { return packageName; }
    public void setPackageName(String pkgName) { packageName = pkgName; }

    public String getVersionName() { return versionName; }
    public void setVersionName(String verName) { versionName = verName; }

    public String getInstallerName() { return installerName; }
    public void setInstallerName(String insName) { installerName = insName; }

    public String getDataDir() { return dataDir; }
    public void setDataDir(String dir) { dataDir = dir; }

    public long getFirstInstallTime() { return firstInstallTime; }
    public void setFirstInstallTime(long time) { firstInstallTime = time; }

    public long getLastUpdateTime() { return lastUpdateTime; }
    public void setLastUpdateTime(long time) { lastUpdateTime = time; }

    public long getCacheSize() { return cacheSize; }
    public void setCacheSize(long size) { cacheSize = size; }

    public long getDataSize() { return dataSize; }
    public void setDataSize(long size) { dataSize = size; }

    public long getCodeSize() { return codeSize; }
    public void setCodeSize(long size) { codeSize = size; }
}
