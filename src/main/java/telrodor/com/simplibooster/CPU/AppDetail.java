package telrodor.com.simplibooster.CPU;

/**
 * Tiny class to contain detail records
 * about an app.
 *
 */
public class AppDetail
{
    /**
     * Package details for one app. Only versionCode can be read back here; the other fields are
     * only set. Numbers default to 0 and strings to "".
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

    public void setPackageName(String pkgName) { packageName = pkgName; }

    public void setVersionName(String verName) { versionName = verName; }

    public void setInstallerName(String insName) { installerName = insName; }

    public void setDataDir(String dir) { dataDir = dir; }

    public void setFirstInstallTime(long time) { firstInstallTime = time; }

    public void setLastUpdateTime(long time) { lastUpdateTime = time; }

    public void setCacheSize(long size) { cacheSize = size; }

    public void setDataSize(long size) { dataSize = size; }

    public void setCodeSize(long size) { codeSize = size; }
}
