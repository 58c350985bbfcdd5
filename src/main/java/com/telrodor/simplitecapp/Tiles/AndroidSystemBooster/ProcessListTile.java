/*
 * Shows the running processes reported by a ProcessCleaner, lets the user select and sort them,
 * cleans the selection and then reports how much memory was freed. onResume starts a scan;
 * shouldRefresh and onPageKindSet build or refresh the list only once the cleaner reports the scan
 * as done. isCleanMode records a memory baseline, starts the clean and sets cleanPending, and the
 * next onData turns the clean result into summary text and either rescans or empties the list. On
 * Android N and later the page scans process stats instead, and it can show a popup asking for
 * usage-access permission. The flags paused2, resultInProgress and keepListOnScan are shared
 * across these callbacks and decide whether list updates are applied or skipped.
 */
package com.telrodor.simplitecapp.Tiles.AndroidSystemBooster;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.GUI.BaseActivity;
import com.telrodor.simplitecapp.GUI.ButtonClickListener;
import com.telrodor.simplitecapp.GUI.ButtonView;
import com.telrodor.simplitecapp.GUI.OverheadActionView;
import com.telrodor.simplitecapp.GUI.PopupManager;
import com.telrodor.simplitecapp.GUI.ResultListAdapter;
import com.telrodor.simplitecapp.GUI.TelrodorApp;
import com.telrodor.simplitecapp.GUI.SortableListFragment;
import com.telrodor.simplitecapp.GUI.TileFragmentManager;
import com.telrodor.simplitecapp.Tiles.ProcessCleaner;
import com.telrodor.simplitecapp.Tiles.TileContainerFragment;
import com.telrodor.simplitecapp.util.RatingUtils;
import com.telrodor.simplitecapp.util.TimeFormatter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import telrodor.com.app.CleanStats;
import telrodor.com.app.ItemData;
import telrodor.com.app.SizeFormatter;
import telrodor.com.dispatch.EventDispatcher;
import telrodor.com.simplibooster.CPU.CPUUsageService;
import telrodor.com.simplibooster.CPU.MemoryUtil;

/**
 * Detail page for the process list: it sends scan and clean actions to tileManager and reads
 * results back through the list-fragment callbacks of its base class.
 */
public class ProcessListTile extends SortableListFragment {

    /**
     * Source of all process data and actions; injected through setTileManager, and every use
     * checks it for null except shouldRefresh.
     */
    protected ProcessCleaner tileManager = null;
    /**
     * Stays true until the user toggles an item; while true, the list is emptied after a clean
     * instead of being rescanned and repopulated.
     */
    protected boolean keepListOnScan = true;
    /**
     * Memory figure taken in isCleanMode just before cleaning; onData subtracts the figure after
     * cleaning from it to get the freed amount.
     */
    protected long memoryBaseline = 0L;
    private PopupManager ratingPopup = null;
    private PopupManager permissionPopup = null;
    /**
     * Set by isCleanMode when a clean starts, so that only the next onData is treated as a clean
     * result.
     */
    private boolean cleanPending = false;
    /**
     * True from a clean result until the rating check after the animation; while set, populateList
     * skips the list and onPageKindSet passes the page kind on without waiting for scan data.
     */
    private boolean resultInProgress = false;
    /**
     * Ensures the permission popup is opened automatically at most once per fragment instance.
     */
    private boolean permissionPopupShown = false;
    /**
     * Set when the user taps the permission start button, so the next onResume can record whether
     * access was granted.
     */
    private boolean usageStatsRequested = false;
    /**
     * True on Android N (API 24) and later, where process stats and usage access replace the plain
     * process scan.
     */
    private boolean usesUsageStats = false;
    private boolean usageStatsAllowed = false;
    private boolean statsScanned = false;

    /**
     * Unit labels for byte, kilobyte and megabyte, read once from the app resources and passed to
     * SizeFormatter for the freed-memory text.
     */
    private String unitByte = TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_unit1);
    private String unitKilobyte = TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_unit2);
    private String unitMegabyte = TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_unit3);

    /**
     * Sets the page type, layout, and the names that are used as event-tracking labels.
     */
    public ProcessListTile()
    {
        pageKind = TileFragmentManager.FragmentType.SYSTEMBOOSTERLIST;
        layoutResId = R.layout.fragment_detaillist;
        fragmentName = "ProcessList";
        parentName = "SystemBooster";
    }


    /**
     * Builds both popups only while an activity is attached; if none is attached, ratingPopup and
     * permissionPopup stay null and later calls skip them through their null checks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        super.onCreateView(inflater, container, savedInstanceState);
        setNoResultText(R.string.processlist_no_founds);

        resultInProgress = false;
        paused2 = false;

        Activity ctx = getActivity();
        if (ctx != null) {
            // The rating popup and the permission popup share the same container and set of parts
            // and differ only in their layout.
            ratingPopup = new PopupManager(ctx,
                    R.id.relLayout_popup_container,
                    R.layout.popup_rating_dialog,
                    callbackForwarder,
                    new ArrayList<PopupManager.PopupPart>(Arrays.asList(
                            PopupManager.PopupPart.POPUP_HEADERLEFT,
                            PopupManager.PopupPart.POPUP_HEADERMIDDLE,
                            PopupManager.PopupPart.POPUP_HEADERRIGHT,
                            PopupManager.PopupPart.POPUP_CONTENTTOP,
                            PopupManager.PopupPart.POPUP_CONTENTTOPMIDDLE,
                            PopupManager.PopupPart.POPUP_CONTENTBOTTOM1
                    )));

            permissionPopup = new PopupManager(ctx,
                    R.id.relLayout_popup_container,
                    R.layout.popup_permissionrequest_dialog,
                    callbackForwarder,
                    new ArrayList<PopupManager.PopupPart>(Arrays.asList(
                            PopupManager.PopupPart.POPUP_HEADERLEFT,
                            PopupManager.PopupPart.POPUP_HEADERMIDDLE,
                            PopupManager.PopupPart.POPUP_HEADERRIGHT,
                            PopupManager.PopupPart.POPUP_CONTENTTOP,
                            PopupManager.PopupPart.POPUP_CONTENTTOPMIDDLE,
                            PopupManager.PopupPart.POPUP_CONTENTBOTTOM1
                    )));
            permissionPopup.setPartText(PopupManager.PopupPart.POPUP_HEADERMIDDLE,R.string.permissionrequest_header1);

            View permissionView = permissionPopup.getView();

            if (permissionView != null) {
                ButtonView startButton = (ButtonView) permissionView.findViewById(R.id.buttonview_startpermissionrequest_btn);
                if (startButton != null) {
                    // The start button requests usage access, marks the request so onResume can
                    // log the outcome, and then hides the popup.
                    startButton.setClickListener(new ButtonClickListener() {
                        @Override
                        public void onClick() {
                            usageStatsRequested = true;
                            CPUUsageService service = new CPUUsageService(TelrodorApp.getAppContext());
                            service.requestUsageAccess(TelrodorApp.getAppContext());
                            BaseActivity.trackEvent(true,parentName,"Open_SystemUsageStatsPermission_Dialog","PopUpButton");
                            setPermissionPopupVisible(false);
                        }
                    });
                }

                ButtonView cancelButton = (ButtonView) permissionView.findViewById(R.id.buttonview_cancelpermissionrequest_btn);
                if (cancelButton != null) {
                    cancelButton.setClickListener(new ButtonClickListener() {
                        @Override
                        public void onClick() {
                            BaseActivity.trackEvent(true,parentName,"Close_UsageStatsPermission_PopUp","PopUpButton");
                            setPermissionPopupVisible(false);
                        }
                    });
                }
            }
        }

        // The usage-stats path is chosen once, here, from the platform level; every later scan,
        // clean measurement and sort menu depends on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            usesUsageStats = true;
        }

        return rootView;
    }

    /**
     * Shows only the progress indicator and starts a fresh scan each time the page becomes
     * visible; results arrive later through the list callbacks.
     */
    @Override
    public void onResume() {
        super.onResume();

        setListVisible(false);
        setNoResultVisible(false);
        setProgressVisible(true);

        if (tileManager != null) {
            if (!usesUsageStats) {
                tileManager.sendAction(ProcessCleaner.ProcessAction.SCANPROCESSES);
            } else {
                // Clearing statsScanned lets onPageKindSet wait again until the new stats scan is
                // reported as done.
                statsScanned = false;
                tileManager.sendAction(ProcessCleaner.ProcessAction.SCANPROCESSSTATS);

                // Re-reads the permission state, so access granted in system settings takes effect
                // on return.
                usageStatsAllowed = tileManager.hasUsage();
                // Logs allow or deny only on the first resume after the user opened the permission
                // request, then clears the marker.
                if (usageStatsRequested) {
                    usageStatsRequested = false;
                    if (usageStatsAllowed) {
                        BaseActivity.trackEvent(true, parentName, "Allow_Use_UsageStats", null);
                    } else {
                        BaseActivity.trackEvent(true, parentName, "Deny_Use_UsageStats", null);
                    }
                }
            }
        }
    }

    /**
     * Calls resume on the cleaner for the process list whenever the page pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (tileManager != null) {
            tileManager.resume(ProcessCleaner.ListKind.PROCESSLIST);
        }
    }

    /**
     * Hides both popups so they do not stay on screen after the fragment is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (ratingPopup != null) {
            ratingPopup.setShown(false);
        }

        if (permissionPopup != null) {
            permissionPopup.setShown(false);
        }
    }



    /**
     * Gate in front of the base class: the page kind is forwarded only when the data described
     * below is present.
     */
    @Override
    public void onPageKindSet(TileFragmentManager.FragmentType kind) {

        if (tileManager != null) {
            // The permission popup opens automatically once, after the page animation, and only
            // when usage stats are needed and access is missing.
            if (animationFinished && !permissionPopupShown) {
                if (usesUsageStats && !usageStatsAllowed) {
                    permissionPopupShown = true;
                    setPermissionPopupVisible(true);
                }
            }
            // The page kind is passed on only once data is ready: without usage stats both a
            // process count and total memory are needed; with usage stats either a process count
            // or a ready service is enough, and only until the stats scan is seen as done. While
            // the page animation runs the base class shows nothing, so the scan is not counted as
            // seen until the animation has ended (its end calls this again).
            if (!paused2) {
                if (!resultInProgress) {
                    int pcount = tileManager.getProcessCount();
                    if (!usesUsageStats) {
                        long totalmem = tileManager.getTotalMemory();
                        if (pcount > 0 && totalmem > 0) {
                            // Both values must be positive; for example, 12 processes with total
                            // memory 0 forwards nothing.
                            super.onPageKindSet(kind);
                        }
                    } else if (!statsScanned) {
                        statsScanned = animationFinished && tileManager.isServiceReady();
                        if (pcount > 0) {
                            super.onPageKindSet(kind);
                        } else if (statsScanned) {
                            super.onPageKindSet(kind);
                        }
                    }
                } else {
                    // While a clean result is shown, the page kind is forwarded at once without
                    // any scan check.
                    super.onPageKindSet(kind);
                }
            }
        }
    }

    /**
     * Back navigation is allowed only when the process-list scan has finished and no sampling is
     * running; in that case the footer is refreshed first.
     */
    @Override
    public boolean isBackAllowed() {
        boolean result = true;

        if (tileManager != null && tileManager.isScanDoneList(ProcessCleaner.ListKind.PROCESSLIST) &&
                !tileManager.isSamplingList(ProcessCleaner.ListKind.PROCESSLIST)) {
            onDataChanged();
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Passes scan progress to the overhead view; a null update leaves the progress unchanged.
     */
    @Override
    public void onResultReceived(Object result) {

        ProcessCleaner.ProgressUpdate update = (ProcessCleaner.ProgressUpdate) result;
        if (update != null && overheadView != null) {
            overheadView.setProgress(update.getPercent());
        }
    }

    /**
     * Acts only on the first data delivery after a clean started; all other deliveries are ignored
     * here.
     */
    @Override
    public void onData(Object data) {

        if (cleanPending) {
            cleanPending = false;
            resultInProgress = true;

            String resultString = "";
            // Default detail text, used unless the run-time estimate below produces a value of at
            // least 10 minutes.
            String detailString = getResources().getString(R.string.overhead_result17);
            ProcessCleaner.CleanResult result = (ProcessCleaner.CleanResult) data;
            if (result != null) {
                long freed = 0L;
                if (tileManager != null) {
                    // The freed amount is the baseline minus the same measure taken now. For
                    // example, with usage stats, 800 MB used before and 750 MB used after gives 50
                    // MB freed.
                    if (usesUsageStats) {
                        long totalmem = MemoryUtil.getTotalMemory(TelrodorApp.getApplicationInstance());
                        long availmem = MemoryUtil.getAvailableMemory(TelrodorApp.getApplicationInstance());
                        long memCurrent = totalmem - availmem;
                        freed = memoryBaseline - memCurrent;
                    } else {
                        long totalmem = tileManager.getTotalMemory();
                        // Matches the fallback in isCleanMode, so that baseline and current value
                        // come from the same source.
                        if (totalmem <= 0) {
                            totalmem = tileManager.getAvailableMemory();
                        }
                        freed = memoryBaseline - totalmem;
                    }
                    // If processes were removed but no memory drop was measured, 1 MiB is
                    // reported; a negative difference with nothing removed becomes 0.
                    if (freed <= 0L && result.getRemovedCount() != 0) {
                        freed = 1048576L;
                    } else if (freed < 0L) {
                        freed = 0L;
                    }

                    // The run-time estimate is computed only when the cleaner reports no sample
                    // ready, and all six readings are taken before the monitor is unpaused.
                    if (!tileManager.isSampleReady()) {
                        float use1 = tileManager.getLoadAverage();
                        long use2 = tileManager.getUptime();
                        float use3 = tileManager.getCpuLoad();
                        long use4 = tileManager.getSampleTime();
                        float use5 = tileManager.getRamPercent();
                        float use6 = tileManager.getCpuPercent();

                        tileManager.unpauseMonitor();

                        // All six readings must be positive, and the first must exceed the third
                        // by more than 2, before an estimate is made.
                        if (use1 > 0.0f && use2 > 0 && use3 > 0.0f && use4 > 0 && use5 > 0.0f && use6 > 0.0f) {

                            float useDiff = use1 - use3;
                            if (useDiff > 2.0f) {
                                long span = use4 - use2;
                                float use5n = use5 - use6;
                                if (use5n <= 0.0f) {
                                    use5n = 1.0f;
                                }

                                // The useDiff terms cancel, so efficiency equals use5n. Example:
                                // use5 40, use6 10 gives 30.
                                float efficiency = use5n * useDiff / 100.0f * 100.0f / useDiff;
                                // Example: use3 2, efficiency 30, span 30,000,000, useDiff 3 gives
                                // 2 × 0.3 × 10,000,000 = 6,000,000 ms, which is 100 minutes. A
                                // negative span is replaced by its absolute value.
                                float duration = use3 * efficiency / 100.0f * ((span < 0L ? use2 - use4 : span) / useDiff);
                                if (duration > 600000.0F) {  // Filter values below 10 min
                                    if (duration > 1.08E8F) {  // Above 30h use a random span of 24 to 29h
                                        duration = 3600000L * (24 + new Random().nextInt(6));
                                    }
                                    TimeFormatter tFormat = new TimeFormatter(2);
                                    String timeSpan = tFormat.format(duration);
                                    // Going through Float.toString keeps the printed float digits
                                    // before rounding half-up to a whole number, so 29.5 becomes
                                    // 30.
                                    BigDecimal bd = new BigDecimal(Float.toString(efficiency));
                                    bd = bd.setScale(0, BigDecimal.ROUND_HALF_UP);
                                    detailString = String.format(getResources().getString(R.string.overhead_result16), bd.toString(), timeSpan);
                                } else {
                                    detailString = getResources().getString(R.string.overhead_result17);
                                }
                            }
                        }
                    }
                    // Pauses the monitor again on every result, including when it was not unpaused
                    // above.
                    tileManager.pauseMonitor();
                }
                SizeFormatter size = new SizeFormatter(unitByte, unitKilobyte, unitMegabyte);
                String sizestring = size.formatWithBase(freed, 1, 1024);

                // Exactly one removed process uses the singular text; otherwise the plural text
                // shows count and size.
                if (result.getRemovedCount() == 1) {
                    resultString = String.format(getResources().getString(R.string.overhead_result1), sizestring);
                } else {
                    // A measured drop with zero removed processes is reported as one process, so
                    // that the text does not read as zero processes freeing memory.
                    if (result.getRemovedCount() == 0 && size.getValue() > 0.0f) {
                        result.setRemovedCount(1);
                    }
                    resultString = String.format(getResources().getString(R.string.overhead_result2), Integer.toString(result.getRemovedCount()), sizestring);
                }
                result.setSummary(resultString);
            }
            updateResults(resultString, detailString, R.drawable.battery_check_big, R.drawable.battery_check);

            // After a manual selection the list is rescanned and rebuilt; when the user made no
            // selection the list is only emptied.
            if (tileManager != null && !keepListOnScan) {

                // Clears the pause flag set by isCleanMode, so populateList and shouldRefresh can
                // apply the new scan.
                paused2 = false;
                if (!usesUsageStats) {
                    tileManager.sendAction(ProcessCleaner.ProcessAction.SCANPROCESSES);
                } else {
                    statsScanned = false;
                    tileManager.sendAction(ProcessCleaner.ProcessAction.SCANPROCESSSTATS);
                }
                populateList();
            } else if (keepListOnScan && adapter != null) {
                adapter.clear();
            }
        }
    }

    /**
     * Handles base-class messages plus the end of the page animation and clicks on the popup close
     * items.
     */
    @Override
    public void onMessage(String event, Object param)
    {
        super.onMessage(event, param);

        if (event.equals("AnimationFinished")) {
            // After the animation, RatingUtils decides whether to fill the rating popup; its
            // callback always clears resultInProgress, so later scans may fill the list again.
            RatingUtils.shouldShowRating(new EventDispatcher() {
                @Override
                public void onMessage(String event, Object param) {
                    Boolean result = (Boolean) param;
                    if (result) {
                        Activity ctx = getActivity();
                        if (ctx != null) {
                            BaseActivity.trackEvent(true, parentName, "Start_Show_RatingPopUp", fragmentName + "_" + "Fragment");
                            ratingPopup.setPartText(PopupManager.PopupPart.POPUP_HEADERMIDDLE, R.string.processlist_popup_header);
                            ratingPopup.setPartText(PopupManager.PopupPart.POPUP_CONTENTTOPMIDDLE, R.string.processlist_popup_content2);
                            RatingUtils.setupPlayStoreButton(TelrodorApp.getApplicationInstance(), ctx, ratingPopup);
                        }
                    }
                    resultInProgress = false;
                }
            }, TelrodorApp.getApplicationInstance(), CleanStats.StatCategory.BOOST);
        } else if (event.equals("ClickPopUpItem")) {
            // Each popup close key is matched as an exact string: the first hides the rating popup
            // and the second hides the permission popup, and each logs its own event.
            if (param.equals("2130903117_2131624222")) {
                if (ratingPopup != null) {
                    ratingPopup.setShown(false);
                }
                BaseActivity.trackEvent(true, parentName, "Close_Rating_PopUp", fragmentName + "_" + "XPopUpButton");
            } else if (param.equals("2130903116_2131624222")) {
                if (permissionPopup != null) {
                    permissionPopup.setShown(false);
                }
                BaseActivity.trackEvent(true, parentName, "Close_UsageStatsPermission_PopUp", "XPopUpButton");
            }
        }
    }

    /**
     * Sets up the overhead status view with a title, three state texts, listeners and initial
     * state 1, before the base class sets up the refresh button.
     */
    @Override
    public void setupRefreshButton() {

        overheadView = (OverheadActionView) rootView.findViewById(R.id.overHeadAction_state);
        if(overheadView != null)
        {
            overheadView.setTitle(rootView.getResources().getString(R.string.overhead_action_type1));
            overheadView.setMessages(rootView.getResources().getString(R.string.overhead_state1),
                    rootView.getResources().getString(R.string.overhead_state2),
                    rootView.getResources().getString(R.string.overhead_state3));
            overheadView.setEventListener(callbackForwarder);
            overheadView.setStatusListener(host);
            overheadView.setState(1);
        }
        super.setupRefreshButton();
    }

    /**
     * Starts a rescan and sampling for a manual refresh; returns false when tileManager is null,
     * loading is set, the list is suspended, or sampling cannot start.
     */
    @Override
    public boolean isRefreshable() {
        boolean result = true;

        // paused2 is held only for the duration of this method, so list updates triggered
        // meanwhile are skipped.
        paused2 = true;
        if (tileManager != null && !loading && !tileManager.isSuspendedList(ProcessCleaner.ListKind.PROCESSLIST)) {
            resultInProgress = false;
            if (!usesUsageStats) {
                tileManager.sendAction(ProcessCleaner.ProcessAction.SCANPROCESSES);
            } else {
                statsScanned = false;
                tileManager.sendAction(ProcessCleaner.ProcessAction.SCANPROCESSSTATS);
            }
            clearSelection();
            // Only after sampling has started are the tile states pushed, the selection count
            // reset and the view switched to the progress state.
            if (tileManager.startSampling(ProcessCleaner.ListKind.PROCESSLIST)) {
                if (statusSource != null) {
                    statusSource.setTileState(TileFragmentManager.FragmentType.SYSTEMBOOSTERLIST, healthLevel);
                    statusSource.updateTile(TileFragmentManager.FragmentType.SYSTEMBOOSTERTILE, healthLevel);
                }
                updateOverheadView();
                selectedCount = 0;
                updateVisibility(true);
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        paused2 = false;

        return result;
    }

    /**
     * Starts a clean of the selected processes; returns false if anything is already running, the
     * list or selection is empty, or the list cannot be suspended.
     */
    @Override
    public boolean isCleanMode() {
        boolean result = true;

        if (!loading && !refreshing && !cleaning) {
            // loading is set first and reset on every failure path, so a failed attempt does not
            // leave the page locked.
            loading = true;

            // paused2 stays true after a successful start; onData clears it again only on its
            // rescan branch.
            paused2 = true;
            if (tileManager != null && items != null && items.size() > 0 && selectedCount > 0) {
                if (tileManager.suspend(ProcessCleaner.ListKind.PROCESSLIST)) {
                    tileManager.requestPause(true);
                    healthLevel = TileContainerFragment.TileState.NORMAL;
                    showOverheadItem(2);
                    // The baseline is taken the same way onData measures afterwards: used memory
                    // with usage stats, otherwise the cleaner's total with its available-memory
                    // fallback.
                    if (usesUsageStats) {
                        long totalmem = MemoryUtil.getTotalMemory(TelrodorApp.getApplicationInstance());
                        long availmem = MemoryUtil.getAvailableMemory(TelrodorApp.getApplicationInstance());
                        memoryBaseline = totalmem - availmem;
                    }
                    else {
                        memoryBaseline = tileManager.getTotalMemory();
                        if (memoryBaseline <= 0) {
                            memoryBaseline = tileManager.getAvailableMemory();
                        }
                    }

                    // The flag tells the cleaner whether every item is selected, for example 5 of
                    // 5 gives true and 3 of 5 gives false.
                    if (selectedCount == items.size()) {
                        tileManager.startClean(ProcessCleaner.ListKind.PROCESSLIST, true, "");
                    } else {
                        tileManager.startClean(ProcessCleaner.ListKind.PROCESSLIST, false, "");
                    }
                    cleanPending = true;
                } else {
                    loading = false;
                    result = false;
                }
            } else {
                loading = false;
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Toggles the checked state of the tapped row, using an adapter index one below the clicked
     * position, and recounts the selection.
     */
    @Override
    public void onListItemClick(View v, int position) {

        if(adapter != null && adapter.getCount() >= position && position >= 0)
        {
            ItemData data = (ItemData) adapter.getItem(position - 1);
            if(data != null) {

                ((ResultListAdapter) adapter).setItemChecked(position - 1, v, !data.getVisible());
                updateSelectedCount(false,false);

                // Any manual toggle switches the page to rescan-after-clean mode, as used in
                // onData.
                if (keepListOnScan) {
                    keepListOnScan = false;
                }
            }
        }
    }

    /**
     * Repopulates only when the scan is done, sampling is not running and the page is not paused;
     * the footer is refreshed in every case.
     */
    @Override
    protected boolean shouldRefresh() {
        boolean result = true;
        if (tileManager.isScanDoneList(ProcessCleaner.ListKind.PROCESSLIST) &&
                !tileManager.isSamplingList(ProcessCleaner.ListKind.PROCESSLIST) && !paused2) {
            populateList();
        } else {
            result = false;
        }
        onDataChanged();

        return result;
    }


    /**
     * Must be called before the fragment is used; without it the scan, clean and sort paths do
     * nothing.
     */
    public void setTileManager(ProcessCleaner manager) {
        tileManager = manager;
    }

    /**
     * Loads the current process list, updates the health state, and on the first call builds the
     * adapter and sort header; later calls only resort and refresh.
     */
    private void populateList() {

        if (tileManager != null) {
            items = tileManager.getProcessList(ProcessCleaner.ListKind.PROCESSLIST);
            if (items != null) {
                if (statusSource != null) {

                    updateStatusLevel();
                    statusSource.setTileState(TileFragmentManager.FragmentType.SYSTEMBOOSTERLIST, healthLevel);
                    statusSource.updateTile(TileFragmentManager.FragmentType.SYSTEMBOOSTERTILE, healthLevel);
                }

                Activity ctx = getActivity();
                if (ctx != null && items.size() > 0 && !paused2 && !resultInProgress) {

                    if (adapter == null) {
                        // On first display every process starts selected, and the cleaner is told
                        // to mark all items as foreground.
                        selectedCount = items.size();
                        tileManager.setAllForeground(true);
                        ArrayList<ItemData> itemlist = new ArrayList<ItemData>(items);
                        adapter = new ProcessListAdapter(ctx, itemlist);
                        ((ProcessListAdapter) adapter).setUsesUsageStats(usesUsageStats);

                        sortList();

                        // This local list of sort labels hides the items field; this.items further
                        // down refers to the process list again.
                        List<String> items = new ArrayList<>();
                        items.add(getResources().getString(R.string.android_cleaner_popup_sortvalue1));    //Name (Ascending)
                        items.add(getResources().getString(R.string.android_cleaner_popup_sortvalue2));    //Name (Descending)
                        items.add(getResources().getString(R.string.android_cleaner_popup_sortvalue25));   //Battery (Descending)
                        // The menu has five entries without usage stats and four with them;
                        // sortOrderIndex relies on this order.
                        if (!usesUsageStats) {
                            items.add(getResources().getString(R.string.android_cleaner_popup_sortvalue27));   //CPU (Descending)
                            items.add(getResources().getString(R.string.android_cleaner_popup_sortvalue29));   //RAM (Descending)
                        } else {
                            items.add(getResources().getString(R.string.android_cleaner_popup_sortvalue30));   //Efficiency (Descending)
                        }
                        addSortHeader(R.layout.listview_sortheader, items, sortOrderIndex(tileManager.getSortOrder(ProcessCleaner.ListKind.PROCESSLIST)), spinnerListener);
                        setListAdapter(adapter);
                    } else {
                        // Later scans recount the selection; keepListOnScan is passed through so
                        // the previous selection handling follows the current mode.
                        updateSelectedCount(true,keepListOnScan);
                    }
                    sortList();
                    adapter.reset();
                    adapter.setItems(this.items);
                    adapter.notifyDataSetChanged();
                    setHeaderVisible(true);
                }
            }
        }
    }

    /**
     * Maps the cleaner's entry for the core count to a health level. Example: an entry of 30
     * divided by 3.33 gives 9, which is NORMAL; 26 gives 7, GOOD; 70 gives 21, BAD.
     */
    private void updateStatusLevel() {

        if (tileManager != null) {
            TileContainerFragment.TileState level = TileContainerFragment.TileState.NORMAL;
            long count = tileManager.getCoreCount();
            int value = (int) (tileManager.getEntryValue((int) count) / 3.33f);

            // The level is stored only while a host is set; otherwise healthLevel keeps its
            // previous value.
            if (host != null) {
                if (value <= 8) {
                    level = TileContainerFragment.TileState.GOOD;
                } else if (value <= 19) {
                    level = TileContainerFragment.TileState.NORMAL;
                } else {
                    level = TileContainerFragment.TileState.BAD;
                }
                this.healthLevel = level;
            }
        }
    }

    /**
     * Returns the spinner position of a sort order; ascending orders and unknown values map to 0.
     */
    private int sortOrderIndex(SortOrder order) {

        int result = 0;
        switch (order) {
            case NAMEDOWN:
                result = 1;
                break;
            case AKKUDOWN:
                result = 2;
                break;
            case CPUDOWN:
                result = 3;
                break;
            case RAMDOWN:
                result = 4;
                break;
            // Efficiency is the fourth entry in the usage-stats menu, so it shares index 3 with
            // CPU from the other menu.
            case EFFICIENCYDOWN:
                result = 3;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Matches the selected label text against the same resource strings as the menu; an unmatched
     * label leaves the sort order unchanged.
     */
    private void applySortOption(String option) {

        if (tileManager != null) {
            if (option.equals(TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_popup_sortvalue1))) {
                //NAMEUP,Name (Ascending)
                tileManager.setSortOrder(ProcessCleaner.ListKind.PROCESSLIST, SortOrder.NAMEUP);

            } else if (option.equals(TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_popup_sortvalue2))) {
                //NAMEDOWN,Name (Descending)
                tileManager.setSortOrder(ProcessCleaner.ListKind.PROCESSLIST, SortOrder.NAMEDOWN);

            } else if (option.equals(TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_popup_sortvalue25))) {
                //AKKUDOWN,Battery (Descending)
                tileManager.setSortOrder(ProcessCleaner.ListKind.PROCESSLIST, SortOrder.AKKUDOWN);

            } else if (option.equals(TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_popup_sortvalue27))) {
                //CPU (DOWN)
                tileManager.setSortOrder(ProcessCleaner.ListKind.PROCESSLIST, SortOrder.CPUDOWN);

            } else if (option.equals(TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_popup_sortvalue29))) {
                //RAM Descending
                tileManager.setSortOrder(ProcessCleaner.ListKind.PROCESSLIST, SortOrder.RAMDOWN);
            } else if (option.equals(TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_popup_sortvalue30))) {
                //Efficiency Descending
                tileManager.setSortOrder(ProcessCleaner.ListKind.PROCESSLIST, SortOrder.EFFICIENCYDOWN);
            }
        }
    }

    /**
     * Sorts the items field in place through the adapter according to the cleaner's stored order,
     * calling togglePause once before and once after the sort.
     */
    private void sortList() {

        if (tileManager != null && adapter != null) {
            tileManager.togglePause(ProcessCleaner.ListKind.PROCESSLIST);
            ProcessListAdapter ListAdapter = (ProcessListAdapter) adapter;
            switch (tileManager.getSortOrder(ProcessCleaner.ListKind.PROCESSLIST)) {
                case NAMEUP:
                    ListAdapter.sortByName(true, items);
                    break;
                case NAMEDOWN:
                    ListAdapter.sortByName(false, items);
                    break;
                case AKKUUP:
                    ListAdapter.sortByBattery(true, items);
                    break;
                case AKKUDOWN:
                    ListAdapter.sortByBattery(false, items);
                    break;
                case CPUUP:
                    ListAdapter.sortByCpu(true, items);
                    break;
                case CPUDOWN:
                    ListAdapter.sortByCpu(false, items);
                    break;
                case RAMUP:
                    ListAdapter.sortByRam(true, items);
                    break;
                case RAMDOWN:
                    ListAdapter.sortByRam(false, items);
                    break;
                case EFFICIENCYUP:
                    ListAdapter.sortByEfficiency(true, items);
                    break;
                case EFFICIENCYDOWN:
                    ListAdapter.sortByEfficiency(false, items);
                    break;
                default:
                    break;
            }
            ListAdapter.setItems(items);
            tileManager.togglePause(ProcessCleaner.ListKind.PROCESSLIST);
        }
    }

    /**
     * Sets the content text each time before showing or hiding the popup.
     */
    private void setPermissionPopupVisible(boolean visible) {

        if (permissionPopup != null) {
            permissionPopup.setPartText(PopupManager.PopupPart.POPUP_CONTENTTOPMIDDLE, R.string.permissionrequest_content1);
            permissionPopup.setShown(visible);
        }
    }

    /**
     * Updates the action button text for the current selection; with no button or no adapter, only
     * the default footer is set up.
     */
    @Override
    protected void onDataChanged() {

        // While a clean result is shown in keep-list mode, leftover rows are removed so that only
        // the result remains.
        if (keepListOnScan && resultInProgress && adapter != null && adapter.getCount() > 0) {
            adapter.clear();
        }
        ButtonView button =(ButtonView)rootView.findViewById(R.id.buttonview_action_button);

        if(button != null && adapter != null) {

            // Checks run in order: empty list, no selection, all selected, exactly one selected,
            // then some selected with the count in the detail text.
            if(adapter.getCount() == 0) {
                setNoResultVisible(true);
                setupFooterButtons();
            }
            else if(selectedCount == 0) {
                setupFooterButtons();
            }
            else if(selectedCount == adapter.getCount()) {
                button.setText(rootView.getResources().getString(R.string.processlist_cleanall));
                button.setDetailText(String.format(rootView.getResources().getString(R.string.processlist_cleanall3), Integer.toString(selectedCount)));
            }
            else if (selectedCount == 1) {
                button.setText(rootView.getResources().getString(R.string.processlist_cleanall));
                button.setDetailText(rootView.getResources().getString(R.string.processlist_cleanall1));
            }
            else {
                button.setText(rootView.getResources().getString(R.string.processlist_cleanall));
                button.setDetailText(String.format(rootView.getResources().getString(R.string.processlist_cleanall2), Integer.toString(selectedCount)));
            }
        }
        else
        {
            setupFooterButtons();
        }
    }

//====================================================================================================================
// Spinner listener
//====================================================================================================================

    public AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {

            // The cleaning flag is borrowed as a guard while sorting, so the selection is ignored
            // when a load, refresh or clean is in progress.
            if(!cleaning && !loading && !refreshing) {
                cleaning = true;
                // Sorting needs at least two rows; a selection made while loadOnStart is set only
                // clears that flag.
                if(adapter != null && adapter.getCount() > 1 && !loadOnStart) {
                    BaseActivity.trackEvent(true,parentName,"Sort_DetailListItems_" + fragmentName,"Spinner");
                    applySortOption(parent.getSelectedItem().toString());
                    sortList();
                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();
                }
                else if (loadOnStart) {
                    loadOnStart = false;
                }
                cleaning = false;
            }
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {}

    };



}
