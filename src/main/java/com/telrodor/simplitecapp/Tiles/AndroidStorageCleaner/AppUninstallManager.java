/*
 * Keeps the list of removable apps and drives their removal through the system delete screen.
 * loadInstalledItems turns ApplicationInfo entries into AppStorageItem objects with a cache size
 * and a CPU or usage figure, runs them through CleanupAnalyzer and then copies them into items.
 * Uninstalling is a handshake: uninstallItem posts an event and polls until onUninstallResult
 * clears the uninstalling flag, and startUninstall records which package that result belongs to.
 * The volatile cancelled flag, set by cancel, stops the loading, waiting and removal loops, and
 * nothing here sets it back to false.
 */
package com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.telrodor.simplitecapp.GUI.TelrodorApp;
import com.telrodor.simplitecapp.LeftOverInfo;
import telrodor.com.app.DeviceUtils;
import telrodor.com.app.ItemData;
import telrodor.com.dispatch.EventDispatcher;
import telrodor.com.simplibooster.UsageStats2;
import telrodor.com.simplibooster.CPU.CPUUsageService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// holds the list of installed applications and handles their uninstallation
public class AppUninstallManager {
    private Activity activity = null;
    /**
     * Only cleared by stopAndClear; loadInstalledItems uses its own parameter of the same name
     * instead.
     */
    List<ApplicationInfo> installedApps = null;
    private ArrayList<ItemData> items = null;
    private StorageCleaner iconProvider = null;
    private CPUUsageService cpuService = null;
    private ArrayList<LeftOverInfo> sortedItems = null;
    /**
     * These flags are volatile so the polling loop in uninstallItem sees what onUninstallResult
     * writes from another thread.
     */
    private volatile boolean uninstalling = false;
    private volatile boolean uninstallSucceeded = false;
    /**
     * Set by startUninstall and checked by onUninstallResult.
     */
    private String pendingPackage = "";
    /**
     * Changed only when CleanupAnalyzer reports an antivir count above 1; otherwise it keeps its
     * old value, starting at 0.
     */
    private int highlightIndex = 0;
    private volatile boolean cancelled = false;

    public AppUninstallManager(Activity activity, StorageCleaner iconProvider) {
        this.activity = activity;
        this.items = new ArrayList<>();
        this.iconProvider = iconProvider;
        cpuService = new CPUUsageService(this.activity);
    }

    public void stopAndClear() {
        // Cancel comes first so any loop still running stops before the lists are emptied.
        cancel();
        resetState();
        if(sortedItems != null) {
            sortedItems.clear();
        }
        if(installedApps != null) {
            installedApps.clear();
        }
    }

    public void resetState() {
        // clearList also just clears items, so both calls empty the same list.
        clearList();
        clearItems();
    }

    public void clearList() {
        clearItems();
    }

    public void cancel() {
        cancelled = true;
    }

    public ArrayList<ItemData> getItems() {
        return items;
    }

    public int getHighlightIndex() {
        return highlightIndex;
    }

    public void setHighlightIndex(int highlightIndex) {
        this.highlightIndex = highlightIndex;
    }

    public void setInstalledApps(List<ApplicationInfo> apps) {
        this.installedApps = apps;
    }

    // application uninstallation
    public boolean uninstallItem(EventDispatcher eventDispatcher, ItemData itemInfo) {
        // The flag is raised before the event is posted, so a result that arrives at once cannot
        // be overwritten by a later true.
        uninstalling = true;
        // With no dispatcher nothing is posted, and only onUninstallResult, cancel or a failed
        // wait can end the loop below.
        if(eventDispatcher != null) {
            eventDispatcher.postWithPayload("UninstallApp", ((AppStorageItem) itemInfo).getPackageName());
        }
        // wait until the uninstall result arrives, give up if waiting fails
        while(uninstalling && !cancelled) {
            // A false return from waitWithTimeout ends the wait as a failure and skips the package
            // check below.
            if(!DeviceUtils.waitWithTimeout(100, 25)) {
                uninstalling = false;
                uninstallSucceeded = false;
                return false;
            }
        }
        // remove the item from the list if the package is gone
        if(!isPackageInstalled(((AppStorageItem)itemInfo).getPackageName())) {
            removeItem(((AppStorageItem) itemInfo).getPackageName());
        }
        // After a cancel this returns whatever an earlier result left in uninstallSucceeded.
        return (uninstallSucceeded);
    }

    // start the system uninstall activity for the package
    public void startUninstall(Activity activity, String packageName) {
        // The package is recorded even when the activity is finishing and no delete screen opens.
        pendingPackage = packageName;
        if (!activity.isFinishing()) {
            String packageURI = "package:"+packageName;
            Intent intent = new Intent(android.content.Intent.ACTION_DELETE, Uri.parse(packageURI));
            // Request code 1; onUninstallResult has to be called once this screen returns, or
            // uninstallItem keeps waiting until a cancel or a failed wait.
            activity.startActivityForResult(intent, 1);
        }
    }

    // called when the uninstall activity has returned; records whether the package is gone
    public void onUninstallResult() {
        // Success means the package is gone, not that the activity returned OK; if the user backs
        // out, the package is still installed and the result counts as a failure.
        boolean installed = isPackageInstalled(pendingPackage);
        if(!installed) {
            uninstallSucceeded = true;
            uninstalling = false;
        }
        else {
            uninstallSucceeded = false;
            uninstalling = false;
        }
    }

    public static boolean isPackageInstalled(String packageName) {
        boolean installed = false;
        // A null or empty name, or a missing app context, counts as not installed.
        if(packageName != null && !packageName.isEmpty() && TelrodorApp.getAppContext() != null) {
            PackageManager pm = TelrodorApp.getAppContext().getPackageManager();
            try {
                // Flags 0 request no extra data; all that matters is whether the lookup throws.
                pm.getPackageInfo(packageName, 0);
                installed = true;
            } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            }
        }
        return installed;
    }

    public static String getInstallerPackage(String packageName) {
        // A null result from the package manager, meaning no installer was recorded, is turned
        // into an empty string.
        String installer = TelrodorApp.getApplicationInstance().getPackageManager().getInstallerPackageName(packageName);
        if(installer == null) {
            return "";
        }
        return installer;
    }

    // syncronous item removal
    public void removeItem(String packageName) {
        if(items != null && packageName != null && !packageName.isEmpty()) {
            // Each removal is followed straight away by break, so the for-each iterator never
            // moves on after the list changes and no ConcurrentModificationException is thrown.
            for (ItemData info : items) {
                if(cancelled) {
                    break;
                }
                // Matches on package name, whereas the adapter's markUninstalled matches on app
                // name.
                if (((AppStorageItem) info).getPackageName().equals(packageName)) {
                    items.remove(info);
                    break;
                }
            }
        }
    }

    public static void openAppDetails(Fragment fragment, String packageName) {
        try {
            // Nothing is started when the host activity is finishing.
            if (!fragment.getActivity().isFinishing()) {
                fragment.startActivityForResult(buildAppDetailsIntent(packageName), 0);
            }
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private static Intent buildAppDetailsIntent(String packageName) {
        final int apiLevel = Build.VERSION.SDK_INT;
        final Intent intent = new Intent();
        if (apiLevel >= 9) { // 2.3 and above
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + packageName));
        } else { // below 2.3
            // Below API 9 the installed-app details screen is opened by explicit component; the
            // extra's key is "pkg" on API 8 and the longer settings key on earlier levels.
            final String appPkgName = (apiLevel == 8 ? "pkg"
                    : "com.android.settings.ApplicationPkgName");
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra(appPkgName, packageName);
        }
        return intent;
    }

    private void clearItems() {
        if(items != null) {
            items.clear();
        }
    }

    // builds the item list from the given applications; nothing is added unless includeUserApps is set
    public void loadInstalledItems(boolean includeUserApps, List<ApplicationInfo> installedApps) {
        // Without an activity the previous items are left as they were.
        if (activity == null) {
            return;
        }
        ArrayList<ItemData> list = new ArrayList<>();
        PackageManager pm = activity.getPackageManager();
        if (pm != null) {
            try {
                // on API 24 and above the usage stats come from the CPU service, keyed by package name
                final String ownPackageName = activity.getPackageName();
                HashMap<String, UsageStats2> statsMap;
                statsMap = new HashMap<>();

                // statsMap stays empty below API 24, so ratio and grade are only filled in on
                // newer devices.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    ArrayList<ItemData> pppcpuStats = cpuService.fetchProcesses();
                    if (pppcpuStats != null && pppcpuStats.size() > 0) {
                        for (ItemData statsInfo : pppcpuStats) {
                            UsageStats2 stats = (UsageStats2) statsInfo;
                            // Keyed by process name but later looked up by package name, so only
                            // processes named after their package get a match.
                            statsMap.put(stats.getProcessName(), stats);
                        }
                    }
                }
                // now create the result list
                for (ApplicationInfo applicationInfo : installedApps) {
                    if(cancelled) {
                        break;
                    }
                    PackageInfo packageInfo = null;
                    try {
                        // A package removed since the list was taken is logged here and skipped
                        // further down because packageInfo stays null.
                        packageInfo = pm.getPackageInfo(applicationInfo.packageName, 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    // This check comes after the package lookup, so the lookup still runs for
                    // every entry even when nothing is added.
                    if(!includeUserApps) {
                        continue;
                    }
                    if(packageInfo == null) {
                        continue;
                    }
                    // filter out own and partner applications
                    if(ownPackageName.equals(packageInfo.packageName)) {
                        continue;
                    }
                    // don't get system apps
                    if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                        continue;
                    }
                    if ("nero".equals("fsecure") && packageInfo.packageName.contains("com.fsecure")) {
                        continue;
                    }

                    try {
                        AppStorageItem info = new AppStorageItem("", "", false, packageInfo);
                        info.setAppName(applicationInfo.loadLabel(pm).toString());
                        StorageCleanerItem cacheInfo = createItemInfo(packageInfo.packageName);
                        if (cacheInfo != null) {
                            // With no cache info the size keeps its default value.
                            info.setSize(cacheInfo.getGrandTotal());
                        }
                        if (cpuService != null) {
                            // before API 24 the CPU load is queried per package
                            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                float cpuLoad = cpuService.getProcessCpu(packageInfo.packageName);
                                info.setPercent(cpuLoad);
                            }
                            else {
                                if (statsMap.containsKey(packageInfo.packageName)) {
                                    UsageStats2 stats = statsMap.get(packageInfo.packageName);
                                    info.setRatio(stats.getPercentage());
                                    info.setGrade(stats.getGrade());
                                }
                            }
                        }
                        list.add(info);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }

                if(statsMap != null && statsMap.size() > 0) {
                    statsMap.clear();
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        // The analysis runs on the new list before it is copied into items, even when loading
        // stopped early or the list is empty.
        CleanupAnalyzer analyzer = new CleanupAnalyzer(activity);
        analyzer.analyze(list);
        int count = analyzer.getAntivirCount();
        if (count > 1) {
            setHighlightIndex(count);
        }
        // items is cleared and refilled rather than replaced, so callers holding the reference
        // from getItems see the new contents.
        clearItems();
        for (ItemData item : list) {
            // A cancel during this copy leaves items holding only the first part of the list.
            if(cancelled) {
                break;
            }
            items.add(item);
        }
        list.clear();
    }

    private StorageCleanerItem createItemInfo(String path) {
        // An empty package name gives no item; otherwise the item goes through the
        // StorageCleaner's loadCacheSize before loadInstalledItems reads getGrandTotal from it.
        if (!path.isEmpty()) {
            StorageCleanerItem cacheInfo = new StorageCleanerItem(path, null, false);
            cacheInfo.setPath(path);
            iconProvider.loadCacheSize(cacheInfo);
            return cacheInfo;
        }
        return null;
    }
}
