/*
 * Scans device storage for cleanable items and keeps each kind in its own list: per-app cache
 * sizes, download files, junk (thumbnails, temp and log files, installer packages, one app's cache
 * folders), large files, big images, and the files gathered by WhatsAppScanner. Instance scan
 * methods walk the paths from StoragePaths with LargeFileWalker, build WasteItem or
 * StorageCategory entries, stage them in local lists and copy them into the field lists, checking
 * the shared cancelled flag between items. Static variants build fresh lists without cancellation.
 * Large-file results are snapshotted, so after updateSizeThreshold a raised threshold only filters
 * the snapshot while a lowered one forces a new walk. App cache sizes come from the hidden
 * getPackageSizeInfo call made by reflection, whose callback fills a StorageCleanerItem and bumps
 * its count while the caller polls for up to 500 ms.
 */
package com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.FileTypes;
import com.telrodor.simplitecapp.GUI.BaseActivity;
import com.telrodor.simplitecapp.GUI.TelrodorApp;
import com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner.WasteItem.WasteType;
import com.telrodor.simplitecapp.util.AppSettings;
import com.telrodor.simplitecapp.util.Holder;
import com.telrodor.simplitecapp.util.ImageUtils;
import com.telrodor.simplitecapp.util.ScanTotals;
import com.telrodor.simplitecapp.util.ThumbnailLoader;
import com.telrodor.simplitecapp.util.WhatsAppScanner;
import telrodor.com.app.CleanStats;
import telrodor.com.app.DeviceUtils;
import telrodor.com.app.ItemData;
import telrodor.com.app.SizeFormatter;
import telrodor.com.app.StoragePaths;
import telrodor.com.app.StoragePaths.ScanScope;
import telrodor.com.storage.StorageStats;
import telrodor.com.storage.StorageUtils;
import telrodor.com.storage.StorageVolume;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.apache.commons.io.filefilter.SizeFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;

public class StorageCleaner {

    /**
     * Names the list an item came from when removeItem is called, and that list is skipped in the
     * cross-list removal; SHRINKFILE has no branch of its own, so it removes matches from every
     * list removeItem covers.
     */
    public enum CleanType { LARGEFILE, DOWNLOAD, WHATSAPP, WASTE, SHRINKFILE };

    /**
     * Tells scanLargeFiles what the last threshold change means: NONE before any change, NEW when
     * the threshold went below the lowest walked one or was forced, so a fresh walk is needed, and
     * CURRENT when filtering the snapshot is enough.
     */
    private enum ScanState { NONE, NEW, CURRENT };

    /**
     * Supplies the package manager, package name and cache directories for loadAppCacheSizes; when
     * it is null that method does nothing.
     */
    private Context context = null;

    /**
     * Thresholds in bytes, 2 MB by default. minimumSize is the lowest threshold a full scan has
     * used, currentSize is the latest higher threshold, and sizeThreshold is the one last applied
     * by a large-file scan.
     */
    private float minimumSize = SizeFormatter.megabyte * 2;
    private float currentSize = SizeFormatter.megabyte * 2;
    private float sizeThreshold = SizeFormatter.megabyte * 2;

    /**
     * Only set through setInstalledApps, which stores the caller's own list, so reset empties that
     * list for the caller as well.
     */
    List<ApplicationInfo> installedApps = null;

    /**
     * The result lists are created once in the constructor and afterwards only cleared and
     * refilled, so a reference returned by a getter follows later scans.
     */
    private ArrayList<ItemData> cacheItems = null;
    private ArrayList<ItemData> downloadItems = null;
    private ArrayList<ItemData> wasteItems = null;
    private ArrayList<ItemData> largeFiles = null;
    private ArrayList<ItemData> imageItems = null;
    /**
     * Null until the first full large-file walk, after which snapshotLargeFiles keeps every file
     * of at least minimumSize bytes here for scanLargeFiles to filter when the threshold is only
     * raised.
     */
    private ArrayList<ItemData> previousLargeFiles = null;
    private ArrayList<ItemData> whatsappItems = null;

    private long cleanableBytes = 0;
    private long usedBytes = 0;

    private ScanTotals storageInfo = null;

    private ScanState scanState = ScanState.NONE;
    private ArrayList<File> pendingFiles = new ArrayList<>();

    /**
     * Compression level used both for each image's estimated size in scanImageDir and by
     * isCleanable; nothing in this class changes it from HIGH.
     */
    private ImageUtils.CompressionLevel imageQuality = ImageUtils.CompressionLevel.HIGH;

    /**
     * Read at each loop step of the instance scans; the static helpers receive its value as a
     * Boolean argument at call time, so they see only the state at that moment.
     */
    private Boolean cancelled = false;

    public StorageCleaner(Context context) {
        // All result lists except previousLargeFiles start empty here; previousLargeFiles stays
        // null until snapshotLargeFiles first runs.
        this.cacheItems = new ArrayList<>();
        this.downloadItems = new ArrayList<>();
        this.wasteItems = new ArrayList<>();
        this.largeFiles = new ArrayList<>();
        this.imageItems = new ArrayList<>();
        this.whatsappItems = new ArrayList<>();
        this.context = context;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public void reset() {
        // The cancel flag is set first, so any scan loop that checks it stops at its next check.
        cancel();
        clearAllLists();
        // installedApps may still be null if setInstalledApps was never called.
        if (installedApps != null) {
            installedApps.clear();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public void clearAllLists() {
        // The large-file snapshot is emptied too, so the next scanLargeFiles does a full walk
        // whatever the scanState is.
        clearCacheItems();
        clearDownloadItems();
        clearWasteItems();
        clearLargeFiles();
        clearImageItems();
        clearWhatsappItems();
        clearPreviousLargeFiles();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public void cancel() {
        this.cancelled = true;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public ArrayList<ItemData> getCacheItems() {return this.cacheItems;}

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public ArrayList<ItemData> getDownloadItems() {return this.downloadItems;}

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public ArrayList<ItemData> getWasteItems() {return this.wasteItems;}

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public ArrayList<ItemData> getLargeFiles() {return  this.largeFiles;}

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public ArrayList<ItemData> getImageItems() {return  this.imageItems;}

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public ArrayList<ItemData> getWhatsappItems() {return this.whatsappItems; }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public void setInstalledApps(List<ApplicationInfo> apps) {
        this.installedApps = apps;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public void updateSizeThreshold(float size, boolean force) {
        // A size below the smallest threshold already walked means the snapshot lacks the smaller
        // files: with minimumSize at 2 MB, a size of 1 MB sets minimumSize to 1 MB and state NEW,
        // and the next scanLargeFiles walks the disk again. force does the same for any size, so
        // even a larger one becomes the new minimum.
        if (size < minimumSize || force) {
            this.minimumSize = size;
            scanState = ScanState.NEW;
        }
        else {
            // A size at or above minimumSize, say 10 MB while minimumSize is 2 MB, only sets
            // currentSize and CURRENT. The snapshot already holds every file of 2 MB or more, so
            // keeping those over 10 MB is enough.
            scanState = ScanState.CURRENT;
            this.currentSize = size;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public void loadAppCacheSizes(List<ApplicationInfo> list) {
        // Builds one StorageCleanerItem per app in list, except this app, and waits for each app's
        // sizes in turn. cacheItems is replaced only at the end, so it keeps its old contents
        // while sizes load. Each app can hold the thread for up to 500 ms, so 40 apps whose
        // callbacks never arrive take about 20 seconds.
        if (this.context != null) {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                Method getPackageSizeInfo = null;
                ArrayList<StorageCleanerItem> appList = new ArrayList<StorageCleanerItem>();
                try {
                    String self = context.getPackageName();
                    // getPackageSizeInfo is not in the public SDK, so it is looked up by
                    // reflection on the runtime class. If it is missing, the catch below leaves
                    // appList empty and cacheItems ends up cleared.
                    getPackageSizeInfo = pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);

                    // getPathPrefix cuts this app's own directories at its package name, so
                    // "/data/data/" plus the own package plus "/cache" gives "/data/data/". Other
                    // apps' paths are then built by appending their package names to that prefix.
                    String prefix1 = getPathPrefix(context.getCacheDir(), self);
                    String prefix2 = "";
                    String[] prefix3 = null;

                    // count is the number of label slots per item: slot 0 for the internal cache,
                    // slot 1 for code_cache from Lollipop on, and one slot per external cache dir
                    // written at index i + 2. On Lollipop with two external cache dirs it is 1 + 1
                    // + 2 = 4, slots 0 to 3.
                    int count = 1;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        prefix2 = getPathPrefix(context.getCodeCacheDir(), self);
                        ++count;
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // getExternalCacheDirs returns one entry per storage volume, and an entry
                        // can be null for a volume that is not available; getPathPrefix turns a
                        // null entry into an empty prefix.
                        File[] cacheDirs = context.getExternalCacheDirs();
                        if (cacheDirs != null && cacheDirs.length > 0) {
                            prefix3 = new String[cacheDirs.length];
                            for (int i = 0; i < cacheDirs.length; ++i) {
                                if (cancelled) break;
                                String prefix = getPathPrefix(cacheDirs[i], self);
                                prefix3[i] = prefix;
                            }
                            count += cacheDirs.length;
                        }
                    }
                    else {
                        // Before KitKat only the single primary external cache dir is available.
                        prefix3 = new String[1];
                        prefix3[0] = getPathPrefix(context.getExternalCacheDir(), self);
                        ++count;
                    }

                    // Apps are handled one at a time, and each fetchCacheSize call blocks until
                    // that app's sizes arrive or time out, so every item copied into cacheItems
                    // below has already been through its size query.
                    for (ApplicationInfo info : list) {
                        if (cancelled) break;
                        // The app's own package is skipped, so its cache is not listed here.
                        if (!self.equals(info.packageName)) {
                            try {
                                StorageCleanerItem appCacheItem = new StorageCleanerItem(info.packageName, null, false);
                                appCacheItem.setAppName(info.loadLabel(pm).toString());
                                appCacheItem.setPath(info.packageName);
                                appCacheItem.allocateLabels(count);
                                // An empty prefix means that directory was unavailable, and its
                                // label slot is left unset.
                                if (!prefix1.isEmpty()) {
                                    appCacheItem.setLabel(prefix1 + appCacheItem.getPath() + "/cache/", 0);
                                }
                                if (!prefix2.isEmpty()) {
                                    appCacheItem.setLabel(prefix2 + appCacheItem.getPath() + "/code_cache/", 1);
                                }
                                if (prefix3 != null) {
                                    for (int i = 0; i < prefix3.length; ++i) {
                                        if (cancelled) break;
                                        appCacheItem.setLabel(prefix3[i] + appCacheItem.getPath() + "/cache/", i + 2);
                                    }
                                }
                                appList.add(appCacheItem);
                                appCacheItem.setCount(0);
                                // Blocks until the size callback fires or 500 ms pass; the
                                // cancelled value passed is the one read at this moment.
                                fetchCacheSize(this.context, pm, getPackageSizeInfo, appCacheItem, cancelled);
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                                return;
                            }
                        }
                    }
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                // cacheItems is cleared only after all sizes are in, and the copy stops at the
                // cancel flag, so a cancel can leave it partly filled.
                clearCacheItems();
                for (StorageCleanerItem appCacheItem : appList) {
                    if (this.cancelled) break;
                    cacheItems.add(appCacheItem);
                }
                appList.clear();
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public void scanDownloads() {
        // Download items are cleared before the walk and appended one directory at a time, so the
        // list grows as each download root from the ALL_DOWNLOAD scope finishes.
        List<String> pathList = new ArrayList<String>();
        pathList.addAll(StoragePaths.getInstance().listScanPaths(ScanScope.ALL_DOWNLOAD));
        clearDownloadItems();
        for (String path : pathList) {
            if (cancelled) break;
            scanDownloadDir(new File(path));
        }
        pathList.clear();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public void scanJunkFiles() {
        List<String> pathList = new ArrayList<String>();
        pathList.addAll(StoragePaths.getInstance().listScanPaths(ScanScope.ALL));
        clearWasteItems();
        // All junk kinds collect in one staging list reached through the Holder, which the static
        // helpers cast back to ArrayList<WasteItem>. wasteItems is filled from it only after every
        // path is done. Items from scanFacebookCache come first, then for each path the
        // scanJunkDir items followed by the scanInstallers items.
        ArrayList<WasteItem> pendingWaste = new ArrayList<WasteItem>();
        Holder instHolder = new Holder();
        instHolder.value = pendingWaste;
        scanFacebookCache(instHolder, cancelled);
        for (String path : pathList) {
            if (cancelled) break;
            scanJunkDir(new File(path), instHolder, cancelled);
            scanInstallers(new File(path), instHolder, cancelled);
        }
        for (WasteItem item : pendingWaste) {
            if (cancelled) break;
            wasteItems.add(item);
        }
        pendingWaste.clear();
        pathList.clear();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public void scanLargeFiles() {
        // The snapshot branch is taken when an earlier full walk left files in previousLargeFiles
        // and the last threshold change did not go below the walked minimum. For example, after a
        // 2 MB walk, updateSizeThreshold(10 MB, false) leads here and keeps only the snapshot
        // files over 10 MB. A walk does not reset scanState, so while it stays NEW each call walks
        // again.
        if (previousLargeFiles != null &&
            previousLargeFiles.size() != 0 &&
            scanState != ScanState.NEW) {
            sizeThreshold = currentSize;
            clearLargeFiles();
            for (ItemData item : previousLargeFiles) {
                if (cancelled) break;
                // Every snapshot item is a WasteItem made by scanLargeFilesIn, so the cast holds.
                // The test here is strictly greater, while the walk kept files of at least
                // minimumSize bytes.
                if (((WasteItem)item).getSize() > sizeThreshold) {
                    largeFiles.add(item);
                }
            }

            // Pauses through DeviceUtils.waitWithTimeout with 500 and 125 before returning; the
            // filtered list is already complete at this point.
            DeviceUtils.waitWithTimeout(500, 125);
        }
        else {
            List<String> pathList = new ArrayList<String>();
            // The walk uses the ALL_WITHOUT_ASEC scope, unlike the junk and image scans, which use
            // ALL.
            pathList.addAll(StoragePaths.getInstance().listScanPaths(ScanScope.ALL_WITHOUT_ASEC));
            clearLargeFiles();
            for (String path : pathList) {
                if (cancelled) break;
                scanLargeFilesIn(new File(path));
            }
            pathList.clear();
            // sizeThreshold records the walked minimum, so getSizeThreshold reports the value the
            // current largeFiles list was built with.
            sizeThreshold = minimumSize;

            // The snapshot copies every file just found, so later raises of the threshold can
            // filter it without walking again; a cancel during the walk leaves a partial snapshot.
            snapshotLargeFiles();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public void scanImages() {
        // Images are cleared first and then added one directory at a time through scanImageDir,
        // which keeps only png, jpg and jpeg files of at least 1 MB.
        List<String> pathList = new ArrayList<String>();
        pathList.addAll(StoragePaths.getInstance().listScanPaths(ScanScope.ALL));
        clearImageItems();
        for (String path : pathList) {
            if (cancelled) break;
            scanImageDir(new File(path));
        }
        pathList.clear();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public void computeStorageStats() {
        List<File> volumes = StoragePaths.getInstance().getVolumeDirs();
        StorageStats stats = StorageUtils.getStorageStats(StoragePaths.getInstance().getExtraDirs(), volumes);
        // These two fields are written only here: usedBytes receives the primary volume's total
        // bytes and cleanableBytes its available bytes.
        usedBytes = stats.primaryTotalBytes;
        cleanableBytes = stats.primaryAvailableBytes;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public void scanWhatsapp() {
        // WhatsAppScanner gathers eight groups of files, which are combined into one list and
        // turned into WasteItems in a staging list. whatsappItems is cleared and refilled only
        // after all items are built, so the old list stays until then.
        ArrayList<WasteItem> pendingList = new ArrayList<WasteItem>();
        WhatsAppScanner information = new WhatsAppScanner();
        information.scanFiles();
        ArrayList<File> fileList = new ArrayList<File>();
        fileList.addAll(information.getDatabaseFiles());
        fileList.addAll(information.getProfilePictureFiles());
        fileList.addAll(information.getWallpaperFiles());
        fileList.addAll(information.getSentAudioFiles());
        fileList.addAll(information.getSentImageFiles());
        fileList.addAll(information.getProfilePhotoFiles());
        fileList.addAll(information.getVoiceNoteFiles());
        fileList.addAll(information.getSentVideoFiles());
        for (File file : fileList) {
            if (cancelled) break;
            // The item starts with empty strings; its name, path and label are all set below.
            WasteItem item = new WasteItem("", "", false);
            item.setDate(file.lastModified());
            item.setSize(file.length());
            item.setLabel(StoragePaths.getInstance().getFileType(file.getPath()));
            // Files of type crypt7 get a name built from the first three numbers that
            // DeviceUtils.numberScanner finds in the file name, so numbers 12, 3 and 45 give
            // whatsapp-backup-12-3-45. With fewer than three numbers, or a cancel while reading
            // them, the name becomes whatsapp-backup-main.
            if (item.getLabel().equals("crypt7")) {
                item.setFileName(file.getName());
                String version = "";
                Scanner scanner = DeviceUtils.numberScanner(item.getFileName());
                int count = 0;
                for (; count < 3 && scanner.hasNext() && !cancelled; ++count) {
                    version += "-" + scanner.next();
                }
                if (count < 3) {
                    version = "-main";
                }
                item.setFileName("whatsapp-backup" + version);
            }
            else {
                item.setFileName(file.getName());
            }
            item.setPath(file.getAbsolutePath());
            pendingList.add(item);
        }
        fileList.clear();
        clearWhatsappItems();
        for (WasteItem item : pendingList) {
            if (cancelled) break;
            whatsappItems.add(item);
        }
        pendingList.clear();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public void loadStorageInfo() {
        // Runs a separate WhatsAppScanner scan and keeps only its totals in storageInfo, without
        // touching whatsappItems.
        WhatsAppScanner scanResult = new WhatsAppScanner();
        scanResult.scanFiles();
        storageInfo = scanResult.computeTotals();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public void loadCacheSize(StorageCleanerItem item) {
        // Works like fetchCacheSize, but queryCacheSize looks up the package manager and the
        // reflective method itself. The loop reads the cancelled field on each pass, so the wait
        // also ends as soon as the field reads true.
        item.setCount(0);
        queryCacheSize(this.context, null, null, item);
        long startTime = System.currentTimeMillis();
        while (item.getCount() < 1 && System.currentTimeMillis() - startTime < 500 && !cancelled) {
            DeviceUtils.waitWithTimeout(1, 1);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public static void fetchCacheSize(Context context, PackageManager pm, Method method, StorageCleanerItem item, Boolean cancel) {
        // The count is zeroed first because the loop below waits for the size callback, or a
        // failed invoke, to raise it to at least 1. The wait is capped at 500 ms by
        // currentTimeMillis and polls through DeviceUtils.waitWithTimeout(1, 1). If no callback
        // arrives, the item keeps whatever sizes it had.
        item.setCount(0);
        queryCacheSize(context, pm, method, item);
        long startTime = System.currentTimeMillis();
        while (item.getCount() < 1 && System.currentTimeMillis() - startTime < 500 && !cancel) {
            DeviceUtils.waitWithTimeout(1, 1);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public StorageStats getStorageStats() {
        // Builds fresh stats from the extra and volume directories on every call; nothing is
        // cached.
        List<File> volumes = StoragePaths.getInstance().getVolumeDirs();
        return StorageUtils.getStorageStats(StoragePaths.getInstance().getExtraDirs(), volumes);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public long getFreePercent() {
        long result = 0;
        try {
            List<File> volumes = StoragePaths.getInstance().getVolumeDirs();
            StorageStats stats = StorageUtils.getStorageStats(StoragePaths.getInstance().getExtraDirs(), volumes);
            // Gives the available share of the total as a whole percentage, truncated: 25 of 100
            // GB gives 25, and 1 of 3 bytes gives 33. A zero total throws ArithmeticException,
            // which the catch turns into a result of 0, as it does for any other failure.
            result = stats.availableBytes * 100 / stats.totalBytes;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public float getSizeThreshold() {
        return this.sizeThreshold;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public static boolean hasStoragePermission(Activity parent) {
        // Any persisted URI permission counts, whichever tree it grants. Before Lollipop, or with
        // no activity, the answer is false.
        if (parent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return parent.getContentResolver().getPersistedUriPermissions().size() > 0;
        }
        return false;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public static void requestStoragePermission(Activity parent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (parent != null && !hasStoragePermission(parent)) {
                // Opens the system document-tree picker, whose result reaches the activity with
                // request code 4. Nothing is launched when a persisted grant already exists.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                parent.startActivityForResult(intent, 4);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public static boolean deleteDocument(Context context, String path) {
        // Goes through the document tree saved in the app settings. The result is whatever
        // delete reports after loading the document for the path, and before Lollipop it is
        // always false.
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Uri saved = null;
            CleanStats settings = AppSettings.getInstance().getSettings();
            if (settings != null) {
                saved = settings.getResultUri();
            }
            // With no saved settings, loadDocument receives a null URI.
            StorageVolume volume = new StorageVolume();
            volume.setPath(path);
            volume.loadDocument(context, saved);
            result = volume.delete();
        }
        return result;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public static boolean deleteFile(Context context, String path) {
        boolean result = false;

        // Null or empty paths return false. On Lollipop and later, any path that contains the
        // first volume directory's path goes through deleteDocument and the document-tree grant
        // instead of File.
        if (path != null && !path.isEmpty()) {
            List<File> volumes = StoragePaths.getInstance().getVolumeDirs();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                    volumes != null &&
                    volumes.size() > 0 &&
                    path.contains(volumes.get(0).toString())) {
                return deleteDocument(context, path);
            }
            else {
                File file = new File(path);
                // Directories are deleted only when empty; a directory whose listing returns null
                // is left alone.
                if (file.exists() && file.isFile()) {
                    if (file.delete()) {
                        result = true;
                    }
                }
                else if (file.exists() && file.isDirectory()) {
                    File[] listFiles = file.listFiles();
                    if (listFiles != null && listFiles.length == 0) {
                        if (file.delete()) {
                            result = true;
                        }
                    }
                }
                // A path that is gone afterwards counts as success, including one that never
                // existed, so deleting the same path twice returns true both times.
                if (!file.exists()) {
                    result = true;
                }
            }
        }

        return result;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public void removeItem(ItemData data, CleanType from) {
        // data is cast to WasteItem in every branch except this first one, so callers pass
        // WasteItems. For LARGEFILE the item is removed from the snapshot by equals, and
        // largeFiles is not changed by this branch.
        if (from == CleanType.LARGEFILE) {
            if (previousLargeFiles != null && previousLargeFiles.contains(data)) {
                previousLargeFiles.remove(data);
            }
        }
        else {
            if (previousLargeFiles != null) {
                // A match needs both the same summary and the same path, and only the first match
                // is removed from the snapshot and from largeFiles.
                String filepath = ((WasteItem)data).getPath();
                for (ItemData previousFile : previousLargeFiles) {
                    if (cancelled) break;
                    if (data.getSummary().equals(previousFile.getSummary())) {
                        if (filepath.equals(((WasteItem)previousFile).getPath())) {
                            // The break right after remove ends the for-each before its iterator
                            // is used on the changed list, which would otherwise throw
                            // ConcurrentModificationException.
                            previousLargeFiles.remove(previousFile);
                            if (largeFiles != null) {
                                largeFiles.remove(previousFile);
                            }
                            break;
                        }
                    }
                }
            }
        }
        // Downloads, whatsappItems and wasteItems are each searched the same way unless they are
        // the source list; cacheItems and imageItems are not touched here.
        if (from != CleanType.DOWNLOAD) {
            if (downloadItems != null) {
                String filepath = ((WasteItem)data).getPath();
                for (ItemData downloadFile : downloadItems) {
                    if (cancelled) break;
                    if (data.getSummary().equals(downloadFile.getSummary())) {
                        if (filepath.equals(((WasteItem) downloadFile).getPath())) {
                            downloadItems.remove(downloadFile);
                            break;
                        }
                    }
                }
            }
        }
        if (from != CleanType.WHATSAPP) {
            if (whatsappItems != null) {
                String filepath = ((WasteItem)data).getPath();
                for (ItemData whatsappFile : whatsappItems) {
                    if (cancelled) break;
                    if (data.getSummary().equals(whatsappFile.getSummary())) {
                        if (filepath.equals(((WasteItem) whatsappFile).getPath())) {
                            whatsappItems.remove(whatsappFile);
                            break;
                        }
                    }
                }
            }
        }
        if (from != CleanType.WASTE) {
            if (wasteItems != null) {
                String filepath = ((WasteItem)data).getPath();
                for (ItemData wasteFile : wasteItems) {
                    if (cancelled) break;
                    if (data.getSummary().equals(wasteFile.getSummary())) {
                        if (filepath.equals(((WasteItem) wasteFile).getPath())) {
                            wasteItems.remove(wasteFile);
                            break;
                        }
                    }
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public static long deleteFolder(File entry) {
        // Returns the bytes freed by deleted files, recursing into subfolders; folders themselves
        // are not deleted. The length is read before delete because a deleted file reports 0.
        // Files of 10, 20 and 30 bytes where the 30-byte one fails give 30, and a null or missing
        // entry gives 0.
        long result = 0;
        if (entry != null && entry.exists()) {
            File[] children = entry.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (child != null) {
                        if (child.isDirectory()) {
                            result += deleteFolder(child);
                        } else {
                            long size = child.length();
                            if (child.delete()) {
                                result += size;
                            }
                        }
                    }
                }
            } 
        }
        return result;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public static boolean tryFreeStorage(Context context) {
        boolean result = true;
        PackageManager pm = context.getPackageManager();
        // freeStorageAndNotify is hidden API, so it is found by name among the runtime class's
        // declared methods and called with Long.MAX_VALUE bytes and a null observer. An overload
        // with other parameters throws IllegalArgumentException, which is caught so the next match
        // is tried. The first call that returns gives true, and false means no match could be
        // called.
        Method[] list = pm.getClass().getDeclaredMethods();
        for (Method method : list) {
            if (method.getName().equals("freeStorageAndNotify")) {
                try {
                    method.invoke(pm, Long.MAX_VALUE, null);
                    return result;
                } catch (IllegalAccessException | InvocationTargetException | IllegalArgumentException e) {
                    // try the next method with this name
                }
            }
        }
        return false;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public static ArrayList<StorageCleanerItem> getAppCacheList(Context context) {
        // Static counterpart of loadAppCacheSizes. It reads the installed apps itself, takes its
        // directories from TelrodorApp.getAppContext() rather than the given context, and cannot
        // be cancelled. It returns null after an OutOfMemoryError, an empty list when context is
        // null or getPackageSizeInfo is missing, and the items built so far after any other
        // runtime exception.
        ArrayList<StorageCleanerItem> appList = new ArrayList<StorageCleanerItem>();
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            try {
                if (pm != null) {
                    String self = context.getPackageName();
                    Method getPackageSizeInfo = pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);

                    String prefix1 = getPathPrefix(TelrodorApp.getAppContext().getCacheDir(), self);
                    String prefix2 = "";
                    String[] prefix3 = null;

                    int count = 1;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        prefix2 = getPathPrefix(TelrodorApp.getAppContext().getCodeCacheDir(), self);
                        ++count;
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        File[] cacheDirs = TelrodorApp.getAppContext().getExternalCacheDirs();
                        if (cacheDirs != null && cacheDirs.length > 0) {
                            prefix3 = new String[cacheDirs.length];
                            for (int i = 0; i < cacheDirs.length; ++i) {
                                String prefix = getPathPrefix(cacheDirs[i], self);
                                prefix3[i] = prefix;
                            }
                            count += cacheDirs.length;
                        }
                    }
                    else {
                        prefix3 = new String[1];
                        prefix3[0] = getPathPrefix(TelrodorApp.getAppContext().getExternalCacheDir(), self);
                        ++count;
                    }

                    // GET_META_DATA makes the package manager include each app's meta-data bundle
                    // in the ApplicationInfo.
                    List<ApplicationInfo> list = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                    for (ApplicationInfo info : list) {
                        if (!self.equals(info.packageName)) {
                            try {
                                StorageCleanerItem appCacheItem = new StorageCleanerItem();
                                appCacheItem.setAppName(info.loadLabel(pm).toString());
                                appCacheItem.setPath(info.packageName);
                                appCacheItem.allocateLabels(count);
                                if (!prefix1.isEmpty()) {
                                    appCacheItem.setLabel(prefix1 + appCacheItem.getPath() + "/cache/", 0);
                                }
                                if (!prefix2.isEmpty()) {
                                    appCacheItem.setLabel(prefix2 + appCacheItem.getPath() + "/code_cache/", 1);
                                }
                                if (prefix3 != null) {
                                    for (int i = 0; i < prefix3.length; ++i) {
                                        appCacheItem.setLabel(prefix3[i] + appCacheItem.getPath() + "/cache/", i + 2);
                                    }
                                }
                                appList.add(appCacheItem);
                                appCacheItem.setCount(0);
                                fetchCacheSize(context, pm, getPackageSizeInfo, appCacheItem, false);
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                                // Both lists are emptied before returning null, so callers must
                                // tell null apart from an empty list.
                                list.clear();
                                appList.clear();
                                return null;
                            }
                        }
                    }
                    list.clear();
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        return appList;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public static ArrayList<WasteItem> getJunkFileList(Context context) {
        // Static counterpart of scanJunkFiles that returns a new list, and an empty one when
        // context is null. Here the folder scans run first and scanFacebookCache runs last, so the
        // items come in a different order than in wasteItems.
        ArrayList<WasteItem> result = new ArrayList<WasteItem>();
        if (context != null) {
            List<String> pathList = new ArrayList<String>();
            pathList.addAll(StoragePaths.getInstance().listScanPaths(ScanScope.ALL));
            ArrayList<WasteItem> pendingWaste = new ArrayList<WasteItem>();
            Holder instHolder = new Holder();
            instHolder.value = pendingWaste;
            for (String path : pathList) {
                scanJunkDir(new File(path), instHolder, false);
                scanInstallers(new File(path), instHolder, false);
            }
            scanFacebookCache(instHolder, false);
            for (WasteItem item : pendingWaste) {
                result.add(item);
            }
            pendingWaste.clear();
            pathList.clear();
        }
        return result;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public static Drawable getAppIcon(Context context, String packageName) {
        // A known package gives its icon, or the default activity icon when it has none, scaled to
        // 100 by 100 through DeviceUtils.shrinkDrawable. An unknown package gives the default
        // activity icon unscaled.
        PackageManager pm = context.getPackageManager();
        Drawable icon;
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            if (context != null) {
                pm = context.getPackageManager();
                Drawable appIcon = pm.getApplicationIcon(info);
                if (appIcon == null) {
                    appIcon = pm.getDefaultActivityIcon();
                }
                icon = DeviceUtils.shrinkDrawable(context, appIcon, 100, 100);
            }
            else {
                icon = null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            icon = pm.getDefaultActivityIcon();
        }
        return icon;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public static Drawable getFileIcon(String filepath) {
        Drawable icon = null;
        // Chooses by the type StoragePaths reports for the path and checks the audio, document,
        // video and image lists in that order, so a type in two lists gets its first match. Video
        // and image files try a real thumbnail first and fall back to their category icon;
        // unmatched types end with icon_others.
        String extension = StoragePaths.getInstance().getFileType(filepath);
        if (FileTypes.audioExtensions.contains(extension)) {
            icon = ContextCompat.getDrawable(TelrodorApp.getApplicationInstance(), R.drawable.icon_music);
        }
        else if (FileTypes.documentExtensions.contains(extension)) {
            icon = ContextCompat.getDrawable(TelrodorApp.getApplicationInstance(), R.drawable.icon_text);
        }
        else if (FileTypes.videoExtensions.contains(extension)) {
            icon = ThumbnailLoader.loadVideoThumbnail(filepath);
            if (icon == null) {
                icon = ContextCompat.getDrawable(TelrodorApp.getApplicationInstance(), R.drawable.icon_movie);
            }
        }
        else if (FileTypes.imageExtensions.contains(extension)) {
            // The image types at positions 2 and 3 of FileTypes.imageExtensions load the full
            // bitmap and rotate it by its EXIF orientation tag; other image types use
            // loadImageThumbnail.
            if (extension.equals(FileTypes.imageExtensions.get(2)) ||
                extension.equals(FileTypes.imageExtensions.get(3))) {
                try {
                    Bitmap bitmap = ThumbnailLoader.loadImageBitmap(filepath);
                    if (bitmap != null && !bitmap.isRecycled()) {
                        ExifInterface exif = new ExifInterface(filepath);
                        String attribute = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
                        bitmap = ImageUtils.rotateByExifOrientation(bitmap, attribute);
                        if (bitmap != null && !bitmap.isRecycled()) {
                            icon = new BitmapDrawable(TelrodorApp.getAppContext().getResources(), bitmap);
                        }
                    }
                } catch (IOException e) {
                    // If the EXIF data cannot be read, no icon is set and the picture icon below
                    // is used.
                    e.printStackTrace();
                }
            }
            else {
                icon = ThumbnailLoader.loadImageThumbnail(filepath);
            }
            if (icon == null) {
                icon = ContextCompat.getDrawable(TelrodorApp.getApplicationInstance(), R.drawable.icon_picture);
            }
        }

        if (icon == null) {
            icon = ContextCompat.getDrawable(TelrodorApp.getApplicationInstance(), R.drawable.icon_others);
        }
        return icon;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public static Drawable getFileTypeIcon(String filepath) {
        Drawable icon = null;
        // Never opens the file: it only maps the type to a fixed icon, and unlike getFileIcon it
        // checks image before video.
        String extension = StoragePaths.getInstance().getFileType(filepath);
        if (FileTypes.audioExtensions.contains(extension)) {
            icon = ContextCompat.getDrawable(TelrodorApp.getApplicationInstance(), R.drawable.icon_music);
        }
        else if (FileTypes.documentExtensions.contains(extension)) {
            icon = ContextCompat.getDrawable(TelrodorApp.getApplicationInstance(), R.drawable.icon_text);
        }
        else if (FileTypes.imageExtensions.contains(extension)) {
            icon = ContextCompat.getDrawable(TelrodorApp.getApplicationInstance(), R.drawable.icon_picture);
        }
        else if (FileTypes.videoExtensions.contains(extension)) {
            icon = ContextCompat.getDrawable(TelrodorApp.getApplicationInstance(), R.drawable.icon_movie);
        }
        if (icon == null) {
            icon = ContextCompat.getDrawable(TelrodorApp.getApplicationInstance(), R.drawable.icon_others);
        }
        return icon;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public boolean isCleanable(StorageCategory image) {
        // A null image is never cleanable, and neither is one whose estimated copy would not be
        // smaller. Otherwise the result comes from ImageUtils.compressIfNeeded at the current
        // quality level.
        return image != null && ImageUtils.getEstimatedSize(image, imageQuality) < image.getSize()
                && ImageUtils.compressIfNeeded(image, imageQuality);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    private void clearCacheItems() {
        // Each clear helper empties its list in place and tolerates a null list.
        if (cacheItems != null) {
            cacheItems.clear();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    private void clearDownloadItems() {
        if (downloadItems != null) {
            downloadItems.clear();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    private void clearWasteItems() {
        if (wasteItems != null) {
            wasteItems.clear();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    private void clearLargeFiles() {
        if (largeFiles != null) {
            largeFiles.clear();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    private void clearImageItems() {
        if (imageItems != null) {
            imageItems.clear();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    private void clearWhatsappItems() {
        if (whatsappItems != null && whatsappItems.size() > 0) {
            whatsappItems.clear();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    private void clearPreviousLargeFiles() {
        if (previousLargeFiles != null) {
            previousLargeFiles.clear();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    private void snapshotLargeFiles() {
        // The snapshot receives the same item objects as largeFiles, so removeItem's equals and
        // path matches find an item in both.
        if (previousLargeFiles == null) {
            previousLargeFiles = new ArrayList<ItemData>();
        }
        else {
            clearPreviousLargeFiles();
        }
        for (ItemData item : largeFiles) {
            if (cancelled) break;
            previousLargeFiles.add(item);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    private void scanDownloadDir(File downloadDir) {
        // Every file the walker returns is accepted, since SizeFileFilter(0) takes files of zero
        // bytes or more. Each file becomes an item named and labelled by its own name and type,
        // and the items are staged and then appended to downloadItems.
        if (downloadDir != null && downloadDir.exists()) {
            ArrayList<WasteItem> entries = new ArrayList<WasteItem>();
            SizeFileFilter filter = new SizeFileFilter(0);
            LargeFileWalker walker = new LargeFileWalker(downloadDir, filter, -1);
            List<File> localDownloads = walker.collectFiles();
            for (File download : localDownloads) {
                if (cancelled) break;
                String extension = StoragePaths.getInstance().getFileType(download.getPath());
                String name = download.getName();
                WasteItem item = new WasteItem(name, null, false);
                item.setFileName(name);
                item.setSize(download.length());
                item.setDate(download.lastModified());
                item.setLabel(extension);
                item.setPath(download.getAbsolutePath());
                entries.add(item);
            }
            localDownloads.clear();
            walker.reset();
            for (WasteItem item : entries) {
                if (cancelled) break;
                downloadItems.add(item);
            }
            entries.clear();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    private void scanImageDir(File imagesDir) {
        if (imagesDir != null && imagesDir.exists()) {
            ArrayList<StorageCategory> entries = new ArrayList<StorageCategory>();
            // Only files of at least 1 MB pass the walker's filter, and of those only the types
            // png, jpg and jpeg are kept, compared exactly as StoragePaths reports them.
            SizeFileFilter filter = new SizeFileFilter(1 * (long)SizeFormatter.megabyte);
            LargeFileWalker walker = new LargeFileWalker(imagesDir, filter, -1);
            List<File> fileList = walker.collectFiles();
            for (File image : fileList) {
                if (cancelled) break;
                String extension = StoragePaths.getInstance().getFileType(image.getPath());
                if (extension.equals("png") ||
                    extension.equals("jpg") ||
                    extension.equals("jpeg")) {
                    String name = image.getName();
                    StorageCategory category = new StorageCategory(name, null, false);
                    category.setSize(image.length());
                    category.setFileName(name);
                    category.setDate(image.lastModified());
                    category.setLabel(extension);
                    category.setPath(image.getAbsolutePath());
                    // readImageDimensions gives the width at index 0 and the height at index 1, as
                    // used below; usedBytes then holds the size estimated after compression at
                    // imageQuality.
                    int[] maxRanges = ImageUtils.readImageDimensions(null,
                            category.getPath(),
                            null,
                            null);
                    category.setWidth(maxRanges[0]);
                    category.setHeight(maxRanges[1]);
                    category.setUsedBytes(ImageUtils.getEstimatedSize(category, imageQuality));
                    entries.add(category);
                }
            }
            fileList.clear();
            walker.reset();
            for (StorageCategory category : entries) {
                if (cancelled) break;
                imageItems.add(category);
            }
            entries.clear();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    private static File[] listDirFiles(File entry) {
        // Gives null for a null or non-directory entry, and listFiles can itself return null on an
        // I/O error, so callers test for null.
        File[] result = null;
        if (entry != null && entry.isDirectory()) {
            result = entry.listFiles();
        }
        return result;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    private static void scanInstallers(File entry, Holder holder, Boolean cancel) {
        if (entry != null && entry.exists()) {
            // SuffixFileFilter(".apk") compares case-sensitively by default, so only names ending
            // in lowercase .apk are found; each match is typed INSTALLER and added to the shared
            // staging list.
            SuffixFileFilter filter = new SuffixFileFilter(".apk");
            LargeFileWalker walker = new LargeFileWalker(entry, filter, -1);
            List<File> fileList = walker.collectFiles();
            for (File file : fileList) {
                if (cancel) break;
                WasteItem item = new WasteItem(file.getName(), null, false);
                item.setFileName(file.getName());
                item.setSize(file.length());
                item.setLabel(StoragePaths.getInstance().getFileType(file.getPath()));
                item.setPath(file.getAbsolutePath());
                item.setDate(file.lastModified());
                item.setType(WasteType.INSTALLER);
                ((ArrayList<WasteItem>) holder.value).add(item);
            }
            fileList.clear();
            walker.reset();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    private static ArrayList<File> getFacebookCacheDirs() {
        // Uses only the first extra dir and the first volume dir, giving up to two candidate
        // folders under the extra dir and three under the volume dir. A missing root leaves its
        // candidates out, and whether each folder exists is checked by the caller.
        String extra = "";
        List<File> extraDirs = StoragePaths.getInstance().getExtraDirs();
        if (extraDirs != null && !extraDirs.isEmpty()) {
            extra = extraDirs.get(0).toString();
        }
        String primary = "";
        List<File> primaryDirs = StoragePaths.getInstance().getVolumeDirs();
        if (primaryDirs != null && !primaryDirs.isEmpty()) {
            primary = primaryDirs.get(0).toString();
        }
        ArrayList<File> result = new ArrayList<>();
        if (!extra.isEmpty()) {
            result.add(new File(extra + "/com.facebook.orca"));
            result.add(new File(extra + "/com.facebook.katana"));
        }
        if (!primary.isEmpty()) {
            result.add(new File(primary + "/.facebook_cache"));
            result.add(new File(primary + "/Android/data/com.facebook.orca"));
            result.add(new File(primary + "/Android/data/com.facebook.katana"));
        }
        return result;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    private static void scanFacebookCache(Holder holder, boolean cancel) {
        ArrayList<File> facebookCacheDirs = getFacebookCacheDirs();
        if (!facebookCacheDirs.isEmpty()) {
            for(File dir : facebookCacheDirs) {
                if (cancel) break;
                if (dir.exists()) {
                    LargeFileWalker walker = new LargeFileWalker(dir, null, -1);
                    List<File> fileList = walker.collectFiles();
                    // Only a folder that yields files sends a tracking event, labelled with the
                    // folder's last path segment; then only regular files become FACEBOOK items.
                    if (!fileList.isEmpty()) {
                        String[] split = dir.toString().split("/");
                        BaseActivity.trackEvent(true,
                                "StorageCleaner",
                                "Facebook_Cache_was_found",
                                split[split.length - 1]);
                        for (File file : fileList) {
                            if (cancel) break;
                            if (file.isFile()) {
                                WasteItem item = new WasteItem(file.getName(), null, false);
                                item.setFileName(file.getName());
                                item.setSize(file.length());
                                item.setLabel(StoragePaths.getInstance().getFileType(file.getPath()));
                                item.setPath(file.getAbsolutePath());
                                item.setDate(file.lastModified());
                                item.setType(WasteType.FACEBOOK);
                                ((ArrayList<WasteItem>) holder.value).add(item);
                            }
                        }
                        fileList.clear();
                    }
                    walker.reset();
                }
            }
            facebookCacheDirs.clear();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    private static void scanJunkDir(File entry, Holder holder, Boolean cancel) {
        // Walks breadth-first with a queue taken from the front, and the start entry may itself be
        // a file. Inside a folder named .thumbnails, in any letter case, only direct children are
        // checked and nothing deeper is queued. There, jpg and jpeg files become THUMBNAIL items
        // with the type stored as extra, and files whose type contains thumbdata become CACHE
        // items.
        ArrayList<File> dirQueue = new ArrayList<File>();
        dirQueue.add(entry);
        while (!dirQueue.isEmpty() && !cancel) {
            File dir = dirQueue.get(0);
            dirQueue.remove(dir);
            if (dir != null && dir.exists()) {
                if (dir.isDirectory()) {
                    if (dir.getName().toLowerCase().equals(".thumbnails")) {
                        File[] children = listDirFiles(dir);
                        if (children != null) {
                            for (File file : children) {
                                if (cancel) break;
                                String extension = StoragePaths.getInstance().getFileType(file.getPath());
                                if (extension.equals("jpg") || extension.equals("jpeg") || extension.contains("thumbdata")) {
                                    WasteItem item = new WasteItem(file.getName(), null, false);
                                    item.setFileName(file.getName());
                                    item.setSize(file.length());
                                    item.setDate(file.lastModified());
                                    item.setLabel(extension);
                                    item.setPathSilently(file.getAbsolutePath());
                                    if (extension.equals("jpg") || extension.equals("jpeg")) {
                                        item.setExtra(extension);
                                        item.setType(WasteType.THUMBNAIL);
                                    }
                                    else {
                                        item.setType(WasteType.CACHE);
                                    }
                                    ((ArrayList<WasteItem>) holder.value).add(item);
                                }
                            }
                        }
                    }
                    else {
                        File[] children = listDirFiles(dir);
                        if (children != null && children.length > 0) {
                            for (File file : children) {
                                if (cancel) break;
                                try {
                                    // only follow entries that are not symbolic links
                                    File absDir = dir.getCanonicalFile();
                                    // The child is rebuilt under the parent's canonical path, so
                                    // only its last name component is tested. If canonicalizing
                                    // that changes the path, the entry is a link and is not
                                    // queued. An IOException skips just that child.
                                    File absFile = new File(absDir, file.getName());
                                    if (absFile.getCanonicalFile().equals(absFile.getAbsoluteFile())) {
                                        dirQueue.add(file);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                else if (dir.isFile()) {
                    String extension = StoragePaths.getInstance().getFileType(dir.getPath());
                    // Files whose type is in FileTypes.tempExtensions become items. log and log.1
                    // are typed LOG, tmp and temp TEMP, exo CACHE, and any other listed type keeps
                    // WasteItem's default type.
                    if (FileTypes.tempExtensions.contains(extension)) {
                        WasteItem item = new WasteItem(dir.getName(), null, false);
                        item.setFileName(dir.getName());
                        item.setSize(dir.length());
                        item.setDate(dir.lastModified());
                        item.setLabel(extension);
                        item.setPath(dir.getAbsolutePath());
                        switch (extension) {
                            case "log": item.setType(WasteType.LOG); break;
                            case "log.1": item.setType(WasteType.LOG); break;
                            case "tmp": item.setType(WasteType.TEMP); break;
                            case "temp": item.setType(WasteType.TEMP); break;
                            case "exo": item.setType(WasteType.CACHE); break;
                        }
                        ((ArrayList<WasteItem>) holder.value).add(item);
                    }
                }
            }
        }
        dirQueue.clear();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    private void scanLargeFilesIn(File entry) {
        if (entry != null && entry.exists()) {
            // This local list shadows the field of the same name. The walker filters by
            // minimumSize, and each file's length is read again and checked against the same
            // value, so only files of at least that many bytes become items; the cast to long
            // drops any fraction.
            ArrayList<WasteItem> pendingFiles = new ArrayList<WasteItem>();
            SizeFileFilter filter = new SizeFileFilter((long)minimumSize);
            LargeFileWalker walker = new LargeFileWalker(entry, filter, -1);
            List<File> fileList = walker.collectFiles();
            for (File file : fileList) {
                if (cancelled) break;
                String name = file.getName();
                String extension = StoragePaths.getInstance().getFileType(file.getPath());
                long size = file.length();
                if (size >= (long)minimumSize) {
                    WasteItem item = new WasteItem(name, null, false);
                    item.setFileName(name);
                    item.setDate(file.lastModified());
                    item.setSize(size);
                    item.setPath(file.getAbsolutePath());
                    item.setLabel(extension);
                    pendingFiles.add(item);
                }
            }
            fileList.clear();
            walker.reset();
            // Items are appended only after the whole directory is processed, and scanLargeFiles
            // snapshots the combined list once all paths are done.
            for (WasteItem item : pendingFiles) {
                if (cancelled) break;
                largeFiles.add(item);
            }
            pendingFiles.clear();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    private static String getPathPrefix(File entry, String token) {
        // Returns the text before the first match of token, so "/data/user/0/" plus token plus
        // "/cache" gives "/data/user/0/". split treats token as a regular expression, so the dots
        // in a package name match any character. With no match the whole path comes back, and a
        // null entry gives an empty string.
        String result = "";
        if (entry != null) {
            String[] split = entry.toString().split(token);
            if (split != null) {
                result = split[0];
            }
        }
        return result;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    private static void queryCacheSize(Context context, PackageManager pm, Method method, StorageCleanerItem item) {
        // Fills in the package manager and the reflective method when callers pass null. If the
        // lookup fails, nothing is invoked and the count stays 0, so the caller waits out its full
        // 500 ms.
        if (pm == null) {
            pm = context.getPackageManager();
        }
        if (method == null) {
            try {
                method = pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
        if (pm != null && method != null) {
            try {
                // The size request is asynchronous: invoke returns at once and the observer fills
                // the item later.
                method.invoke(pm, item.getPath(), new IPackageStatsObserver.Stub() {
                    @Override
                    public void onGetStatsCompleted(PackageStats stats, boolean succeeded) {
                        // A failed or empty result still raises the count so the waiting loop
                        // ends, and the item's sizes stay unchanged.
                        if (stats == null || !succeeded) {
                            item.incrementCount();
                            return;
                        }
                        // cacheSize, externalCacheSize and externalObbSize feed subtotal 1, and
                        // codeSize, externalCodeSize, dataSize and externalDataSize feed subtotal
                        // 2. computeGrandTotal runs after both, and incrementCount comes last,
                        // after every size is set.
                        item.setFirstSize(stats.cacheSize);
                        item.setSecondSize(stats.externalCacheSize);
                        item.setFifthSize(stats.externalObbSize);
                        item.computeSubtotal1();
                        item.setThirdSize(stats.codeSize);
                        item.setFourthSize(stats.externalCodeSize);
                        item.setSixthSize(stats.dataSize);
                        item.setSeventhSize(stats.externalDataSize);
                        item.computeSubtotal2();
                        item.computeGrandTotal();
                        item.incrementCount();
                    }
                });
            } catch (IllegalAccessException | InvocationTargetException e) {
                // A failed invoke raises the count too, so the caller stops waiting at once.
                item.incrementCount();
            }
        }
    }

}
