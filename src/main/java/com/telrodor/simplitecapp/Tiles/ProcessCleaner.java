/*
 * Tracks one process list through scanning, sampling, suspending, cleaning and pausing, using a
 * set of flags, and does the work through a bound CPUUsageService and BackgroundTask subclasses.
 * start binds the service, then launches a ScanTask whose group holds the current ProcessAction;
 * that task loops, asking the service for fresh data and reporting "InitProcessObjects" to the
 * listener. startSampling, suspend, resume and startClean check the flags first, so a clean needs
 * a finished scan, then suspend, then startClean. startClean runs a separate ScanTask that walks
 * the service's process list and reports "CleanFinished". stop ends the task, the service work and
 * the binding, then resets the flags.
 */
package com.telrodor.simplitecapp.Tiles;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.GUI.TelrodorApp;
import com.telrodor.simplitecapp.GUI.SortableListFragment;

import java.util.ArrayList;

import telrodor.com.app.BackgroundTask;
import telrodor.com.app.ItemData;
import telrodor.com.dispatch.EventDispatcher;
import telrodor.com.simplibooster.UsageStats2;
import telrodor.com.simplibooster.CPU.CPUUsageService;

public class ProcessCleaner {

    // Boolean flags / states
    private boolean scanning = false;
    /**
     * Set to true only by the scan loop after a pass, and cleared by reset. getProcessList and
     * every transition method require it.
     */
    private boolean scanDone = false;
    /**
     * Set by startSampling and cleared by the scan loop after its next pass. While it is true,
     * getProcessList returns null.
     */
    private boolean sampling = false;
    /**
     * Set by suspend and cleared by resume, by reset and at the end of a clean task. startClean
     * requires it to be true.
     */
    private boolean suspended = false;
    /**
     * True from startClean until the clean task finishes. reset also clears it.
     */
    private boolean cleaning = false;
    /**
     * Flipped by togglePause. While it is true, the non-stats scan loop keeps scanning but skips
     * its "InitProcessObjects" report, and startSampling, suspend, resume and startClean refuse to
     * run.
     */
    private boolean paused = false;
    private boolean resetDone = false;
    private SortableListFragment.SortOrder sortOrder = SortableListFragment.SortOrder.AKKUDOWN;

    // Session state
    private android.app.Activity activity = null;
    /**
     * Receives the progress posts from performClean and is passed to each ScanTask's startWith.
     * bindUsageService sets it and clearReferences drops it.
     */
    private EventDispatcher listener = null;
    /**
     * Set from the binder in onServiceConnected. Until then, the accessors below return zero or
     * false; isSampleReady is the exception and returns true.
     */
    private CPUUsageService usageService = null;
    /**
     * Non-null from the first bind until stop. While it is set, bindUsageService skips a second
     * bindService call.
     */
    private ServiceConnection connection = null;

    // Task state
    private ScanTask scanTask = null;
    /**
     * Pause between scan passes, in milliseconds. Before its first pass, the loop overwrites this
     * with 5000 in stats mode and 6000 otherwise.
     */
    private long scanInterval = 10000;
    /**
     * Start of the current sampling window, in milliseconds. The non-stats loop holds its report
     * back until 2000 ms after this time.
     */
    private long lastSampleTime = 0;

    /**
     * Set by performClean and cleared only through clearRunning, so it stays true after a clean
     * until a caller resets it.
     */
    private boolean cleanRunning = false;
    /**
     * Volatile because stop() writes it while a running task may be reading it. performClean
     * checks it before each item, and startList and launchCleanTask start no task while it is set.
     * Only start clears it, so calling startList directly after stop starts nothing.
     */
    private volatile boolean stopRequested = false;
    /**
     * Chosen by start. It decides which scan action a new task gets, which loop onTaskDone runs
     * and which actions sendAction accepts.
     */
    private boolean statsMode = false;

    public boolean isScanning() { return scanning; }
    public boolean isScanDone() { return scanDone; }

    // List accessors
    public boolean isScanningList(ListKind listType) {
        // Each of these per-list queries maps a ListKind to its flag. PROCESSLIST is the only
        // constant, so no current value reaches the default branches.
        switch (listType)
        {
            case PROCESSLIST: return scanning;
            default: return false;
        }
    }

    public boolean isScanDoneList(ListKind listType) {
        switch (listType)
        {
            case PROCESSLIST: return scanDone;
            default: return false;
        }
    }

    public boolean isSamplingList(ListKind listType) {
        switch (listType)
        {
            case PROCESSLIST: return sampling;
            default: return false;
        }
    }

    public boolean isSuspendedList(ListKind listType) {
        switch (listType)
        {
            case PROCESSLIST: return suspended;
            default: return false;
        }
    }

    public boolean isPausedList(ListKind listType) {
        switch (listType)
        {
            case PROCESSLIST: return paused;
            default: return false;
        }
    }

    public SortableListFragment.SortOrder getSortOrder(ListKind listType) {
        switch (listType)
        {
            case PROCESSLIST: return sortOrder;
            // Kinds without a stored order report NAMEUP, and setSortOrder drops any value given
            // for them.
            default: return SortableListFragment.SortOrder.NAMEUP;
        }
    }

    public void setSortOrder(ListKind listType, SortableListFragment.SortOrder sort)
    {
        switch (listType)
        {
            case PROCESSLIST: sortOrder = sort; break;
            default: break;
        }
    }

    // Sync enums for background task signaling
    public enum ProcessAction {
        /**
         * These constants are stored as ordinals in the BackgroundTask group and read back through
         * values(), so the group must only ever hold a ProcessAction ordinal.
         */
        PAUSEPROCESSES,
        IMPORTANTSCANPROCESSES,
        SCANPROCESSES,
        SCANPROCESSESRAM,
        SCANPROCESSSTATS,
        CLEANPROCESSES,
    }
    public enum ListKind {
        PROCESSLIST
    }

    /**
     * Posted as "ProgressUpdate" from performClean, carrying the list kind, the clean label and a
     * percent between 6 and 75.
     */
    public class ProgressUpdate
    {
        private ListKind listType = null;
        private String message = "";
        private int percent = 0;

        public ProgressUpdate(ListKind listType, String message, int percent)
        {
            this.listType = listType;
            this.message = message;
            this.percent = percent;
        }
        public ListKind getListType() { return listType; }
        public int getPercent() { return percent; }
    }
    /**
     * Created with zero counts by the clean task, filled by performClean with removed and failed
     * counts, then sent with the "CleanFinished" report.
     */
    public class CleanResult
    {
        private ListKind listType = null;
        private String label = "";
        private int removedCount = 0;
        private int failedCount = 0;
        private String summary = "";

        public CleanResult(ListKind listType, String label, int removedCount, int failedCount)
        {
            this.listType = listType;
            this.label = label;
            this.removedCount = removedCount;
            this.failedCount = failedCount;
        }
        public ListKind getListType() { return listType; }
        public String getLabel() { return label; }
        public int getRemovedCount() { return removedCount; }

        public void setRemovedCount(int removedCount) { this.removedCount = removedCount; }
        public void setFailedCount(int failedCount) { this.failedCount = failedCount; }
        public void setSummary(String summary) {this.summary = summary;}
    }

    /**
     * Binds the service and starts the process list scan.
     * Only starts when not already scanning/done.
     */
    public void start(android.app.Activity hostActivity, EventDispatcher eventListener, boolean useStatsMode)
    {
        // A second start while a scan runs, or after one has finished, does nothing. Only stop,
        // through reset, clears these flags.
        if(isScanning() || isScanDone())
        {
            return;
        }
        // Cleared before startList so that a start after stop can launch the task again.
        stopRequested = false;

        statsMode = useStatsMode;
        // startList binds the service and stores the activity and listener.
        startList(hostActivity, eventListener, ListKind.PROCESSLIST);
    }

    public void startList(android.app.Activity hostActivity, EventDispatcher eventListener, ListKind listType)
    {
        if(isScanningList(listType) || isScanDoneList(listType))
        {
            return;
        }

        // Binding comes first because it also stores the listener that startWith receives below.
        // The service itself arrives later and asynchronously, and the task's wait loop covers
        // that gap.
        bindUsageService(hostActivity, eventListener);

        switch(listType)
        {
            case PROCESSLIST:
                // Set before the task starts. The first completed loop pass sets it back to false
                // and sets scanDone.
                scanning = true;

                //Only create a new ScanTask if none exists
                if(scanTask == null)
                {
                    //in stats mode the default scan mode is process stats
                    if (!statsMode)
                    {
                        scanTask = new ScanTask(ProcessAction.SCANPROCESSESRAM,null, false, null);
                    }
                    else
                    {
                        scanTask = new ScanTask(ProcessAction.SCANPROCESSSTATS, null, false, null);
                    }
                }
                else
                {
                    // stop keeps the scanTask reference, so a later start reuses that task: it
                    // switches the group to the mode's scan action and starts it again.
                    scanTask.queueAction(statsMode ? ProcessAction.SCANPROCESSSTATS : ProcessAction.SCANPROCESSESRAM);
                }
                if (!stopRequested)
                {
                    scanTask.startWith(listener);
                }
                break;
            default:
                break;
        }
    }
    /**
     * The flag is set first so that the loops and the clean code stop at their next check. Then
     * the task and the service work are cancelled, then the binding is released. Clearing
     * references and flags last lets start's guard pass again.
     */
    public void stop()
    {
        stopRequested = true;
        //Request termination of background task
        if(scanTask != null)
        {
            scanTask.terminate();
        }

        //Cancel the service's work
        if(usageService != null)
        {
            usageService.cancel();
        }

        //Release the binding; the next start binds again
        if(connection != null)
        {
            // unbindService throws IllegalArgumentException when the connection is not registered.
            // That exception is ignored, and the connection is still dropped below.
            try {
                TelrodorApp.getAppContext().unbindService(connection);
            } catch (IllegalArgumentException e) {
            }
            connection = null;
        }

        //Clear references
        clearReferences();

        //Reset state flags
        reset(ListKind.PROCESSLIST);
    }

    /**
     * With no task, nothing is sent. In stats mode, only PAUSEPROCESSES and SCANPROCESSSTATS get
     * through, so for example SCANPROCESSESRAM is dropped.
     */
    public void sendAction(ProcessAction action)
    {
        //In stats mode only pause and stats scans are accepted
        if (scanTask == null || (statsMode && action != ProcessAction.PAUSEPROCESSES && action != ProcessAction.SCANPROCESSSTATS))
        {
            return;
        }
        // Clearing the fetched flag makes the stats loop call requestProcessStats again on its
        // next pass.
        if(action == ProcessAction.SCANPROCESSSTATS && usageService != null)
        {
            usageService.resetStatsFetched();
        }
        // The loop replaces the group itself after requestAllWithWait returns, so an action queued
        // directly here could be overwritten. Parking it in nextAction makes the loop queue it
        // instead of SCANPROCESSESRAM.
        if(scanTask.getCurrentAction() == ProcessAction.IMPORTANTSCANPROCESSES) {
            //important scan running => set next action
            scanTask.setNextAction(action);
        }
        else
        {
            scanTask.queueAction(action);
        }
    }

    /**
     * True only once the service is bound and reports its stats as fetched.
     */
    public boolean isServiceReady()
    {
        //Check if procstats are received
        return usageService != null ? usageService.isStatsFetched() : false;
    }

    // Service accessors
    public int getProcessCount() { return usageService != null ? usageService.getProcessCount() : 0; }

    public long getAvailableMemory() { return usageService != null ? usageService.getAvailableMemory() : 0; }
    public long getTotalMemory() { return usageService != null ? usageService.getTotalMemory() : 0; }
    public long getCachedMemory() { return usageService != null ? usageService.getCachedMemory() : 0; }

    public int getCoreCount() { return usageService != null ? usageService.getCoreCount() : 0; }
    /**
     * Passes the index to the service's scaleByBattery; returns 0 when no service is bound.
     */
    public int getEntryValue(int index)
    {
        return usageService != null ? usageService.scaleByBattery(index) : 0;
    }

    public long getSampleTime()
    {
        return usageService != null ? usageService.getSampleTime() : 0;
    }
    public float getLoadAverage()
    {
        return usageService != null ? usageService.getLoadAverage() : 0;
    }
    public float getCpuLoad()
    {
        return usageService != null ? usageService.getCpuLoad() : 0;
    }
    public long getUptime()
    {
        return usageService != null ? usageService.getUptime() : 0;
    }
    /**
     * Unlike the other accessors, this one returns true when no service is bound.
     */
    public boolean isSampleReady()
    {
        return usageService != null ? usageService.isSampleReady() : true;
    }
    public float getRamPercent()
    {
        return usageService != null ? usageService.getRamPercent() : 0;
    }
    public float getCpuPercent()
    {
        return usageService != null ? usageService.getCpuPercent() : 0;
    }

    public void setAllForeground(boolean realtime)
    {
        if (usageService != null)
        {
            usageService.setAllForeground(realtime);
        }
    }
    public void pauseMonitor()
    {
        if (usageService != null)
        {
            usageService.pauseMonitor();
        }
    }
    public void unpauseMonitor()
    {
        if (usageService != null)
        {
            usageService.unpauseMonitor();
        }
    }

    /**
     * Returns null until the first scan pass has completed, during a scan or an open sampling
     * window, and when no service is bound. Otherwise it returns the service's list.
     */
    public ArrayList<ItemData> getProcessList(ListKind listType) {
        if(!isScanDoneList(listType) || isScanningList(listType) || isSamplingList(listType))
        {
            return null;
        }

        switch (listType)
        {
            case PROCESSLIST:
                return usageService != null ? usageService.getProcesses() : null;
            default:
                return null;
        }
    }

    //set state on startSampling
    public boolean startSampling(ListKind listType)
    {
        // Sampling needs a finished scan and an otherwise idle list, with no scan, sampling,
        // suspension or pause under way.
        if(!isScanDoneList(listType)
                || isScanningList(listType)
                || isSamplingList(listType)
                || isSuspendedList(listType)
                || isPausedList(listType))
        {
            return false;
        }

        switch (listType)
        {
            case PROCESSLIST:
                // The scan loop clears this flag after its next pass. Because lastSampleTime is
                // reset here, that pass in non-stats mode waits out the 2000 ms minimum before
                // reporting; in stats mode the flag forces a requestProcessStats on that pass.
                sampling = true;

                //Record start time
                lastSampleTime = System.currentTimeMillis();

                return true;
            default:
                return false;
        }
    }

    // Mark selected items as suspended for cleaning
    public boolean suspend(ListKind listType)
    {
        // Uses the same idle precondition as startSampling, and returns false instead of
        // suspending twice.
        if(!isScanDoneList(listType)
                || isScanningList(listType)
                || isSamplingList(listType)
                || isSuspendedList(listType)
                || isPausedList(listType))
        {
            return false;
        }

        switch (listType)
        {
            case PROCESSLIST:
                suspended = true;
                return true;
            default:
                return false;
        }
    }

    // Clear the suspended flag
    public boolean resume(ListKind listType)
    {
        // Mirrors suspend: it requires the list to be suspended and otherwise idle.
        if(!isScanDoneList(listType)
                || isScanningList(listType)
                || isSamplingList(listType)
                || !isSuspendedList(listType)
                || isPausedList(listType))
        {
            return false;
        }

        switch (listType)
        {
            case PROCESSLIST:
                suspended = false;
                return true;
            default:
                return false;
        }
    }
    // Start cleaning selected items
    public boolean startClean(ListKind listType, boolean async, String label)
    {
        // Cleaning is allowed only on a suspended list, so the order is: scan done, then suspend,
        // then startClean.
        if(!isScanDoneList(listType)
                || isScanningList(listType)
                || isSamplingList(listType)
                || !isSuspendedList(listType)
                || isPausedList(listType))
        {
            return false;
        }

        switch (listType)
        {
            case PROCESSLIST:
                // Set before the task launches. onTaskDone clears it, together with suspended,
                // once the clean has run.
                cleaning = true;
                launchCleanTask(listType, async, label);
                return true;
            default:
                return false;
        }
    }

    /**
     * Hands one item to the service's addReport, and the cast requires the item to be a
     * UsageStats2. With no service, the PROCESSLIST case falls through to default and returns
     * false, which performClean counts as a failure.
     */
    private boolean applyToProcess(ListKind listType, ItemData processVal) {
        // Dispatch to appropriate service method
        switch (listType)
        {
            case PROCESSLIST:
                if(usageService != null)
                   return usageService.addReport((UsageStats2)processVal);
            default:
                return false;
        }
    }

    // Synchronous cleaning path
    public boolean runCleanSync(CleanResult processed)
    {
        // Flush pending updates
        if(usageService != null)
            usageService.flushPending();
        else
            return false;
        // The sync path passes false, so killUnlisted is skipped. With no service, the method
        // returns false before touching the result, whose counts stay 0.
        boolean killAll = false;
        boolean handled = true;

        // Process all selected items
        switch (processed.getListType())
        {
            case PROCESSLIST:
                performClean(processed, killAll);
                break;
            default:
                handled = false;
                break;
        }
        usageService.finishWrite(false);
        return handled;
    }

    // Asynchronous cleaning path
    public boolean runCleanAsync(CleanResult processed)
    {
        // Flush and set all foreground
        if(usageService != null)
        {
            usageService.flushPending();
            // Unlike the sync path, this sets the service to all-foreground before cleaning. It
            // passes killAll true, so performClean also calls killUnlisted after the walk.
            usageService.setAllForeground(true);
        }
        else
            return false;
        boolean killAll = true;
        boolean handled = true;

        // Process all selected items
        switch (processed.getListType())
        {
            case PROCESSLIST:
                performClean(processed, killAll);
                break;
            default:
                handled = false;
                break;
        }

        // Finalize write
        usageService.finishWrite(false);
        return handled;
    }

    // Toggle the paused state and pause or resume the service's updates
    public boolean togglePause(ListKind listType)
    {
        boolean handled = true;
        switch (listType)
        {
            case PROCESSLIST:
                // With no service, the paused flag is left unchanged but the method still returns
                // true.
                if(usageService != null)
                {
                    // Flips paused and tells the service to resume or suspend sampling to match.
                    // The break skips the pausing lines below.
                    if(paused)
                    {
                        paused = false;
                        usageService.resumeSampling();
                        break;
                    }
                    paused = true;
                    usageService.suspendSampling();
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Drops the activity and the listener. Later progress posts are skipped by performClean's null
     * check until a new start supplies a listener.
     */
    public void clearReferences()
    {
        if(activity != null) {
            activity = null;
        }
        if(listener != null) {
            listener = null;
        }
    }

    /**
     * Returns every PROCESSLIST flag to false, so start's guard passes again. sortOrder and
     * statsMode keep their values.
     */
    public void reset(ListKind listType)
    {
        switch (listType)
        {
            case PROCESSLIST:
                resetDone = true;
                scanDone = false;
                scanning = false;
                sampling = false;
                suspended = false;
                cleaning = false;
                paused = false;
                break;
            default: break;
        }
    }

    /**
     * Each clean gets its own ScanTask, separate from scanTask, so the terminate call in stop()
     * does not reach it. It ends early only through stopRequested, which performClean checks
     * before each item.
     */
    public void launchCleanTask(ListKind listType, boolean async, String label)
    {
        ProcessAction cleanAction = null;
        switch (listType)
        {
            case PROCESSLIST:
                cleanAction = ProcessAction.CLEANPROCESSES;
                break;
            default:
                break;
        }
        if(cleanAction != null && !stopRequested)
        {
            // Run the clean on a background task
            new ScanTask(cleanAction, listType, async, label).startWith(listener);
        }
    }

    /**
     * Goes through sendAction, so the stats-mode filter and the parking of actions during an
     * important scan apply here too.
     */
    public void requestPause(boolean doPause)
    {
        // false resumes the scan action the task was started with.
        if(doPause)
        {
            sendAction(ProcessAction.PAUSEPROCESSES);
        }
        else
        {
            sendAction(statsMode ? ProcessAction.SCANPROCESSSTATS : ProcessAction.SCANPROCESSESRAM);
        }
    }

    public void clearRunning()
    {
        cleanRunning = false;
    }

    public boolean isCleanRunning()
    {
        return cleanRunning;
    }

    /**
     * Delegates the usage-access check to the service, using the stored activity. Returns false
     * when no service is bound.
     */
    public boolean hasUsage()
    {
        return usageService != null ? usageService.checkUsageAccess(activity) : false;
    }

    // Binds background service for CPU/clean operations
    private void bindUsageService(Activity newActivity, EventDispatcher newListener)
    {
        // Store activity and listener for later use
        if(newActivity != null) {
            // A null argument keeps the previously stored activity or listener.
            activity = newActivity;
        }
        if(newListener != null)
        {
            listener = newListener;
        }

        // A binding made since the last stop is reused; stop() releases it.
        if(connection != null)
        {
            return;
        }

        // onServiceConnected runs later, once the bind completes, so usageService stays null until
        // then and the scan task polls for it.
        connection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName className, IBinder iBinder)
            {
                // A binder of any other class, or none, is ignored and usageService stays unset.
                if (iBinder instanceof CPUUsageService.LocalBinder)
                {
                    CPUUsageService.LocalBinder binder = (CPUUsageService.LocalBinder)iBinder;
                    usageService = binder.getService();

                    if(usageService != null)
                    {
                        // Unit labels for the service's values
                        usageService.logEvent(TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_unit1), TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_unit2), TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_unit3));
                        // Monitoring is started and usage access is checked only on API level 24
                        // and above. Below that level, the service is bound but these two calls
                        // are skipped.
                        if (Build.VERSION.SDK_INT >= 24) {
                            usageService.startMonitoring();
                            usageService.checkUsageAccess(TelrodorApp.getAppContext());
                        }
                    }
                }
            }
            @Override
            public void onServiceDisconnected(ComponentName componentName) {}
        };
        Intent intent = new Intent(TelrodorApp.getAppContext(), CPUUsageService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. The bind uses the application
        // context, the same one stop uses to unbind, not the stored activity.
        TelrodorApp.getAppContext().bindService(intent, connection, android.content.Context.BIND_AUTO_CREATE);
    }

    /**
     * Walks the service's list once. Each visible item is hidden and handed to applyToProcess, and
     * the removed and failed counts are written into processed. Progress is measured against
     * countForegroundProcesses, not against the list size.
     */
    private void performClean(CleanResult processed, boolean killAllBackground)
    {
        if (!cleanRunning) { cleanRunning = true; }
        int failedCount = 0;
        int removedCount = 0;
        if(usageService != null)
        {
            // Get processlist and count
            int processCount = usageService.countForegroundProcesses();
            ArrayList<ItemData> allItems = usageService.getProcesses();

            // With zero foreground processes or no list, the walk is skipped and the counts stay
            // 0. killUnlisted still runs if it was requested.
            if(processCount > 0 && allItems != null)
            {
                if (statsMode)
                {
                    usageService.resetMonitor();
                }
                //Iterate in reverse order when removing from list
                int itemIndex = allItems.size() - 1;
                // Walking from the end stops remove(itemIndex) from shifting items not yet
                // visited. For example, with 3 items, removing index 2 leaves indexes 0 and 1 in
                // place.
                for(; itemIndex>=0; itemIndex--)
                {
                    // A stop leaves the remaining items untouched, and the counts cover only the
                    // items handled so far.
                    if (stopRequested) {break;}
                    // Get item safely
                    ItemData itemVal = null;
                    // A failed get is logged and treated as a null item, so that item is skipped.
                    try
                    {
                        itemVal = allItems.get(itemIndex);
                    }
                    catch(Exception ex) {ex.printStackTrace();}

                    // Only process visible items
                    if(itemVal != null && itemVal.getVisible())
                    {
                        // The item is hidden before the service call, so it stays hidden whether
                        // addReport succeeds or fails.
                        itemVal.setVisible(false);

                        if(applyToProcess(processed.getListType(), itemVal))
                        {
                            removedCount++;
                            // Broadcast progress updates
                            int progress = Math.round(removedCount*100f/processCount);
                            // Only percents from 6 to 75 are posted. With processCount 20, the
                            // first success gives round(100/20)=5 and is not posted, the second
                            // gives 10 and is posted, and the sixteenth gives 80 and is not
                            // posted.
                            if(progress > 5 && progress <= 75 && listener != null)
                            {
                                listener.postWithPayload("ProgressUpdate",new ProgressUpdate(processed.getListType(),processed.getLabel(),progress));
                            }
                            // The bounds check skips the removal when itemIndex falls outside the
                            // list's current size.
                            if(itemIndex >= 0 && itemIndex < allItems.size())
                            {
                                allItems.remove(itemIndex);
                            }
                        }
                        else
                        {
                            // An item the service refuses is removed from the list too, but
                            // counted as failed instead of removed.
                            if(itemIndex >= 0 && itemIndex < allItems.size())
                            {
                                allItems.remove(itemIndex);
                            }
                            failedCount++;
                        }
                    }
                }
            }
            // Runs after the walk, even when the walk stopped early or was skipped.
            if(killAllBackground)
            {
                telrodor.com.simplibooster.ProcessCleaner.killUnlisted(TelrodorApp.getAppContext());
            }
        }
        // Written even when no service is bound, so the result then carries 0 and 0.
        processed.setRemovedCount(removedCount);
        processed.setFailedCount(failedCount);
    }

    // Background task for scanning and cleaning
    private class ScanTask extends BackgroundTask
    {
        /**
         * Set only for clean tasks; scan tasks pass null.
         */
        private ListKind listType = null;
        /** async/sync clean preference */
        boolean cleanMode = false;
        String label = null;

        /**
         * Filled by sendAction while an important scan is current. Nothing resets it, so later
         * important scans reuse the last value.
         */
        ProcessAction nextAction = null;

        public ScanTask(ProcessAction action, ListKind listType, boolean cleanMode, String label)
        {
            // The starting action becomes the task's group ordinal, which the loop reads back as
            // the current action.
            super(action.ordinal());
            this.listType = listType;
            this.cleanMode = cleanMode;
            this.label = label;
        }

        /**
         * Holds the task's whole body of work. A clean task runs once and returns, while a scan
         * task loops until isStopped.
         */
        @Override
        public void onTaskDone()
        {
            // A stopped task returns at once, so neither a clean nor a scan begins.
            if(isStopped()) { return; }
            if(ProcessAction.values()[this.getGroup()] == ProcessAction.CLEANPROCESSES)
            {
                CleanResult cleanResult = new CleanResult(listType, label, 0, 0);
                // cleanMode carries the async flag from startClean. True takes the async path,
                // which also calls killUnlisted; false takes the sync path.
                if(cleanMode)
                {
                    runCleanAsync(cleanResult);
                }
                else
                {
                    runCleanSync(cleanResult);
                }
                report("CleanFinished", cleanResult);
                // Cleared after the report so that the list is idle again and a new suspend can
                // begin the next clean. scanDone stays set.
                cleaning = false;
                suspended = false;
            }
            else
            {
                // Scan mode code...
                if (statsMode)
                {while (!isStopped() && usageService == null) {waitFor(250, 125);}
                // Stats mode repeats a pass every 5000 ms, once the wait above has found the bound
                // service.
                scanInterval = 5000;
                while (!isStopped())
                    {
                        if(usageService != null)
                        {
                            // The action is read on every pass, so an action sent through
                            // sendAction takes effect on the next pass. Any action other than
                            // SCANPROCESSSTATS, such as PAUSEPROCESSES, makes the pass only wait.
                            ProcessAction action = ProcessAction.values()[this.getGroup()];
                            switch (action)
                            {
                                case SCANPROCESSSTATS:
                                    // Fetch updates if not already done
                                    if (!usageService.isStatsFetched() || sampling || scanning) {
                                        usageService.requestProcessStats();
                                    }

                                    // Mark scan complete
                                    scanDone = true;
                                    // In stats mode, the flags and the report change only on a
                                    // SCANPROCESSSTATS pass.
                                    scanning = false;
                                    sampling = false;
                                    // Notify listener about initialization
                                    report("InitProcessObjects", null);
                                    break;

                                default:
                                    break;
                            }
                            waitFor(scanInterval, 125);
                        }
                    }
                }
                else {
                    // Wait for service to be ready
                    while (!isStopped() && usageService == null) {
                        waitFor(250, 125);
                    }

                    // Initialize sampling timing
                    lastSampleTime = System.currentTimeMillis();
                    // Passes in non-stats mode are 6000 ms apart. Because lastSampleTime is set
                    // here, the first report comes at least 2000 ms after the service was found.
                    scanInterval = 6000;
                    // Main scanning loop
                    while (!isStopped()) {
                        if (usageService != null) {
                            ProcessAction action = ProcessAction.values()[this.getGroup()];
                            switch (action) {
                                // The important scan runs once. The loop then queues the parked
                                // nextAction, or SCANPROCESSESRAM if none is parked, so the next
                                // pass is a normal scan.
                                case IMPORTANTSCANPROCESSES:
                                    // High priority scan, then continue with the next action
                                    usageService.requestAllWithWait();
                                    if (nextAction != null) {
                                        queueAction(nextAction);
                                    } else {
                                        queueAction(ProcessAction.SCANPROCESSESRAM);
                                    }
                                    break;
                                case SCANPROCESSES:
                                    usageService.requestAll();
                                    break;
                                case SCANPROCESSESRAM:
                                    usageService.requestRam();
                                    break;
                                default:
                                    break;
                            }
                        }

                        // Mark scan complete
                        scanDone = true;
                        // Unlike stats mode, these flags are set after every pass, whatever the
                        // action.
                        scanning = false;
                        sampling = false;

                        // Wait until at least 2 seconds have passed since scanning began
                        long elapse = System.currentTimeMillis() - lastSampleTime;
                        // For example, a pass that ends 500 ms after lastSampleTime waits another
                        // 1500 ms. Once the window is older than 2000 ms, there is no extra wait.
                        if (elapse < 2000) {
                            waitFor(2000 - elapse, 125);
                        }

                        // Notify listener
                        if (!paused) {
                            report("InitProcessObjects", null);
                        }

                        waitFor(scanInterval, 125);
                    }
                }
            }
        }

        /**
         * Changes the group, which the loop reads at the start of its next pass. The pass already
         * running is not interrupted.
         */
        public void queueAction(ProcessAction pendingAction)
        {
            // Set next action and update group
            super.setGroup(pendingAction.ordinal());
        }

        /**
         * Used by sendAction to tell whether an important scan is current.
         */
        public ProcessAction getCurrentAction()
        {
            // Return current group as ProcessAction
            return ProcessAction.values()[this.getGroup()];
        }

        /**
         * Takes effect only when the loop finishes an IMPORTANTSCANPROCESSES pass.
         */
        public void setNextAction(ProcessAction action)
        {
            // Set next action for queue
            nextAction = action;
        }
    }

}
