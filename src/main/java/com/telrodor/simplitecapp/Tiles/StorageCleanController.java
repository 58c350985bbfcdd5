/*
 * Runs and tracks the scanning and cleaning of several storage lists (app caches, downloads, waste
 * files, WhatsApp files, large files, shrinkable images and installed apps), plus a
 * storage-statistics scan. Each list has its own group of flags (loading, loaded, requested,
 * selected, cleaning, done) and a sort order. The per-ListType query methods read these flags, and
 * the guards in requestList, selectItems, deselectItems and startClean check them. Scans and
 * cleans run as StorageTask jobs started on the EventDispatcher: a scan reports an event name that
 * handleEvent turns into flag changes, and a clean runs processClean, which walks the list,
 * applies applyToItem to each visible item and posts progress and a CleanResult. initCleaners,
 * reached through loadAll or loadList, must run first, because every start method returns without
 * starting a task while no dispatcher is stored.
 */
package com.telrodor.simplitecapp.Tiles;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.telrodor.simplitecapp.GUI.SortableListFragment.SortOrder;
import com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner.AppStorageItem;
import com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner.AppUninstallManager;
import com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner.StorageCategory;
import com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner.StorageCleaner;
import com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner.StorageCleanerItem;
import com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner.WasteItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import telrodor.com.app.BackgroundTask;
import telrodor.com.app.ItemData;
import telrodor.com.app.SizeFormatter;
import telrodor.com.dispatch.EventDispatcher;
import telrodor.com.storage.StorageStats;

/**
 * Holds all state as plain fields. For each list the usual order of calls is loadList or loadAll,
 * then selectItems, then startClean, and requestList starts a rescan of a list that is already
 * loaded.
 */
public class StorageCleanController {

	/**
	 * The storage-info entry has only loading and loaded flags: it is never requested, selected or
	 * cleaned, and every switch that handles those stages skips STORAGEINFO.
	 */
	private boolean storageInfoLoading = false;
	private boolean storageInfoLoaded = false;
	
	/**
	 * Cache lifecycle: loadList sets loading; the "InitCacheObjects" event sets loaded and clears
	 * loading and requested; requestList sets requested for a rescan; selectItems and
	 * deselectItems toggle selected; startClean sets cleaning; and the finished clean task clears
	 * both cleaning and selected.
	 */
	private boolean cacheLoading = false;
	private boolean cacheLoaded = false;
	private boolean cacheRequested = false;
	private boolean cacheSelected = false;
	private boolean cacheCleaning = false;
	/**
	 * When done is true, the guards in requestList, selectItems, deselectItems and startClean
	 * reject this list.
	 */
	private boolean cacheDone = false;
	/**
	 * Starting sort order for the list, returned by getSortOrder until setSortOrder replaces it.
	 */
	private SortOrder cacheSortOrder = SortOrder.CACHESIZEDOWN;
	
	
	/**
	 * Same lifecycle as the cache flags, driven by the "InitDownloadObjects" event and the
	 * CLEANDOWNLOAD task.
	 */
	private boolean downloadLoading = false;
	private boolean downloadLoaded = false;
	private boolean downloadRequested = false;
	private boolean downloadSelected = false;
	private boolean downloadCleaning = false;
	private boolean downloadDone = false;
	private SortOrder downloadSortOrder = SortOrder.FILESIZEDOWN;
	
	/**
	 * Same lifecycle as the cache flags, driven by the "InitWasteObjects" event and the CLEANWASTE
	 * task.
	 */
	private boolean wasteLoading = false;
	private boolean wasteLoaded = false;
	private boolean wasteRequested = false;
	private boolean wasteSelected = false;
	private boolean wasteCleaning = false;
	private boolean wasteDone = false;
	private SortOrder wasteSortOrder = SortOrder.FILESIZEDOWN;

    /**
     * Same lifecycle as the cache flags, driven by the "WhatsAppFileObjects" event and the
     * CLEANWHATSAPP task.
     */
    private boolean whatsAppLoading = false;
    private boolean whatsAppLoaded = false;
    private boolean whatsAppRequested = false;
    private boolean whatsAppSelected = false;
    private boolean whatsAppCleaning = false;
    private boolean whatsAppDone = false;
    private SortOrder whatsAppSortOrder = SortOrder.FILESIZEDOWN;
	
	/**
	 * Same lifecycle as the cache flags, driven by the "InitLargeFileObjects" event and the
	 * CLEANLARGEFILE task.
	 */
	private boolean largeFileLoading = false;
	private boolean largeFileLoaded = false;
	private boolean largeFileRequested = false;
	private boolean largeFileSelected = false;
	private boolean largeFileCleaning = false;
	private boolean largeFileDone = false;
	private SortOrder largeFileSortOrder = SortOrder.FILESIZEDOWN;
	
	/**
	 * Same lifecycle as the cache flags, driven by the "InitShrinkFileObjects" event and the
	 * CLEANSHRINKFILE task.
	 */
	private boolean shrinkFileLoading = false;
	private boolean shrinkFileLoaded = false;
	private boolean shrinkFileRequested = false;
	private boolean shrinkFileSelected = false;
	private boolean shrinkFileCleaning = false;
	private boolean shrinkFileDone = false;
	private SortOrder shrinkFileSortOrder = SortOrder.FILESIZEDOWN;
		
    /**
     * Same lifecycle as the cache flags, driven by the "InitUninstallObjects" event and the
     * CLEANUNINSTALL task.
     */
    private boolean uninstallLoading = false;
	private boolean uninstallLoaded = false;
	private boolean uninstallRequested = false;
	private boolean uninstallSelected = false;
	private boolean uninstallCleaning = false;
	private boolean uninstallDone = false;
	private SortOrder uninstallSortOrder = SortOrder.MEMORYSIZEDOWN;
	
	/**
	 * Handles of the latest scan task for each list, kept so cancelAll can terminate them. Each
	 * start method overwrites its field. Clean tasks from launchCleanTask are not stored, so only
	 * the cancelled flag and the cleaner's cancel reach them.
	 */
	private BackgroundTask cacheTask = null;
	private BackgroundTask downloadTask = null;
	private BackgroundTask wasteTask = null;	
	private BackgroundTask largeFileTask = null;
	private BackgroundTask storageInfoTask = null;
	private BackgroundTask whatsAppTask = null;
	private BackgroundTask whatsAppInfoTask = null;
	private BackgroundTask shrinkFileTask = null;
    private BackgroundTask uninstallTask = null;
    
	/**
	 * activity and callback are replaced only by non-null arguments in initCleaners, so later
	 * loadList calls that pass nulls keep the values stored earlier.
	 */
	private	Activity activity = null;
    private EventDispatcher callback = null;
    /**
     * The cleaner owns the file and cache item lists, and the uninstall helper owns the app list.
     * processClean reads and trims these lists directly.
     */
    private StorageCleaner cleaner = null;
    private AppUninstallManager uninstallHelper = null;


	/**
	 * Opaque object held for callers; nothing here reads it.
	 */
	private Object userData = null;
	
	/**
	 * busy, cleanedCount and resultPending are held for callers: the methods here only store and
	 * return them.
	 */
	private boolean busy = false;
	private int cleanedCount = 0;
	private boolean resultPending = false;
    private boolean cleaning = false;
    /**
     * Running total across clean runs. processClean adds each deleted file size, each uninstalled
     * app size and each cache difference, and addCleanedBytes adds caller amounts that are
     * positive.
     */
    private long totalCleanedBytes = 0;
    private long lastCleanedBytes = 0;
	/**
	 * Whole-number scale, rounded from the float given to setDisplayScale.
	 */
	private int displayScale = 2;
	
	/**
	 * Sum of the waste item sizes, recomputed from zero by every waste scan.
	 */
	private long wasteSize = 0;
	
	/**
	 * Set to true after each processClean run and cleared by resetUpdated, so isUpdated tells a
	 * caller whether a clean finished since its last reset.
	 */
	private boolean updated = false;
	/**
	 * Volatile so that a write from cancelAll is seen by threads running the clean loops. Only
	 * cancelAll writes it and it is never set back to false, so after cancelAll every later loop
	 * in applyToItem and processClean stops at its first check.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * -1 means no code is pending; consumePendingCode hands out the value once and restores -1.
	 */
	private int pendingCode = -1;
	
	/**
	 * Installed application list shared by the cache and uninstall scans. initCleaners fills it
	 * only while it is null, and requestList refetches it for the cache and uninstall lists.
	 * cancelAll empties it without nulling it, so initCleaners will not fetch it again afterwards.
	 */
	List<ApplicationInfo> installedApps = null;

	
	// constructor
	public StorageCleanController()	{

	}

	/**
	 * Turns the event names reported by StorageTask into flag changes. Each list's finish event
	 * marks it loaded and clears loading and requested, and "StorageInfo" clears only the
	 * storage-info pair. Other names, such as "WhatsAppFileInfo", "StorageCleanFinished" and
	 * "StorageProgressUpdate", fall through with no effect. A null event throws, because equals is
	 * called on it.
	 */
	public void handleEvent(String event, Object eventData) {

		// handle events from cleaning file system

		if (event.equals("StorageInfo")) {

			storageInfoLoaded = true;
			storageInfoLoading = false;
		}
		else if (event.equals("InitCacheObjects")) {

			cacheLoaded = true;
			cacheLoading = false;
            cacheRequested = false;
		}
		else if (event.equals("InitDownloadObjects")) {

			downloadLoaded = true;
			downloadLoading = false;
			downloadRequested = false;
		}
		else if (event.equals("InitWasteObjects")) {

			wasteLoaded = true;
			wasteLoading = false;
			wasteRequested = false;
		}
        else if (event.equals("WhatsAppFileObjects")) {

            whatsAppLoaded = true;
            whatsAppLoading = false;
            whatsAppRequested = false;
        }
		else if (event.equals("InitLargeFileObjects")) {

			largeFileLoaded = true;
			largeFileLoading = false;
			largeFileRequested = false;
		}
		else if (event.equals("InitShrinkFileObjects")) {

			shrinkFileLoaded = true;
			shrinkFileLoading = false;
			shrinkFileRequested = false;
		}
        else if (event.equals("InitUninstallObjects")) {

            uninstallLoaded = true;
            uninstallLoading = false;
            uninstallRequested = false;
        }
        else if (event.equals("UninstallApp")) {

            // The payload must be a String package name; any other type throws ClassCastException
            // here.
            String uninstallPackage = (String)eventData;
	        uninstallApp(uninstallPackage);
        }
	}

	/**
	 * storageInfoLoading is not part of this check, so loadAll is not blocked while only the
	 * storage-info scan is running.
	 */
	public boolean isLoading() {

		return cacheLoading || downloadLoading || wasteLoading || whatsAppLoading
                || largeFileLoading || shrinkFileLoading || uninstallLoading;
	}

    /**
     * storageInfoLoaded is left out as well, so the seven lists alone decide whether loadAll
     * returns early.
     */
    public boolean isAllLoaded() {

        return cacheLoaded && downloadLoaded && wasteLoaded
                && whatsAppLoaded && largeFileLoaded
                && shrinkFileLoaded
                && uninstallLoaded;
    }

    /**
     * Per-list loading flag. Together with isLoaded, it is the first guard in nearly every public
     * action here.
     */
    public boolean isLoadingList(ListType listType) {

    	boolean loading = false;

    	switch (listType) {

            case STORAGEINFO: //memory progress bar information
                loading = storageInfoLoading;
                break;

	        case CACHELIST:
	        	loading = cacheLoading;
	        	break;

	        case DOWNLOADLIST:
		        loading = downloadLoading;
		        break;

	        case WASTELIST:
		        loading = wasteLoading;
		        break;

            case WHATSAPPLIST:
                loading = whatsAppLoading;
                break;

	        case LARGEFILELIST:
		        loading = largeFileLoading;
		        break;

	        case SHRINKFILELIST:
		        loading = shrinkFileLoading;
		        break;

            case UNINSTALLLIST:
                loading = uninstallLoading;
                break;
	    }

	    return loading;
    }

	public boolean isLoaded(ListType listType) {

		boolean loaded = false;

		switch (listType) {

            case STORAGEINFO: //memory progress bar information
                loaded = storageInfoLoaded;
                break;

			case CACHELIST:
				loaded = cacheLoaded;
				break;

			case DOWNLOADLIST:
				loaded = downloadLoaded;
				break;

			case WASTELIST:
				loaded = wasteLoaded;
				break;

            case WHATSAPPLIST:
                loaded = whatsAppLoaded;
                break;

			case LARGEFILELIST:
				loaded = largeFileLoaded;
				break;

			case SHRINKFILELIST:
				loaded = shrinkFileLoaded;
				break;

            case UNINSTALLLIST:
                loaded = uninstallLoaded;
                break;
		}

		return loaded;
	}

	/**
	 * STORAGEINFO has no requested flag and falls through to false, as it does in isSelected,
	 * isCleaningList and isDone below.
	 */
	public boolean isRequested(ListType listType) {

		boolean requested = false;

		switch (listType) {

			case CACHELIST:
				requested = cacheRequested;
				break;

			case DOWNLOADLIST:
				requested = downloadRequested;
				break;

			case WASTELIST:
				requested = wasteRequested;
				break;

            case WHATSAPPLIST:
                requested = whatsAppRequested;
                break;

			case LARGEFILELIST:
				requested = largeFileRequested;
				break;

			case SHRINKFILELIST:
				requested = shrinkFileRequested;
				break;

            case UNINSTALLLIST:
                requested = uninstallRequested;
                break;
		}

		return requested;
	}

	public boolean isSelected(ListType listType) {

		boolean selected = false;

		switch (listType) {

			case CACHELIST:
				selected = cacheSelected;
				break;

			case DOWNLOADLIST:
				selected = downloadSelected;
				break;

			case WASTELIST:
				selected = wasteSelected;
				break;

            case WHATSAPPLIST:
                selected = whatsAppSelected;
                break;

			case LARGEFILELIST:
				selected = largeFileSelected;
				break;

			case SHRINKFILELIST:
				selected = shrinkFileSelected;
				break;

            case UNINSTALLLIST:
                selected = uninstallSelected;
                break;
		}

		return selected;
	}

	public boolean isCleaningList(ListType listType) {

		boolean cleaning = false;

		switch (listType) {

			case CACHELIST:
				cleaning = cacheCleaning;
				break;

			case DOWNLOADLIST:
				cleaning = downloadCleaning;
				break;

			case WASTELIST:
				cleaning = wasteCleaning;
				break;

            case WHATSAPPLIST:
                cleaning = whatsAppCleaning;
                break;

			case LARGEFILELIST:
				cleaning = largeFileCleaning;
				break;

			case SHRINKFILELIST:
				cleaning = shrinkFileCleaning;
				break;

            case UNINSTALLLIST:
                cleaning = uninstallCleaning;
                break;
		}

		return cleaning;
	}

	public boolean isDone(ListType listType) {

		boolean done = false;

		switch (listType) {

			case CACHELIST:
				done = cacheDone;
				break;

			case DOWNLOADLIST:
				done = downloadDone;
				break;

			case WASTELIST:
				done = wasteDone;
				break;

            case WHATSAPPLIST:
                done = whatsAppDone;
                break;

			case LARGEFILELIST:
				done = largeFileDone;
				break;

			case SHRINKFILELIST:
				done = shrinkFileDone;
				break;

            case UNINSTALLLIST:
                done = uninstallDone;
                break;
		}

		return done;
	}

    /**
     * Lists without their own order (only STORAGEINFO) get NAMEUP.
     */
    public SortOrder getSortOrder(ListType listType) {

        SortOrder sortOrder = SortOrder.NAMEUP;

        switch (listType) {

            case CACHELIST:
                sortOrder = cacheSortOrder;
                break;

            case DOWNLOADLIST:
                sortOrder = downloadSortOrder;
                break;

            case WASTELIST:
                sortOrder = wasteSortOrder;
                break;

            case WHATSAPPLIST:
                sortOrder = whatsAppSortOrder;
                break;

            case LARGEFILELIST:
                sortOrder = largeFileSortOrder;
                break;

            case SHRINKFILELIST:
                sortOrder = shrinkFileSortOrder;
                break;

            case UNINSTALLLIST:
                sortOrder = uninstallSortOrder;
                break;
        }

        return sortOrder;
    }

    /**
     * Setting an order for STORAGEINFO is silently ignored.
     */
    public void setSortOrder(ListType listType, SortOrder sortOrder) {

        switch (listType) {

            case CACHELIST:
                cacheSortOrder = sortOrder;
                break;

            case DOWNLOADLIST:
                downloadSortOrder = sortOrder;
                break;

            case WASTELIST:
                wasteSortOrder = sortOrder;
                break;

            case WHATSAPPLIST:
                whatsAppSortOrder = sortOrder;
                break;

            case LARGEFILELIST:
                largeFileSortOrder = sortOrder;
                break;

            case SHRINKFILELIST:
                shrinkFileSortOrder = sortOrder;
                break;

            case UNINSTALLLIST:
                uninstallSortOrder = sortOrder;
                break;

        }
    }

    /**
     * Loads every list at once. It returns early when any list is loading or when all seven are
     * loaded. Otherwise it stores the given collaborators once and calls loadList with nulls, so
     * the values just stored are reused. Lists already loaded are skipped by loadList's own guard:
     * for example, with the cache loaded but downloads not, only the download and later scans
     * start.
     */
    public void loadAll(Activity activity, EventDispatcher dispatcher,
                        StorageCleaner cleaner, AppUninstallManager uninstallHelper) {

		if (isLoading() || isAllLoaded())
			return;

        initCleaners(activity, dispatcher, cleaner, uninstallHelper);

        // The storage-statistics scan is started before the list scans.
        loadList(null, null, null, null, ListType.STORAGEINFO);
		loadList(null, null, null, null, ListType.CACHELIST);
		loadList(null, null, null, null, ListType.DOWNLOADLIST);
		loadList(null, null, null, null, ListType.WASTELIST);
        loadList(null, null, null, null, ListType.WHATSAPPLIST);
		loadList(null, null, null, null, ListType.LARGEFILELIST);
		loadList(null, null, null, null, ListType.SHRINKFILELIST);
        loadList(null, null, null, null, ListType.UNINSTALLLIST);
	}

	/**
	 * Starts the scan for one list unless it is already loading or loaded. The loading flag is set
	 * before the task starts, so repeated calls made while the scan runs return at the guard.
	 */
	public void loadList(Activity activity, EventDispatcher dispatcher,
                         StorageCleaner cleaner, AppUninstallManager uninstallHelper, ListType listType) {

		if (isLoadingList(listType) || isLoaded(listType)) {

			return;
        }

        initCleaners(activity, dispatcher, cleaner, uninstallHelper);

		// initialize data according to list type given
		switch (listType) {

			case STORAGEINFO: //memory progress bar information

				storageInfoLoading = true;
				startStorageInfoScan();
				break;

			case CACHELIST:

				// start caching of file system objects
				cacheLoading = true;
                // Passes the app list that initCleaners fetched; startCacheScan does nothing while
                // this list is still null.
                startCacheScan(installedApps);
				break;

			case DOWNLOADLIST:

				// start caching of file system objects
				downloadLoading = true;
				startDownloadScan();
				break;

			case WASTELIST:

				// start caching of file system objects
				wasteLoading = true;
				startWasteScan();
				break;

			case WHATSAPPLIST:

				// start caching of file system objects
				whatsAppLoading = true;
				startWhatsAppScan();
				break;

			case LARGEFILELIST:

				// start caching of file system objects
				largeFileLoading = true;
				// The large-file threshold is 2 megabytes, the same value requestList uses and
				// getProgressRatio falls back to.
				startLargeFileScan(SizeFormatter.megabyte * 2, true);
				break;

			case SHRINKFILELIST:

				// start caching of file system objects
				shrinkFileLoading = true;
				startShrinkFileScan();
				break;

            case UNINSTALLLIST:
                // start caching of file system objects
                uninstallLoading = true;
                startUninstallScan(installedApps);
                break;
		}
	}

	/**
	 * Requires a stored dispatcher and a non-null app list. It hands the list to the cleaner and
	 * keeps it in installedApps, which the SCANCACHE task later passes to loadAppCacheSizes.
	 */
	public void startCacheScan(List<ApplicationInfo> mInstalledApplications) {

		if (callback == null || mInstalledApplications == null)
			return;

        if (cleaner != null)
            cleaner.setInstalledApps(mInstalledApplications);

        this.installedApps = mInstalledApplications;
		// Scan tasks get no list type, silent flag or label, because onTaskDone uses those values
		// only in its clean branches.
		cacheTask =  new StorageTask(TaskType.SCANCACHE, null, false, null);
		cacheTask.startWith(callback);

	}

	public void startDownloadScan() {

		if (callback == null)
			return;

		downloadTask =  new StorageTask(TaskType.SCANDOWNLOAD, null, false, null);
		downloadTask.startWith(callback);
	}

	public void startWasteScan() {

		if (callback == null)
			return;

		wasteTask =  new StorageTask(TaskType.SCANWASTE, null, false, null);
		wasteTask.startWith(callback);
	}

	/**
	 * Pushes the size threshold into the cleaner before the scan starts, so scanLargeFiles sees
	 * the new limit and getProgressRatio reports it.
	 */
	public void startLargeFileScan(float sizeLimit, boolean insertNew) {

		if (callback == null)
			return;

        if (cleaner != null)
            cleaner.updateSizeThreshold(sizeLimit, insertNew);

		largeFileTask =  new StorageTask(TaskType.SCANLARGEFILE, null, false, null);
		largeFileTask.startWith(callback);
	}

	public void startShrinkFileScan() {

		if (callback == null)
			return;

		shrinkFileTask =  new StorageTask(TaskType.SCANSHRINKFILE, null, false, null);
		shrinkFileTask.startWith(callback);
	}

    public void startWhatsAppScan() {

        if (callback == null)
            return;

        whatsAppTask =  new StorageTask(TaskType.SCANWHATSAPP, null, false, null);
        whatsAppTask.startWith(callback);
    }

	public void startStorageInfoScan() {

		if (callback == null)
			return;

		storageInfoTask =  new StorageTask(TaskType.SCANSTORAGEINFO, null, false, null);
		storageInfoTask.startWith(callback);
	}

    /**
     * Requires a stored dispatcher and a non-null app list. It gives the helper the list held in
     * installedApps, and the SCANUNINATALL task later loads items from that same field.
     */
    public void startUninstallScan(
            List<ApplicationInfo> mInstalledApplications) {

        if (callback == null || mInstalledApplications == null)
            return;

        if (uninstallHelper != null)
            uninstallHelper.setInstalledApps(installedApps);

        uninstallTask =  new StorageTask(TaskType.SCANUNINATALL, null, false, null);
        uninstallTask.startWith(callback);

    }


	/**
	 * Stops all work. cancelled is set first so that running clean loops exit at their next check.
	 * Then the cleaner and helper are told to cancel, every stored scan task is terminated, the
	 * cleaner's lists are reset, the helper is stopped and cleared, and the shared app list is
	 * emptied. The per-list flags are left as they are.
	 */
	public void cancelAll() {

        cancelled = true;
        if (cleaner != null) cleaner.cancel();
        if (uninstallHelper != null) uninstallHelper.cancel();

        if (cacheTask != null) cacheTask.terminate();
		if (downloadTask != null) downloadTask.terminate();
		if (wasteTask != null) wasteTask.terminate();
		if (largeFileTask != null) largeFileTask.terminate();
		if (storageInfoTask != null) storageInfoTask.terminate();
        if (whatsAppTask != null) whatsAppTask.terminate();
        if (whatsAppInfoTask != null) whatsAppInfoTask.terminate();
        if (shrinkFileTask != null) shrinkFileTask.terminate();
		if (uninstallTask != null) uninstallTask.terminate();

        if (cleaner != null) cleaner.reset();
        if (uninstallHelper != null) uninstallHelper.stopAndClear();

	    if (installedApps != null)
	        installedApps.clear();
	}

    public boolean isCleaning() {
        return cleaning;
    }

	public int getDisplayScale() {
		return displayScale;
	}

	/**
	 * Rounds to the nearest whole number: 1.5 becomes 2 and 2.49 becomes 2.
	 */
	public void setDisplayScale(float dispScale) {
		displayScale = Math.round(dispScale);
	}

    public long getLastCleanedBytes() {
        return lastCleanedBytes;
    }

    public void setLastCleanedBytes(long cleanedBytes) {
        this.lastCleanedBytes = cleanedBytes;
    }

	public long getTotalCleanedBytes() {
		return totalCleanedBytes;
	}

    /**
     * Zero and negative amounts are ignored, so the total can only grow.
     */
    public void addCleanedBytes(long cleanedBytes) {

        if (cleanedBytes > 0) {

            this.totalCleanedBytes += cleanedBytes;
        }
    }

	/**
	 * Returns the cleaner's free percentage. It returns 0 until storage info has loaded and while
	 * it is reloading.
	 */
	public long getStorageFree() {

        long total = 0;

		if (!isLoaded(ListType.STORAGEINFO) || isLoadingList(ListType.STORAGEINFO))
			return total;

		if (cleaner != null) {

			total = cleaner.getFreePercent();
		}

		return total;
	}

    /**
     * Only asks the cleaner to reload the size of this cache item; nothing is deleted here.
     */
    public void deleteCacheItem(StorageCleanerItem item) {

        if (cleaner != null) cleaner.loadCacheSize(item);
    }

	/**
	 * Returns null when there is no cleaner.
	 */
	public StorageStats getStorageInfo() {

		StorageStats stats = null;

		// Without a cleaner the method returns null.
		if (cleaner != null)
			stats = cleaner.getStorageStats();

		return stats;
	}

	public void setBusy(boolean value) {
		busy = value;
	}

	public boolean isBusy() {
		return busy;
	}

	public void setCleanedCount(int count) {
		cleanedCount = count;
	}

	public int getCleanedCount() {
		return cleanedCount;
	}

	public void setResultPending(boolean value) {
		resultPending = value;
	}

	public boolean isResultPending() {
		return resultPending;
	}


	//set a data object if needed
	public void setUserData(Object userData) {
		this.userData = userData;
	}

	public Object getUserData() {
		return userData;
	}

    /**
     * Returns the helper's highlight index, or 0 when no helper exists yet.
     */
    public int getUninstallCount() {

        if (uninstallHelper != null)
            return uninstallHelper.getHighlightIndex();

        return 0;
    }

    public void setUninstallOption(int descOrder) {

        if (uninstallHelper != null)
            uninstallHelper.setHighlightIndex(descOrder);
    }


    /**
     * Returns the cleaner's current size threshold, or the same 2-megabyte default the scans use
     * when no cleaner exists.
     */
    public float getProgressRatio() {

        if (cleaner != null)
            return cleaner.getSizeThreshold();

        return SizeFormatter.megabyte * 2;
    }

	//locates the specified list of file system items
	public ArrayList<ItemData> getItems(ListType listType) {

		ArrayList<ItemData> list = null;

		if ( !isLoaded(listType) || isLoadingList(listType)
                || isRequested(listType) )
			return  list;

		switch (listType) {

			case CACHELIST:

				if (cleaner != null)
					list = cleaner.getCacheItems();

				break;

			case DOWNLOADLIST:

				if (cleaner != null)
					list = cleaner.getDownloadItems();

				break;

			case WASTELIST:

				if (cleaner != null)
					list = cleaner.getWasteItems();

				break;

            case WHATSAPPLIST:

                if (cleaner != null)
                    list = cleaner.getWhatsappItems();

                break;

            case LARGEFILELIST:

                if (cleaner != null)
                    list = cleaner.getLargeFiles();

                break;

            case SHRINKFILELIST:

                if (cleaner != null)
                    list = cleaner.getImageItems();

	            break;

            case UNINSTALLLIST:

                if (cleaner != null)
                    list = uninstallHelper.getItems();

                break;
		}

		return list;
	}

	public long getWasteSize() {
		return wasteSize;
	}

	/**
	 * Starts a rescan of a loaded, idle list. It is rejected while the list is loading, requested,
	 * selected or done. The requested flag keeps getItems returning null until the scan's finish
	 * event clears it. activity is dereferenced directly, so initCleaners must already have stored
	 * one. STORAGEINFO passes the guard once loaded but has no case below, so it returns false.
	 */
	public boolean requestList(ListType listType) {

		boolean handled = false;

		if ( !isLoaded(listType) || isLoadingList(listType)
				|| isRequested(listType) || isSelected(listType)
				|| isDone(listType) )
			return  false;

        PackageManager packageManager = activity.getPackageManager();

		switch (listType) {

			case CACHELIST:
				cacheRequested = true;
                // Refetches the installed apps so that a rescan sees apps added or removed since
                // the last fetch.
                if (packageManager != null) {
                    installedApps =
                            packageManager.getInstalledApplications(
                                    PackageManager.GET_META_DATA | PackageManager.GET_PERMISSIONS);
                }
                startCacheScan(installedApps);
				handled = true;
				break;

			case DOWNLOADLIST:
				downloadRequested = true;
				startDownloadScan();
				handled = true;
				break;

			case WASTELIST:
				wasteRequested = true;
				startWasteScan();
				handled = true;
				break;

            case WHATSAPPLIST:
                whatsAppRequested = true;
                startWhatsAppScan();
                handled = true;
                break;

			case LARGEFILELIST:
				largeFileRequested = true;
				startLargeFileScan(SizeFormatter.megabyte * 2, true);
				handled = true;
				break;

			case SHRINKFILELIST:
				shrinkFileRequested = true;
				startShrinkFileScan();
				handled = true;
				break;

            case UNINSTALLLIST:
                uninstallRequested = true;
                if (packageManager != null) {
                    installedApps =
                            packageManager.getInstalledApplications(
                                    PackageManager.GET_META_DATA | PackageManager.GET_PERMISSIONS);
                }
                startUninstallScan(installedApps);
                handled = true;
                break;
		}

		return handled;
	}

	/**
	 * Marks a loaded, idle list as selected, which is the precondition for startClean. It returns
	 * false when the list is already selected, and does nothing else.
	 */
	public boolean selectItems(ListType listType) {

		boolean handled = false;

		if ( !isLoaded(listType) || isLoadingList(listType)
				|| isRequested(listType) || isSelected(listType)
				|| isDone(listType) )
			return  false;

		switch (listType) {

			case CACHELIST:
				cacheSelected = true;
				handled = true;
				break;

			case DOWNLOADLIST:
				downloadSelected = true;
				handled = true;
				break;

			case WASTELIST:
				wasteSelected = true;
				handled = true;
				break;

            case WHATSAPPLIST:
                whatsAppSelected = true;
                handled = true;
                break;

			case LARGEFILELIST:
				largeFileSelected = true;
				handled = true;
				break;

			case SHRINKFILELIST:
				shrinkFileSelected = true;
				handled = true;
				break;

            case UNINSTALLLIST:
                uninstallSelected = true;
                handled = true;
                break;
		}

		return handled;
	}

	/**
	 * Clears the selection of a loaded list that is selected but not being rescanned or done.
	 * STORAGEINFO can never pass the !isSelected guard, so the default branch is not reached in
	 * practice.
	 */
	public boolean deselectItems(ListType listType) {

		boolean handled = false;

		if ( !isLoaded(listType) || isLoadingList(listType)
				|| isRequested(listType) || !isSelected(listType)
				|| isDone(listType) )
			return  false;

		handled = true;

		switch (listType) {

			case CACHELIST:
				cacheSelected = false;
				break;

			case DOWNLOADLIST:
				downloadSelected = false;
				break;

			case WASTELIST:
				wasteSelected = false;
				break;

            case WHATSAPPLIST:
                whatsAppSelected = false;
                break;

			case LARGEFILELIST:
				largeFileSelected = false;
				break;

			case SHRINKFILELIST:
				shrinkFileSelected = false;
				break;

            case UNINSTALLLIST:
                uninstallSelected = false;
                break;
			default:
				handled = false;
                break;
		}

		return handled;
	}

	/**
	 * Starts cleaning only a list that is loaded, idle and selected. It sets the list's cleaning
	 * flag, which the finished task clears together with selected.
	 */
	public boolean startClean(ListType listType, boolean silent, String label) {

		boolean handled = false;

		if ( !isLoaded(listType) || isLoadingList(listType)
				|| isRequested(listType) || !isSelected(listType)
				|| isDone(listType) ) {
            return  false;
		}

		switch (listType) {

			case CACHELIST:
				cacheCleaning = true;
				launchCleanTask(listType, silent, label);
				handled = true;
				break;

			case DOWNLOADLIST:
				downloadCleaning = true;
				launchCleanTask(listType, silent, label);
				handled = true;
				break;

			case WASTELIST:
				wasteCleaning = true;
				launchCleanTask(listType, silent, label);
				handled = true;
				break;

            case WHATSAPPLIST:
                whatsAppCleaning = true;
                launchCleanTask(listType, silent, label);
                handled = true;
                break;

            case LARGEFILELIST:
				largeFileCleaning = true;
				launchCleanTask(listType, silent, label);
				handled = true;
				break;

			case SHRINKFILELIST:
				shrinkFileCleaning = true;
				launchCleanTask(listType, silent, label);
				handled = true;
				break;

            case UNINSTALLLIST:
                uninstallCleaning = true;
                launchCleanTask(listType, silent, label);
                handled = true;
                break;
		}

		return handled;
	}

	/**
	 * Deletes one item according to its list type and returns whether that counts as a success.
	 * Cache items delete every non-empty label path as a folder and stop at the first cancelled
	 * check. For them the result is always true, because done is never changed. File lists delete
	 * the item's single path.
	 */
	public boolean applyToItem(ListType listType, ItemData item) {
        boolean status = false;

		switch (listType) {

			case CACHELIST:
				boolean done = true;
				// Cache items must be StorageCleanerItem, and the file lists must hold WasteItem;
				// any other item type throws ClassCastException.
				String[] paths = ((StorageCleanerItem)item).getLabels();
				if (paths != null) {
                    for (String path: paths) {

                        if (cancelled) break;

                        if (path == null || path.isEmpty()) continue;

                        File folder = new File(path);
                        StorageCleaner.deleteFolder(folder);
                    }
                }

				status = done;
				break;

			case DOWNLOADLIST:
				status = StorageCleaner.deleteFile(activity, ((WasteItem)item).getPath());
				break;

			case WASTELIST:
				status = StorageCleaner.deleteFile(activity, ((WasteItem)item).getPath());
				break;

            case WHATSAPPLIST:
                status = StorageCleaner.deleteFile(activity, ((WasteItem)item).getPath());
                break;

            case LARGEFILELIST:
				status = StorageCleaner.deleteFile(activity, ((WasteItem)item).getPath());
				break;

			case SHRINKFILELIST:
				// A shrinkable image is deleted only after the cleaner accepts it as cleanable;
				// otherwise the item fails.
				status = cleaner.isCleanable(((StorageCategory)item));
				if (status) status = StorageCleaner.deleteFile(activity,
						((StorageCategory)item).getPath());
                break;

            case UNINSTALLLIST:
                // Uninstall is handed to the helper along with the dispatcher, and its return
                // value is taken as the result.
                status = uninstallHelper.uninstallItem(callback, item);
                break;
		}

		return  status;
	}

	/**
	 * Routes every list type to processClean with clearCache false and returns true for all of
	 * them except STORAGEINFO, which has no case.
	 */
	private boolean executeClean(CleanResult cleanResult) {

		boolean handled = false;

		switch (cleanResult.getListType()) {

			case CACHELIST:
				processClean(cleanResult, false);
				handled = true;
				break;

			case DOWNLOADLIST:
				processClean(cleanResult, false);
				handled = true;
				break;

			case WASTELIST:
				processClean(cleanResult, false);
				handled = true;
				break;

            case WHATSAPPLIST:
                processClean(cleanResult, false);
                handled = true;
                break;

			case LARGEFILELIST:
				processClean(cleanResult, false);
				handled = true;
				break;

            case SHRINKFILELIST:

				processClean(cleanResult, false);

				handled = true;
                break;

            case UNINSTALLLIST:

                processClean(cleanResult, false);

                handled = true;
                break;
		}

		return  handled;
	}

    public void refreshUninstall() {

        if (uninstallHelper != null)
            uninstallHelper.onUninstallResult();
    }

    /**
     * Starts an uninstall of the named package using the stored activity. It returns true as soon
     * as the helper exists, before the uninstall has any outcome.
     */
    public boolean uninstallApp(String packName) {

        if (uninstallHelper != null) {

            uninstallHelper.startUninstall(activity, packName);
            return true;
        }

        return  false;
    }

    /**
     * Maps the list to its clean task and starts it. STORAGEINFO leaves taskType null, and
     * constructing the task would then throw on ordinal(); startClean never gets here with
     * STORAGEINFO, because that list can never be selected.
     */
    public void launchCleanTask(ListType listType, boolean silent, String label) {

        TaskType taskType = null;

        switch (listType) {

            case CACHELIST:
                taskType = TaskType.CLEANCACHE;
                break;

            case DOWNLOADLIST:
                taskType = TaskType.CLEANDOWNLOAD;
                break;

            case WASTELIST:
                taskType = TaskType.CLEANWASTE;
                break;

            case WHATSAPPLIST:
                taskType = TaskType.CLEANWHATSAPP;
                break;

            case LARGEFILELIST:
                taskType = TaskType.CLEANLARGEFILE;
                break;

            case SHRINKFILELIST:
                taskType = TaskType.CLEANSHRINKFILE;

                break;

            case UNINSTALLLIST:
                taskType = TaskType.CLEANUNINSTALL;
                break;
        }

        // The clean task is not stored in a field, so cancelAll cannot terminate it directly.
        new StorageTask(taskType, listType, silent, label).startWith(callback);
    }


    public void resetUpdated() {updated = false;}

    public boolean isUpdated() { return updated;}

    /**
     * Reads and resets in one call: after setPendingCode(5), the first call returns 5 and the next
     * returns -1.
     */
    public int consumePendingCode() {
	    int code = pendingCode;
	    pendingCode = -1;
        return code;
    }

    public void setPendingCode(int code) {
	    pendingCode = code;
    }

    /**
     * Non-null arguments replace the stored activity and dispatcher, and nulls keep them. The app
     * list is fetched once, while it is null. Cleaner rules: with none held and none given, a new
     * one is built from the activity; with none held, the given one is adopted; with both present,
     * the old one's lists are cleared and the new one is adopted; with one held and none given, it
     * is kept. The helper follows the same rules, and a new helper is built with this.cleaner, so
     * the cleaner must be settled first.
     */
    private void initCleaners(Activity activity, EventDispatcher dispatcher,
                              StorageCleaner cleaner,
                              AppUninstallManager uninstallHelper) {

        if (activity != null) this.activity = activity;
        if (dispatcher != null) this.callback = dispatcher;
        if (this.activity != null && installedApps == null) {

            PackageManager packageManager = this.activity.getPackageManager();
            if (packageManager != null) {
                installedApps =
                        packageManager.getInstalledApplications(
                                PackageManager.GET_META_DATA | PackageManager.GET_PERMISSIONS
                );

            }
        }

        if (this.cleaner == null && cleaner == null)
            this.cleaner = new StorageCleaner(this.activity);
        else if (this.cleaner == null && cleaner != null)
            this.cleaner = cleaner;
        else if (this.cleaner != null && cleaner != null) {
            this.cleaner.clearAllLists();
            this.cleaner = cleaner;
        }


        if (this.uninstallHelper == null && uninstallHelper == null)
            this.uninstallHelper =
                    new AppUninstallManager(this.activity, this.cleaner);
        else if (this.uninstallHelper == null && uninstallHelper != null)
            this.uninstallHelper = uninstallHelper;
        else if (this.uninstallHelper != null && uninstallHelper != null) {
            this.uninstallHelper.resetState();
            this.uninstallHelper = uninstallHelper;
        }

    }

    /**
     * Cleans the visible items of one list and fills cleanResult with removed, failed and freed
     * counts. When clearCache is true, it first frees storage through the cleaner (cache list
     * only) and then reruns itself through executeClean with clearCache false.
     */
    private void processClean(CleanResult cleanResult, boolean clearCache) {

        ArrayList<ItemData> currList = null;
        int failed = 0;
        int count = 0;
        int cleaned = 0;
        long currSize = 0;

        if (!clearCache) {
            // Falls back to an empty list when no cleaner exists, so the loops below simply do
            // nothing. The uninstall list is read from the helper, but only when a cleaner exists.
            currList = new ArrayList<>();

            if (cleaner != null) {

                switch (cleanResult.getListType()) {

                    case CACHELIST:
                        currList = cleaner.getCacheItems();
                        break;

                    case DOWNLOADLIST:
                        currList = cleaner.getDownloadItems();
                        break;

                    case WASTELIST:
                        currList = cleaner.getWasteItems();
                        break;

                    case WHATSAPPLIST:
                        currList = cleaner.getWhatsappItems();
                        break;

                    case LARGEFILELIST:
                        currList = cleaner.getLargeFiles();
                        break;

                    case SHRINKFILELIST:
                        currList = cleaner.getImageItems();

                        break;

                    case UNINSTALLLIST:
                        currList = uninstallHelper.getItems();
                        break;
                }
            }

            // Cache items stay in the list and have their sizes reloaded, so freed bytes are
            // measured as total before minus total after. For example, 500 MB before and 120 MB
            // left gives 380 MB freed.
            long remainingCacheSize = 0;
            long totalCacheSize = 0;
            // Counts visible items, which are the denominator of the progress percentage, and sums
            // cache sizes before anything is deleted.
            for (ItemData entry : currList) {

                if (cancelled) break;

                if (entry.getVisible()) {
                    count++;
                }

                totalCacheSize = cleanResult.getListType() == ListType.CACHELIST ?
                        totalCacheSize + ((StorageCleanerItem)entry).getGrandTotal() :
                        totalCacheSize;
            }

            if (count > 0) {

                long startTime = System.currentTimeMillis();

                // Walks from the end so that removing the item at index leaves the items still to
                // be visited at their positions.
                for (int index = currList.size() - 1; index >= 0; index--) {

                    if (cancelled) break;

                    // If the list has become shorter than index, the index is clamped to the new
                    // last element, and the loop stops once the list is empty.
                    if (index >= currList.size()) {
                        if (currList.size() < 1) break;
                        index = currList.size() - 1;
                    }

                    ItemData item = currList.get(index);

                    if (item.getVisible()) {

                        boolean status = applyToItem(cleanResult.getListType(), item);

                        if (status) {
                            cleaned++;

                            //timeout check
                            if (System.currentTimeMillis() - startTime
                                    >= 90000L &&
                                    cleanResult.getListType() != ListType.UNINSTALLLIST) {

                                // report the remaining items as cleaned, then delete them afterwards
                                if (!cleanResult.isFinished()) {

                                    // The current item leaves the file lists; cache items stay in
                                    // the list and are only hidden.
                                    if (cleanResult.getListType() != ListType.CACHELIST
                                            && cleanResult.getListType() != ListType.UNINSTALLLIST
                                            && index >= 0 && index < currList.size())
                                        currList.remove(index);
                                    else if (cleanResult.getListType() == ListType.CACHELIST)
                                        item.setVisible(false);

                                    // Takes a snapshot of the remaining items before the loop
                                    // below removes them from currList, so that the deferred
                                    // deletion pass still reaches them.
                                    ArrayList<ItemData> pendingItems = new ArrayList<>();
                                    pendingItems.addAll(currList);

                                    for (; index >= 0 && !cancelled; index--) {

                                        if (index >= currList.size()) {
                                            if (currList.size() < 1) break;
                                            index = currList.size() - 1;
                                        }

                                        ItemData nextItem = currList.get(index);

                                        if (nextItem.getVisible()) {
                                            // Counts each remaining visible item as cleaned
                                            // without deleting it yet. For file lists, it also
                                            // adds the item's size to both totals and removes the
                                            // item from currList and from the cleaner's list.
                                            cleaned++;

                                            if (cleanResult.getListType() != ListType.CACHELIST
                                                    && cleanResult.getListType() != ListType.UNINSTALLLIST) {

                                                long itemSize = ((WasteItem) nextItem).getSize();
                                                if (itemSize > 0) {
                                                    currSize += itemSize;
                                                    totalCleanedBytes += itemSize;
                                                }
                                                if (index >= 0 && index < currList.size()) currList.remove(index);

                                                switch (cleanResult.getListType()) {

                                                    case DOWNLOADLIST:
                                                        cleaner.removeItem(nextItem, StorageCleaner.CleanType.DOWNLOAD);
                                                        break;

                                                    case WASTELIST:
                                                        cleaner.removeItem(nextItem, StorageCleaner.CleanType.WASTE);
                                                        break;

                                                    case WHATSAPPLIST:
                                                        cleaner.removeItem(nextItem, StorageCleaner.CleanType.WHATSAPP);
                                                        break;

                                                    case LARGEFILELIST:
                                                        cleaner.removeItem(nextItem, StorageCleaner.CleanType.LARGEFILE);
                                                        break;

                                                    case SHRINKFILELIST:
                                                        cleaner.removeItem(nextItem, StorageCleaner.CleanType.SHRINKFILE);
                                                        break;
                                                }
                                            }
                                        }
                                    }

                                    // Cache freed bytes are again total before minus the grand
                                    // totals still in the list, counting hidden entries with their
                                    // reloaded sizes.
                                    if (cleanResult.getListType() == ListType.CACHELIST) {

                                        remainingCacheSize = 0;
                                        for (ItemData entry : currList) {

                                            if (cancelled) break;

                                            remainingCacheSize += ((StorageCleanerItem)entry).getGrandTotal();
                                        }

                                        long totalCleaned = totalCacheSize - remainingCacheSize;
                                        if (totalCleaned > 0) {
                                            cleanResult.setFreedBytes(totalCleaned);
                                            totalCleanedBytes += totalCleaned;
                                        }
                                    } else {
                                        cleanResult.setFreedBytes(currSize);
                                        remainingCacheSize = 0;
                                    }

                                    // Marking the result finished stops onTaskDone from posting a
                                    // second "StorageCleanFinished" and makes the final block
                                    // below skip the freed-bytes calculation.
                                    cleanResult.setFinished(true);
                                    cleanResult.setRemovedCount(cleaned);
                                    cleanResult.setFailedCount(failed);

                                    if (callback != null)
                                        callback.postWithPayload("StorageCleanFinished", cleanResult);

                                    // The deferred deletions run after the report. Only items
                                    // still visible are deleted, and their results are not
                                    // counted.
                                    for (ItemData pending : pendingItems) {

                                        if (cancelled) break;

                                        if (pending.getVisible())
                                            applyToItem(cleanResult.getListType(), pending);
                                    }

                                    pendingItems.clear();
                                    // Leaves the outer item loop; the rest of the list has been
                                    // handled by the passes above.
                                    break;
                                }
                            } else {

                                // Rounded percentage of the visible items cleaned so far: 3 of 40
                                // gives 7.5, which rounds to 8. Only values strictly between 5 and
                                // 100 are posted, so the first few percent and the final 100 are
                                // not.
                                int progress = Math.round((float)(cleaned * 100) / (float)(count));
                                if (progress > 5 && progress < 100 && callback != null) {

                                    callback.postWithPayload("StorageProgressUpdate",
                                            new ProgressUpdate(cleanResult.getListType(), cleanResult.getMessage(), progress));
                                }

                                if (cleanResult.getListType() == ListType.CACHELIST
                                        || cleanResult.getListType() == ListType.UNINSTALLLIST) {

                                    // An uninstalled app's size goes into totalCleanedBytes only.
                                    // Uninstall never adds to currSize, so the result's freed
                                    // bytes stay 0.
                                    if (cleanResult.getListType() == ListType.UNINSTALLLIST)
                                        totalCleanedBytes += ((AppStorageItem) item).getSize();
                                    else if (cleanResult.getListType() == ListType.CACHELIST) {
                                        // Hides the cache item and reloads its size, so that the
                                        // difference taken after the loop reflects what remains.
                                        item.setVisible(false);

                                        if (cleaner != null)
                                            cleaner.loadCacheSize((StorageCleanerItem) item);
                                    }
                                } else {
                                    // A deleted file adds its positive size to both totals and is
                                    // removed from the local list and from the cleaner's list for
                                    // its clean type.
                                    long itemSize = ((WasteItem) item).getSize();
                                    if (itemSize > 0) {
                                        currSize += itemSize;
                                        totalCleanedBytes += itemSize;
                                    }
                                    if (index >= 0 && index < currList.size()) currList.remove(index);

                                    if (cleaner != null && cleanResult.getListType() == ListType.DOWNLOADLIST)
                                        cleaner.removeItem(item, StorageCleaner.CleanType.DOWNLOAD);
                                    else if (cleaner != null && cleanResult.getListType() == ListType.WASTELIST)
                                        cleaner.removeItem(item, StorageCleaner.CleanType.WASTE);
                                    else if (cleaner != null && cleanResult.getListType() == ListType.WHATSAPPLIST)
                                        cleaner.removeItem(item, StorageCleaner.CleanType.WHATSAPP);
                                    else if (cleaner != null && cleanResult.getListType() == ListType.LARGEFILELIST)
                                        cleaner.removeItem(item, StorageCleaner.CleanType.LARGEFILE);
                                    else if (cleaner != null && cleanResult.getListType() == ListType.SHRINKFILELIST)
                                        cleaner.removeItem(item, StorageCleaner.CleanType.SHRINKFILE);
                                }
                            }
                        } else {
                            // A failed item is hidden, so it is skipped on later passes but stays
                            // in the list.
                            item.setVisible(false);
                            failed++;
                        }
                    }
                }
            }

            // Freed bytes are computed only when the 90-second path did not already set them:
            // cache uses the before-minus-after difference, and the other lists use currSize.
            if (!cleanResult.isFinished() && cleanResult.getListType() == ListType.CACHELIST) {

                for (ItemData entry : currList) {

                    if (cancelled) break;

                    remainingCacheSize += ((StorageCleanerItem)entry).getGrandTotal();
                }

                long totalCleaned = totalCacheSize - remainingCacheSize;
                if (totalCleaned > 0) {
                    cleanResult.setFreedBytes(totalCleaned);
                    totalCleanedBytes += totalCleaned;
                }
            } else if (!cleanResult.isFinished()) cleanResult.setFreedBytes(currSize);

            cleanResult.setRemovedCount(cleaned);
            cleanResult.setFailedCount(failed);
        } else {

            if (cleanResult.getListType() == ListType.CACHELIST
                    && cleaner != null) StorageCleaner.tryFreeStorage(activity);

            executeClean(cleanResult);
        }

        // Marks that a clean pass finished, for isUpdated.
        if (!updated) updated = true;

    }


	/**
	 * A background job whose group number is the TaskType ordinal. onTaskDone turns that number
	 * back into the TaskType and runs the scan or clean there. listType, silent and label matter
	 * only for clean tasks.
	 */
	private class StorageTask extends BackgroundTask {

		private ListType listType = null;
		boolean silent = false;
		String label = null;

		// constructor
		public StorageTask(TaskType taskType, ListType listType, boolean silent, String label) {
			super(taskType.ordinal());
			this.listType = listType;
			this.silent = silent;
			this.label = label;
		}

		@Override
		public void onTaskDone() {

			// A terminated task does no work and reports nothing.
			if (!isStopped()) {

				// check scan vs clean
				TaskType taskType = TaskType.values()[getGroup()];

				if (taskType == TaskType.CLEANCACHE
						|| taskType == TaskType.CLEANDOWNLOAD
						|| taskType == TaskType.CLEANWASTE
                        || taskType == TaskType.CLEANWHATSAPP
						|| taskType == TaskType.CLEANLARGEFILE
						|| taskType == TaskType.CLEANSHRINKFILE
                        || taskType == TaskType.CLEANUNINSTALL) {

                    // cleaning stays true for the whole clean branch, so isCleaning reports true
                    // while any list is being cleaned.
                    cleaning = true;

					switch (taskType) {

						case CLEANCACHE:
						{
                            // The clean branches run processClean unconditionally. They skip the
                            // final report when the timeout path already posted it.
                            CleanResult cleanResult = new CleanResult(listType, label, 0, 0);
							// silent is passed as clearCache. When it is true, processClean frees
							// storage first (cache only) and then reruns itself with clearCache
							// false.
							processClean(cleanResult, silent);
                            // Skips the report when the 90-second path inside processClean has
                            // already posted this result.
                            if (!cleanResult.isFinished())
                                report("StorageCleanFinished", cleanResult);
							cacheCleaning = false;
							cacheSelected = false;
						}
						break;

						case CLEANDOWNLOAD:
						{
                            CleanResult cleanResult = new CleanResult(listType, label, 0, 0);
							processClean(cleanResult, silent);
                            if (!cleanResult.isFinished())
                                report("StorageCleanFinished", cleanResult);
							downloadCleaning = false;
							downloadSelected = false;
						}
						break;

						case CLEANWASTE:
						{
                            CleanResult cleanResult = new CleanResult(listType, label, 0, 0);
                            processClean(cleanResult, silent);
                            if (!cleanResult.isFinished())
                                report("StorageCleanFinished", cleanResult);
							wasteCleaning = false;
							wasteSelected = false;
						}
						break;

                        case CLEANWHATSAPP:
                        {
                            CleanResult cleanResult = new CleanResult(listType, label, 0, 0);
                            processClean(cleanResult, silent);
                            if (!cleanResult.isFinished())
                                report("StorageCleanFinished", cleanResult);
                            whatsAppCleaning = false;
                            whatsAppSelected = false;
                        }
                        break;

						case CLEANLARGEFILE:
						{
                            CleanResult cleanResult = new CleanResult(listType, label, 0, 0);
                            processClean(cleanResult, silent);
                            if (!cleanResult.isFinished())
                                report("StorageCleanFinished", cleanResult);
							largeFileCleaning = false;
							largeFileSelected = false;
						}
						break;

						case CLEANSHRINKFILE:
						{
                            CleanResult cleanResult = new CleanResult(listType, label, 0, 0);
                            processClean(cleanResult, silent);
                            if (!cleanResult.isFinished())
                                report("StorageCleanFinished", cleanResult);
							shrinkFileCleaning = false;
							shrinkFileSelected = false;
						}
						break;

						case CLEANUNINSTALL:
						{
                            CleanResult cleanResult = new CleanResult(listType, label, 0, 0);
                            processClean(cleanResult, silent);
                            // Uninstall always reports here: processClean never takes the
                            // 90-second path for this list, so the result is never marked
                            // finished.
                            report("StorageCleanFinished", cleanResult);
                            uninstallCleaning = false;
                            uninstallSelected = false;
                        }
						break;
					}
					cleaning = false;
				} else {

					// Start time of the scan, used below to keep every scan reported for at least
					// three seconds.
					long scanReportPause = System.currentTimeMillis();
					// An empty code is reported when no cleaner matches the task; handleEvent
					// ignores it.
					String resultCode = "";

					if (cleaner != null) {

						switch (taskType) {

							case SCANCACHE:

								cleaner.loadAppCacheSizes(installedApps);
								resultCode = "InitCacheObjects";
								break;

							case SCANDOWNLOAD:

								cleaner.scanDownloads();
								resultCode = "InitDownloadObjects";
								break;

							case SCANWASTE:

								cleaner.scanJunkFiles();
								// The size is reset before summing, so a rescan does not add to
								// the old value: items of 10, 20 and 0 bytes give 30.
								wasteSize = 0;
								ArrayList<ItemData> wasteItems = cleaner.getWasteItems();

								if (wasteItems != null && wasteItems.size() > 0)
									for (ItemData item : wasteItems) {
										wasteSize += ((WasteItem)item).getSize();
									}

								resultCode = "InitWasteObjects";
								break;

							case SCANLARGEFILE:

								cleaner.scanLargeFiles();
								resultCode = "InitLargeFileObjects";
								break;

							case SCANSHRINKFILE:

								cleaner.scanImages();
								resultCode = "InitShrinkFileObjects";
								break;

                            case SCANSTORAGEINFO:
                                cleaner.computeStorageStats();
                                resultCode = "StorageInfo";
                                break;

                            case SCANWHATSAPP:
                                cleaner.scanWhatsapp();
                                resultCode = "WhatsAppFileObjects";
                                break;

                            case SCANWHATSAPPINFO:
                                cleaner.loadStorageInfo();
                                resultCode = "WhatsAppFileInfo";
                                break;
						}
					}

					// Uninstall scans are handled by the helper. The cleaner switch above has no
					// case for them and leaves resultCode empty.
					if (uninstallHelper != null) {

						switch (taskType) {

                            case SCANUNINATALL:
                                uninstallHelper.loadInstalledItems(true, installedApps);
                                resultCode = "InitUninstallObjects";
                                break;
                        }
                    }

					// report results to activity
					// keep task length displayed for at least three seconds
					long scanLength = System.currentTimeMillis() - scanReportPause;
					// Waits out the rest of the three seconds: a scan that took 1200 ms waits 1800
					// ms more before reporting.
					if (scanLength < 3000L)
						waitFor((int)(3000L - scanLength),
								125L);


					// The result code becomes the event that handleEvent uses to mark the list
					// loaded.
					report(resultCode, null);
				}
			}
		}
	}

	/**
	 * Ordinals of these constants serve as task group numbers and are decoded with values(), so
	 * both directions rely on the same constant order.
	 */
	private enum TaskType {

		SCANCACHE,
		SCANDOWNLOAD,
		SCANWASTE,
        SCANWHATSAPP,
        SCANWHATSAPPINFO,
		SCANLARGEFILE,
		SCANSHRINKFILE,
		SCANSTORAGEINFO,
		SCANUNINATALL,
		CLEANCACHE,
		CLEANDOWNLOAD,
		CLEANWASTE,
        CLEANWHATSAPP,
		CLEANLARGEFILE,
		CLEANSHRINKFILE,
		CLEANUNINSTALL
	}

    /**
     * Payload of "StorageProgressUpdate", carrying the list, the clean label and a percentage from
     * 6 to 99.
     */
    public class ProgressUpdate {

        private ListType listType = null;
        private String label = "";
        private int percent = 0;

        public ProgressUpdate(ListType type, String name, int progress) {
            listType = type;
            label = name;
            percent = progress;
        }

        public ListType getListType() { return listType;}

        public int getPercent() { return percent;}
    }

	/**
	 * Payload of "StorageCleanFinished". message is the label given to startClean, and finished
	 * marks a result that was posted early by the 90-second path.
	 */
	public class CleanResult {

		private ListType listType = null;
		private String message = "";
		private int removedCount = 0;
		private int failedCount = 0;
		private long freedBytes = 0;
        private String statusText = "";
        private boolean finished = false;


        public CleanResult(ListType listType, String message, int removedCount, int failedCount)	{

			this.listType = listType;
			this.message = message;
			this.removedCount = removedCount;
			this.failedCount = failedCount;
		}

		public ListType getListType() {
			return listType;
		}

		public String getMessage()	{
			return message;
		}

		public int getRemovedCount() {
			return removedCount;
		}

		public void setRemovedCount(int i) {
            removedCount = i;
        }

		public int getFailedCount()	{
			return failedCount;
		}

		public void setFailedCount(int failed) {
			failedCount = failed;
		}

        public void setStatusText(String status) {
            this.statusText = status;
        }

        public long getFreedBytes() { return freedBytes;}

        public void setFreedBytes(long i) {
            freedBytes = i;
        }

        public boolean isFinished() {return finished;}

        public void setFinished(boolean value) {
            finished = value;
        }

	}

	/**
	 * STORAGEINFO is only loaded and queried; every other constant names a list that can be
	 * scanned, selected and cleaned.
	 */
	public enum ListType {

        STORAGEINFO,
		CACHELIST,
		DOWNLOADLIST,
		WASTELIST,
        WHATSAPPLIST,
		LARGEFILELIST,
		SHRINKFILELIST,
        UNINSTALLLIST
	}
}
