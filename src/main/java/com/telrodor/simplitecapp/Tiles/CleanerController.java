/*
 * Tracks the scan-and-clean lifecycle of four privacy lists (call log, photo GPS data, permissions
 * and browser history), starts background tasks for them and posts their progress and results
 * through an EventDispatcher. Call and GPS state lives in boolean fields. Browser state lives in
 * flags on each BrowserCategory in the categories map: hidden means started, required scanned,
 * locked requested, selectable selected, removable cleaning and recommended done. The expected
 * order is loadAll or startCategory, which binds the activity, dispatcher and PrivacyCleaner
 * through initCleaners and launches scans. Each scan task reports an InitCallObjects,
 * InitBrowserObjects or InitGPSObjects event, which onMessage turns into scanned state; then
 * selectCategory and cleanCategory run a clean task whose processClean deletes visible items one
 * by one through applyItem. Once cancel sets cancelled, every loop over categories or items breaks
 * at its next check.
 */
package com.telrodor.simplitecapp.Tiles;

import android.app.Activity;

import com.telrodor.simplitecapp.GUI.TelrodorApp;
import com.telrodor.simplitecapp.GUI.SortableListFragment;
import com.telrodor.simplitecapp.Tiles.AndroidPrivacyCleaner.BrowserCategory;
import com.telrodor.simplitecapp.Tiles.AndroidPrivacyCleaner.LocationPhotoItem;
import com.telrodor.simplitecapp.Tiles.AndroidPrivacyCleaner.PrivacyCleaner;
import com.telrodor.simplitecapp.Tiles.AndroidPrivacyCleaner.PrivacyGroup;
import com.telrodor.simplitecapp.Tiles.AndroidPrivacyCleaner.SearchHistoryItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import telrodor.com.app.BackgroundTask;
import telrodor.com.app.ItemData;
import telrodor.com.dispatch.EventDispatcher;
import telrodor.com.simplibooster.ProcessCleaner;

/**
 * Every query and transition switches on CleanerCategory, so a new category needs a case in each
 * switch; a category with no case keeps the initial false, null or NAMEUP value.
 */
public class CleanerController {

    /**
     * Call-log lifecycle flags: started while the first scan runs, scanned once InitCallObjects
     * arrives, requested while a rescan runs, selected between selectCategory and the end of a
     * clean, and cleaning while a clean task runs.
     */
    private boolean callStarted = false;
    private boolean callScanned = false;
    private boolean callRequested = false;
    private boolean callSelected = false;
    private boolean callCleaning = false;
    private boolean callDone = false;

    private SortableListFragment.SortOrder callSortOrder = SortableListFragment.SortOrder.NAMEUP;

    /**
     * GPS flags follow the same lifecycle as the call flags, driven by InitGPSObjects and the
     * CLEANGPS task.
     */
    private boolean gpsStarted = false;
    private boolean gpsScanned = false;
    private boolean gpsRequested = false;
    private boolean gpsSelected = false;
    private boolean gpsCleaning = false;
    private boolean gpsDone = false;

    private SortableListFragment.SortOrder gpsSortOrder = SortableListFragment.SortOrder.NAMEUP;

    /**
     * permissionScanned starts true, so startCategory's guard is false for PERMISSIONLIST from
     * construction, and the permission part of isAllScanned never holds it back.
     */
    private boolean permissionStarted = false;
    private boolean permissionRequested = false;
    private boolean permissionSelected = false;
    private boolean permissionScanned = true;

    private String searchText = "";

    /**
     * Keys are matched against appName_ and result targets; CLEANBROWSER builds its per-browser
     * targets from getDescription(). initCleaners replaces the whole map with
     * privacyCleaner.getBrowsers(), and cancel empties it.
     */
    private HashMap<String, BrowserCategory> categories = new HashMap<String, BrowserCategory>();
    private SortableListFragment.SortOrder browserSortOrder = SortableListFragment.SortOrder.NAMEUP;

    /**
     * activity, dispatcher and privacyCleaner are written only by initCleaners, and a null
     * argument there keeps the current value.
     */
    private Activity activity = null;
    private EventDispatcher dispatcher = null;
    private PrivacyCleaner privacyCleaner = null;
    /**
     * Scan tasks are kept so that cancel can stop them; each one is replaced whenever its scan is
     * restarted.
     */
    private BackgroundTask callScanTask = null;
    private BackgroundTask browserScanTask = null;
    private BackgroundTask gpsScanTask = null;

    /**
     * resultPending is only stored and returned here; done is set by each processClean run and
     * cleared by clearFinished; cancelled is set only by cancel.
     */
    private boolean resultPending = false;
    private boolean done = false;
    private boolean cancelled = false;

    /**
     * Handles the events that scan tasks report when a load ends. Call and GPS events mark the
     * list scanned and clear both started and requested, so one handler ends both a first scan and
     * a rescan. eventObject is not read, an unknown name changes nothing, and eventName must not
     * be null.
     */
    public void onMessage( String eventName, Object eventObject )
    {
        if( eventName.equals( "InitCallObjects" ) )
        {
            callScanned = true;
            callStarted = false;
            callRequested = false;
        }
        else if( eventName.equals( "InitBrowserObjects" )  )
        {
            // For browsers, each category becomes required (scanned) and loses hidden (started)
            // and locked (requested), matching what startCategory and requestScan set.
            for( BrowserCategory category: categories.values() )
            {
                if( !cancelled )
                {
                    category.setRequired( true );
                    category.setHidden( false );
                    category.setLocked( false );
                }
                else
                {
                    break;
                }
            }
        }
        else if( eventName.equals( "InitGPSObjects" ) )
        {
            gpsScanned = true;
            gpsStarted = false;
            gpsRequested = false;
        }
    }

    /**
     * True while a first call scan runs or while any browser category is still hidden by
     * startCategory. GPS scans and rescans of any list do not count, and an empty categories map
     * adds nothing.
     */
    public boolean isLoading()
    {
        if( callStarted == true || permissionStarted == true )
        {
            return true;
        }

        for( BrowserCategory category: categories.values() )
        {
            if( !cancelled )
            {
                if( category.isHidden() )
                {
                    return true;
                }
            }
            else
            {
                break;
            }
        }

        return false;
    }

    /**
     * Unlike isScanned(BROWSERLIST), which needs only one required category, this needs every
     * category required. For example, with call and GPS scanned and two browsers of which one is
     * required, the result is false. An empty map does not block the result.
     */
    public boolean isAllScanned()
    {
        boolean scanned = callScanned && permissionScanned && gpsScanned;

        if( scanned )
        {
            for( BrowserCategory category: categories.values() )
            {
                if( !cancelled )
                {
                    if( !category.isRequired() )
                    {
                        scanned = false;
                        break;
                    }
                }
                else
                {
                    break;
                }
            }
        }

        return scanned;
    }

    /**
     * For BROWSERLIST, a single hidden category is enough to count the whole list as started.
     */
    public boolean isStarted(CleanerCategory c_) {
        boolean started = false;
        switch (c_) {
            case CALLLIST :
                started = callStarted;
                break;
            case GPSDATALIST :
                started = gpsStarted;
                break;
            case PERMISSIONLIST:
                started = permissionStarted;
                break;
            case BROWSERLIST:
                for (BrowserCategory category : categories.values()) {
                    if (!cancelled) {
                        if (category.isHidden()) {
                            started = true;
                            break;
                        }
                    }
                    else {
                        break;
                    }
                }
                break;
        }

        return started;
    }

    /**
     * BROWSERLIST counts as scanned as soon as any one category is required; with an empty map it
     * stays false.
     */
    public boolean isScanned(CleanerCategory c_)
    {
        boolean scanned = false;

        switch( c_ )
        {
            case CALLLIST:
                scanned = callScanned;
                break;

            case GPSDATALIST:
                scanned = gpsScanned;
                break;

            case PERMISSIONLIST:
                scanned = permissionScanned;
                break;

            case BROWSERLIST:
                for( BrowserCategory category: categories.values() )
                {
                    if( !cancelled )
                    {
                        if( category.isRequired() )
                        {
                            scanned = true;
                            break;
                        }
                    }
                    else
                    {
                        break;
                    }
                }
                break;
        }

        return scanned;
    }

    /**
     * BROWSERLIST counts as requested while any category is locked, which lasts from requestScan
     * until InitBrowserObjects.
     */
    public boolean isRequested(CleanerCategory c_)
    {
        boolean requested = false;

        switch( c_ )
        {
            case CALLLIST:
                requested = callRequested;
                break;

            case GPSDATALIST:
                requested = gpsRequested;
                break;

            case PERMISSIONLIST:
                requested = permissionRequested;
                break;

            case BROWSERLIST:
                for( BrowserCategory category: categories.values() )
                {
                    if( !cancelled )
                    {
                        if( category.isLocked() )
                        {
                            requested = true;
                            break;
                        }
                    }
                    else
                    {
                        break;
                    }
                }
                break;
        }

        return requested;
    }

    /**
     * PERMISSIONLIST is never selected, so deselectCategory and cleanCategory always return false
     * for it.
     */
    public boolean isSelected(CleanerCategory c_)
    {
        boolean selected = false;

        switch( c_ )
        {
            case CALLLIST:
                selected = callSelected;
                break;

            case GPSDATALIST:
                selected = gpsSelected;
                break;

            case PERMISSIONLIST:
                selected = false;
                break;

            case BROWSERLIST:
                for( BrowserCategory category: categories.values() )
                {
                    if( !cancelled )
                    {
                        if( category.isSelectable() )
                        {
                            selected = true;
                            break;
                        }
                    }
                    else
                    {
                        break;
                    }
                }
                break;
        }

        return selected;
    }

    /**
     * PERMISSIONLIST reports permissionSelected; BROWSERLIST is cleaning while any category is
     * removable.
     */
    public boolean isCleaning(CleanerCategory c_)
    {
        boolean cleaning = false;

        switch( c_ )
        {
            case CALLLIST:
                cleaning = callCleaning;
                break;

            case GPSDATALIST:
                cleaning = gpsCleaning;
                break;

            case PERMISSIONLIST:
                cleaning = permissionSelected;
                break;

            case BROWSERLIST:
                for( BrowserCategory category: categories.values() )
                {
                    if( !cancelled )
                    {
                        if( category.isRemovable() )
                        {
                            cleaning = true;
                            break;
                        }
                    }
                    else
                    {
                        break;
                    }
                }
                break;
        }

        return cleaning;
    }

    /**
     * The local done hides the field of the same name; isFinished reads the field, not this value.
     * BROWSERLIST counts as done when any category is recommended.
     */
    public boolean isDone(CleanerCategory c_)
    {
        boolean done = false;

        switch( c_ )
        {
            case CALLLIST:
                done = callDone;
                break;

            case GPSDATALIST:
                done = gpsDone;
                break;

            case PERMISSIONLIST:
                done = false;
                break;

            case BROWSERLIST:
                for( BrowserCategory category: categories.values() )
                {
                    if( !cancelled )
                    {
                        if( category.isRecommended() )
                        {
                            done = true;
                            break;
                        }
                    }
                    else
                    {
                        break;
                    }
                }
                break;
        }

        return done;
    }

    /**
     * PERMISSIONLIST, and any category without a case, gets NAMEUP.
     */
    public SortableListFragment.SortOrder getSortOrder(
            CleanerCategory c_ ) {
        SortableListFragment.SortOrder order = SortableListFragment.SortOrder.NAMEUP;

        switch (c_) {
            case CALLLIST:
                order = callSortOrder;
                break;

            case GPSDATALIST:
                order = gpsSortOrder;
                break;

            case PERMISSIONLIST:
                break;

            case BROWSERLIST:
                order = browserSortOrder;
                break;
        }

        return order;
    }

    /**
     * A sort order given for PERMISSIONLIST is dropped, so getSortOrder keeps returning NAMEUP for
     * it.
     */
    public void setSortOrder(
            CleanerCategory c_,
            SortableListFragment.SortOrder o_ ) {
        switch (c_) {
            case CALLLIST:
                callSortOrder = o_;
                break;

            case GPSDATALIST:
                gpsSortOrder = o_;
                break;

            case PERMISSIONLIST:
                break;

            case BROWSERLIST:
                browserSortOrder = o_;
                break;
        }
    }

    /**
     * Does nothing while anything is loading or once everything is scanned. The initCleaners call
     * here binds the references first; the later startCategory calls pass nulls, which fall
     * through every initCleaners branch once a cleaner is bound, so they keep these references.
     */
    public void loadAll(
            Activity a_,
            EventDispatcher d_,
            PrivacyCleaner pc_ ) {
        if( !isLoading() && !isAllScanned() )
        {
            initCleaners( a_, d_, pc_ );

            // Each call is still guarded by its own started/scanned check: PERMISSIONLIST is
            // already scanned and does nothing, and a category that is already running or scanned
            // is skipped.
            startCategory( null, null, null, CleanerCategory.CALLLIST );
            startCategory( null, null, null, CleanerCategory.PERMISSIONLIST );
            startCategory( null, null, null, CleanerCategory.BROWSERLIST );
            startCategory( null, null, null, CleanerCategory.GPSDATALIST );
        }
    }

    /**
     * Runs only for a category that is neither started nor scanned. The scan helpers receive the
     * field dispatcher rather than d_, so a dispatcher bound by an earlier call also serves later
     * ones.
     */
    public void startCategory(
            Activity a_,
            EventDispatcher d_,
            PrivacyCleaner pc_,
            CleanerCategory c_ ) {
        if( !isStarted( c_ ) && !isScanned( c_ ) )
        {
            initCleaners( a_, d_, pc_ );

            switch (c_) {
                case CALLLIST:
                    callStarted = true;
                    startCallScan( dispatcher );
                    break;

                case GPSDATALIST:
                    gpsStarted = true;
                    startGpsScan( dispatcher );
                    break;

                case PERMISSIONLIST:
                    permissionScanned = true;
                    break;

                case BROWSERLIST:
                    // Hiding every category first makes isStarted and isLoading report browsers as
                    // loading until InitBrowserObjects clears hidden.
                    for (BrowserCategory category : categories.values()) {
                        if (!cancelled) {
                            category.setHidden(true);
                        } else {
                            break;
                        }
                    }
                    startBrowserScan(dispatcher);
                    break;
            }
        }
    }

    /**
     * Sets cancelled first, so running loops stop at their next check, then cancels the cleaner,
     * stops each scan task that was created, clears the cleaner's data and empties the map.
     * Nothing in this class sets cancelled back to false, so afterwards every loop over categories
     * or items breaks at once.
     */
    public void cancel()
    {
        cancelled = true;

        if( privacyCleaner != null )
        {
            privacyCleaner.cancel();
        }

        if( browserScanTask != null )
        {
            browserScanTask.stop();
        }

        if( callScanTask != null )
        {
            callScanTask.stop();
        }

        if( gpsScanTask != null )
        {
            gpsScanTask.stop();
        }

        if( privacyCleaner != null )
        {
            privacyCleaner.clearAllData();
        }

        if( categories != null )
        {
            categories.clear();
        }
    }

    /**
     * Returns the cleaner's call entries or photos only while the category is scanned, not started
     * and not requested. It returns null otherwise, including during a rescan, for PERMISSIONLIST
     * and BROWSERLIST, and when no cleaner is bound. Browser items are read through
     * getCategoryItems instead.
     */
    public ArrayList<ItemData> getSelectedItems( CleanerCategory c_ )
    {
        ArrayList<ItemData> result = null;

        if( isScanned( c_ ) && !isStarted( c_ ) && !isRequested( c_ ) )
        {
            switch( c_ )
            {
                case CALLLIST:
                    if( privacyCleaner != null )
                    {
                        result = privacyCleaner.getCallEntries();
                    }
                    break;

                case GPSDATALIST:
                    if( privacyCleaner != null )
                    {
                        result = privacyCleaner.getPhotos();
                    }
                    break;
            }
        }

        return result;
    }

    /**
     * Returns null for an unknown key, or for a key that maps to null.
     */
    public BrowserCategory getCategory( String appName_ )
    {
        if( categories.containsKey( appName_ ) )
        {
            return categories.get( appName_ );
        }

        return null;
    }

    /**
     * HashMap.values() is a live view of the current map: it shows later additions and removals,
     * but not a map that initCleaners swaps in afterwards.
     */
    public Collection<BrowserCategory> getCategories()
    {
        return categories.values();
    }

    /**
     * Returns null for an unknown name; otherwise it returns the category's items as getItems()
     * gives them.
     */
    public ArrayList<ItemData> getCategoryItems( String appName_ )
    {
        if( categories.containsKey( appName_ ) )
        {
            BrowserCategory category = categories.get( appName_ );
            return category.getItems();
        }

        return null;
    }

    /**
     * A rescan is allowed only from the scanned, idle, unselected state. Scanned stays true while
     * requested is set, so the list keeps its scanned status but getSelectedItems returns null
     * until the Init event clears requested. PERMISSIONLIST returns true with no change.
     */
    public boolean requestScan( CleanerCategory c_ )
    {
        if( isScanned( c_ ) && !isStarted( c_ ) && !isRequested( c_ ) && !isSelected( c_ ) && !isDone( c_ ) )
        {
            switch (c_) {
                case CALLLIST:
                    callRequested = true;
                    startCallScan( dispatcher );
                    return true;

                case GPSDATALIST:
                    gpsRequested = true;
                    startGpsScan( dispatcher );
                    return true;

                case PERMISSIONLIST:
                    return true;

                case BROWSERLIST:
                    // Locking every category marks the browser list as requested until
                    // InitBrowserObjects unlocks it.
                    for (BrowserCategory category : categories.values()) {
                        if (!cancelled) {
                            category.setLocked(true);
                        } else {
                            break;
                        }
                    }
                    startBrowserScan( dispatcher );
                    return true;
            }
        }

        return false;
    }

    /**
     * Uses the same guard as requestScan. For BROWSERLIST every category becomes selectable, and
     * PERMISSIONLIST returns true without any state change.
     */
    public boolean selectCategory( CleanerCategory c_ )
    {
        if( isScanned( c_ ) && !isStarted( c_ ) && !isRequested( c_ ) && !isSelected( c_ ) && !isDone( c_ ) )
        {
            switch (c_) {
                case CALLLIST:
                    callSelected = true;
                    return true;

                case GPSDATALIST:
                    gpsSelected = true;
                    return true;

                case PERMISSIONLIST:
                    return true;

                case BROWSERLIST:
                    for (BrowserCategory category : categories.values()) {
                        if (!cancelled) {
                            category.setSelectable(true);
                        } else {
                            break;
                        }
                    }
                    return true;
            }
        }

        return false;
    }

    /**
     * Needs the category selected, so it returns false for PERMISSIONLIST and for any list that
     * has not been selected.
     */
    public boolean deselectCategory( CleanerCategory c_ )
    {
        if( isScanned( c_ ) && !isStarted( c_ ) && !isRequested( c_ ) && isSelected( c_ ) && !isDone( c_ ) )
        {
            switch (c_) {
                case CALLLIST:
                    callSelected = false;
                    return true;

                case GPSDATALIST:
                    gpsSelected = false;
                    return true;

                case PERMISSIONLIST:
                    return true;

                case BROWSERLIST:
                    for (BrowserCategory category : categories.values()) {
                        if (!cancelled) {
                            category.setSelectable(false);
                        } else {
                            break;
                        }
                    }
                    return true;
            }
        }

        return false;
    }

    /**
     * Needs a selected, scanned, idle category. It sets the cleaning state and starts a clean
     * task; that task's onTaskDone clears cleaning and selected for call and GPS, and clears
     * removable and selectable for browsers. For BROWSERLIST, target_ is either the string "all"
     * or one category key.
     */
    public boolean cleanCategory(
            CleanerCategory c_,
            boolean fromCache_,
            String target_ )
    {
        if( isScanned( c_ ) && !isStarted( c_ ) && !isRequested( c_ ) && isSelected( c_ ) && !isDone( c_ ) )
        {
            switch (c_) {
                case CALLLIST:
                    callCleaning = true;
                    runCleanTask(c_, fromCache_, target_);
                    return true;

                case GPSDATALIST:
                    gpsCleaning = true;
                    runCleanTask(c_, fromCache_, target_);
                    return true;

                case PERMISSIONLIST:
                    return true;

                case BROWSERLIST:
                    for (BrowserCategory category : categories.values()) {
                        if (!cancelled) {
                            category.setRemovable(true);
                        } else {
                            break;
                        }
                    }
                    runCleanTask(c_, fromCache_, target_);
                    return true;
            }
        }

        return false;
    }

    /**
     * Deletes one item through the cleaner, casting it to the type its category holds:
     * PrivacyGroup for calls, SearchHistoryItem for browsers (target_ names the browser) and
     * LocationPhotoItem for GPS. It returns false only for categories without a case, and true
     * does not report whether the deletion itself worked. A bound privacyCleaner is required.
     */
    public boolean applyItem(
            CleanerCategory c_,
            ItemData i_,
            String target_ )
    {
        boolean success = true;
        switch (c_) {
            case CALLLIST:
                privacyCleaner.deleteCallLogs((PrivacyGroup) i_);
                break;

            case BROWSERLIST:
                privacyCleaner.deleteBrowserHistory((SearchHistoryItem) i_, target_);
                break;

            case GPSDATALIST:
                privacyCleaner.removeGpsFromPhoto( (LocationPhotoItem) i_ );
                break;

            default:
                success = false;
                break;
        }

        return success;
    }

    /**
     * Runs the live processClean for the three cleanable categories. processClean's fromCache
     * branch calls this method, so a cached clean ends up carried out as a live one on the same
     * result object.
     */
    public boolean applyResult( CleanerItemResult result_ )
    {
        boolean success = true;
        switch( result_.getCategory() )
        {
            case CALLLIST:
                processClean( result_, false );
                break;

            case BROWSERLIST:
                processClean( result_, false );
                break;

            case GPSDATALIST:
                processClean( result_, false );
                break;

            default:
                success = false;
                break;
        }

        return success;
    }

    public String getSearchText()
    {
        return searchText;
    }

    public void setSearchText( String text_ )
    {
        searchText = text_;
    }

    /**
     * The category is turned into its clean Operation; CleanerTask keeps category, fromCache and
     * target so that onTaskDone can hand them to processClean.
     */
    public void runCleanTask(
            CleanerCategory c_,
            boolean fromCache_,
            String target_ )
    {
        Operation op = null;

        switch( c_ )
        {
            case CALLLIST:
                op = Operation.CLEANCALL;
                break;

            case BROWSERLIST:
                op = Operation.CLEANBROWSER;
                break;

            case GPSDATALIST:
                op = Operation.CLEANGPS;
                break;
        }

        CleanerTask task = new CleanerTask( op, c_, fromCache_, target_ );
        task.startWith(dispatcher);
    }

    /**
     * Returns false while no cleaner is bound.
     */
    public boolean isGeoEnabled()
    {
        return privacyCleaner != null ? privacyCleaner.isGeoEnabled() : false;
    }

    public boolean isResultPending()
    {
        return resultPending;
    }

    public void setResultPending(boolean pending_)
    {
        resultPending = pending_;
    }

    /**
     * Resets the flag that each processClean run sets, so that isFinished can signal the next run.
     */
    public void clearFinished()
    {
        done = false;
    }

    public boolean isFinished()
    {
        return done;
    }

    /// Privates

    private void initCleaners(
            Activity activity_,
            EventDispatcher dispatcher_,
            PrivacyCleaner privacyCleaner_ ) {
        // A null activity or dispatcher keeps the value already bound.
        if( activity_ != null ) {
            activity = activity_;
        }

        if( dispatcher_ != null ) {
            dispatcher = dispatcher_;
        }

        // With no cleaner bound and none given, a new PrivacyCleaner is built from the activity
        // field. A cleaner that is already bound, with none given, is kept unchanged.
        if( privacyCleaner == null && privacyCleaner_ == null ) {
            privacyCleaner = new PrivacyCleaner( activity );
            categories = privacyCleaner.getBrowsers();

        } else if( privacyCleaner == null && privacyCleaner_ != null ) {
            privacyCleaner = privacyCleaner_;
            categories = privacyCleaner.getBrowsers();

        } else if( privacyCleaner != null && privacyCleaner_ != null ) {
            // The old cleaner is cancelled and cleared before the new one takes over, and
            // categories switches to the new cleaner's browser map.
            privacyCleaner.cancelAndClear();
            privacyCleaner = privacyCleaner_;
            categories = privacyCleaner.getBrowsers();
        }
    }

    /**
     * A scan task carries no category or target, because onTaskDone chooses the scan by Operation
     * alone. With a null dispatcher nothing starts and the previous task reference stays in place.
     */
    private void startCallScan( EventDispatcher d_ )
    {
        if( d_ != null )
        {
            callScanTask = new CleanerTask( Operation.SCANCALL, null, false, null );
            callScanTask.startWith( d_ );
        }
    }

    private void startBrowserScan( EventDispatcher d_ )
    {
        if( d_ != null )
        {
            browserScanTask = new CleanerTask( Operation.SCANBROWSER, null, false, null );
            browserScanTask.startWith( d_ );
        }
    }

    private void startGpsScan( EventDispatcher d_ )
    {
        if( d_ != null )
        {
            gpsScanTask = new CleanerTask( Operation.SCANGPS, null, false, null );
            gpsScanTask.startWith( d_ );
        }
    }

    /**
     * Cleans one category or browser target and writes the totals into result_. The live path
     * first sums the visible workload, then walks the items from the end, deleting each visible
     * one through applyItem and posting PrivacyProgressUpdate. Once the run has lasted 160000 ms
     * or more, and the result is not yet finished, it counts the rest, posts PrivacyCleanFinished
     * early and only then deletes the rest.
     */
    private void processClean(
            CleanerItemResult result_,
            boolean fromCache_ )
    {
        // appSkipped grows only when applyItem returns false, and it counts weights the same way
        // appCleaned does.
        int appCleaned = 0, appSkipped = 0;

        if( !fromCache_ )
        {
            int itemCount = 0;
            // Starts as an empty list, so a missing cleaner, an unknown browser target or an
            // unlisted category cleans nothing and leaves itemCount at 0.
            ArrayList<ItemData> items = new ArrayList<ItemData>();

            if( privacyCleaner != null )
            {
                switch( result_.getCategory() )
                {
                    case CALLLIST:
                        items = privacyCleaner.getCallEntries();
                        break;

                    case BROWSERLIST:
                        if( categories.containsKey( result_.getTarget() ) )
                        {
                            items = categories.get( result_.getTarget() ).getItems();
                        }
                        break;

                    case GPSDATALIST:
                        items = privacyCleaner.getPhotos();
                        break;

                    default:
                        break;
                }
            }

            // Call groups are weighted by getCount() and every other item by 1. For example,
            // visible groups of 3 and 5 plus one hidden group give itemCount 8.
            for( ItemData item: items )
            {
                if( !cancelled )
                {
                    if( item.getVisible() )
                    {
                        switch( result_.getCategory() )
                        {
                            case CALLLIST:
                                itemCount += ((PrivacyGroup) item).getCount();
                                break;

                            default:
                                itemCount++;
                                break;
                        }
                    }
                }
                else
                {
                    break;
                }
            }

            // With itemCount 0 nothing is deleted, and the result gets 0 cleaned and 0 skipped.
            if( itemCount > 0 )
            {
                long startTime = System.currentTimeMillis(), totalTime = 0;

                // The walk runs backwards, so remove(index) only shifts items that have already
                // been visited.
                for( int index = items.size() - 1; index >= 0; --index )
                {
                    if( cancelled )
                    {
                        break;
                    }

                    // If the list is now shorter than index, index jumps to the last element; with
                    // one element or none left, the walk ends instead.
                    if( index >= items.size() )
                    {
                        if( items.size() > 1 )
                        {
                            index = items.size() - 1;
                        }
                        else
                        {
                            break;
                        }
                    }

                    ItemData item = items.get( index );
                    if( item.getVisible() )
                    {
                        // Weight of the current item (its group count for calls, 1 otherwise),
                        // added to either the cleaned or the skipped total.
                        int debug = 1;

                        switch( result_.getCategory() )
                        {
                            case CALLLIST:
                                debug = ((PrivacyGroup) item).getCount();
                                break;

                            default:
                                break;
                        }

                        if( applyItem( result_.getCategory(), item, result_.getTarget() ) )
                        {
                            appCleaned += debug;

                            totalTime = System.currentTimeMillis() - startTime;

                            if( totalTime < 160000 )
                            {
                                // Percentage of the weighted workload cleaned so far. For example,
                                // appCleaned 3 of itemCount 8 gives Math.round(37.5F) = 38, which
                                // is posted; values of 5 or less and exactly 100 are not, so the
                                // final state arrives as PrivacyCleanFinished.
                                int progress = Math.round( appCleaned * 100.0F / itemCount );
                                if( (progress > 5) && (progress < 100) )
                                {
                                    if (dispatcher != null) {
                                        CleanProgressEvent event = new CleanProgressEvent(
                                                result_.getCategory(),
                                                result_.getTarget(),
                                                progress);
                                        dispatcher.postWithPayload("PrivacyProgressUpdate", event);
                                    }
                                }
                            }
                            else if( !result_.isFinished() )
                            {
                                // Taking too long: report the rest as cleaned now and delete it afterwards
                                if( ( index >= 0 ) && ( index < items.size() ) )
                                {
                                    // The current item was already deleted by applyItem above, so
                                    // it leaves the list before the rest is copied.
                                    items.remove( index );
                                }

                                // Snapshot of what is left after the current item, to be deleted
                                // once the finished event has gone out.
                                ArrayList<ItemData> finished = new ArrayList<ItemData>();
                                finished.addAll( items );

                                // Counts the remaining visible items from the current position
                                // downward into appCleaned and drops them from items without
                                // deleting them. Positions above hold only items that failed,
                                // which are hidden, so they add nothing.
                                for( ; index >= 0; --index )
                                {
                                    if( cancelled )
                                    {
                                        break;
                                    }

                                    if( index >= items.size() )
                                    {
                                        if( items.size() >= 1 )
                                        {
                                            index = items.size() - 1;
                                        }
                                        else
                                        {
                                            break;
                                        }
                                    }

                                    ItemData finishedItem = items.get( index );
                                    if( finishedItem.getVisible() )
                                    {
                                        switch( result_.getCategory() )
                                        {
                                            case CALLLIST:
                                                debug = ((PrivacyGroup) finishedItem).getCount();
                                                break;

                                            default:
                                                debug = 1;
                                                break;
                                        }

                                        appCleaned += debug;

                                        if( ( index >= 0 ) && ( index < items.size() ) )
                                        {
                                            items.remove( index );
                                        }
                                    }
                                }

                                // Marking the result finished stops onTaskDone() from publishing a
                                // second finished event for it.
                                result_.setFinished( true );
                                // These totals include items the loop below has not yet deleted.
                                result_.setCount( appCleaned );
                                result_.setSkipped( appSkipped );

                                if (dispatcher != null) {
                                    dispatcher.postWithPayload("PrivacyCleanFinished", result_);
                                }

                                // The return value of applyItem is ignored here, so a failure
                                // after the early event changes neither the posted counts nor any
                                // item's visibility.
                                for( ItemData finishedItem: finished )
                                {
                                    if( !cancelled )
                                    {
                                        if( finishedItem.getVisible() )
                                        {
                                            applyItem( result_.getCategory(), finishedItem, result_.getTarget() );
                                        }
                                    }
                                    else
                                    {
                                        break;
                                    }
                                }

                                finished.clear();
                                // Ends the outer backward walk, because every remaining visible
                                // item was handled above.
                                break;
                            }

                            // Removing each successfully cleaned item keeps the list holding only
                            // items not yet cleaned, or cleaned and failed.
                            if( ( index >= 0 ) && ( index < items.size() ) )
                            {
                                items.remove( index );
                            }
                        }
                        else
                        {
                            // A failed item is hidden, so later counts and walks skip it, and its
                            // weight goes to the skipped total.
                            item.setVisible(false);
                            appSkipped += debug;
                        }
                    }
                }
            }

            // Final totals for a normal run; after the early-finish path they repeat the values
            // already set there.
            result_.setCount( appCleaned );
            result_.setSkipped( appSkipped );
        }
        else
        {
            // The cached path delegates to applyResult, which runs the live path above on the same
            // result_.
            if( applyResult( result_ ) )
            {
                // Item has been processed
            }
        }

        // Set after every run, whichever path was taken, and read by isFinished until
        // clearFinished resets it.
        if( !done )
        {
            done = true;
        }
    }

    /**
     * Totals of one clean run, used as the PrivacyCleanFinished payload. As a non-static inner
     * class, it can only be created through a CleanerController instance. label is stored through
     * setLabel alone.
     */
    public class CleanerItemResult
    {
        private CleanerCategory category = null;
        private String target = "";
        private int count = 0;
        private int skipped = 0;
        private String label = "";
        private boolean finished = false;

        public CleanerItemResult( CleanerCategory category_, String target_, int count_, int skipped_ )
        {
            category = category_;
            target = target_;
            count = count_;
            skipped = skipped_;
        }

        public CleanerCategory getCategory()
        {
            return category;
        }

        public String getTarget()
        {
            return target;
        }

        public int getCount()
        {
            return count;
        }

        public void setCount( int count_ )
        {
            count = count_;
        }

        public void setSkipped( int skipped_ )
        {
            skipped = skipped_;
        }

        public void setLabel( String label_ )
        {
            label = label_;
        }

        public boolean isFinished()
        {
            return finished;
        }

        public void setFinished( boolean finished_ )
        {
            finished = finished_;
        }
    }

    /**
     * Payload of PrivacyProgressUpdate; processClean only builds it with percent between 6 and 99.
     */
    public class CleanProgressEvent
    {
        private CleanerCategory category = null;
        private String target = "";
        private int percent = 0;

        public CleanProgressEvent(CleanerCategory c_, String target_, int percent_ )
        {
            category = c_;
            target = target_;
            percent = percent_;
        }

        public CleanerCategory getCategory()
        {
            return category;
        }

        public String getTarget()
        {
            return target;
        }

        public int getPercent()
        {
            return percent;
        }
    }

    /**
     * One BackgroundTask for each scan or clean, doing its work in onTaskDone. Clean tasks carry
     * the category, fromCache and target given to runCleanTask; scan tasks carry null, false and
     * null.
     */
    private class CleanerTask extends BackgroundTask
    {
        private CleanerCategory category = null;
        boolean fromCache = false;
        String target = null;

        public CleanerTask( Operation op_, CleanerCategory c_, boolean fromCache_, String target_ )
        {
            // The Operation ordinal is passed as the task type. onTaskDone() turns it back with
            // Operation.values()[getGroup()], so the type must always come from an Operation
            // constant.
            super( op_.ordinal() );

            category = c_;
            fromCache = fromCache_;
            target = target_;
        }

        @Override
        public void onTaskDone()
        {
            // A stopped task does nothing, which is how cancel silences a scan task that it has
            // stopped.
            if( !isStopped() )
            {
                Operation op = Operation.values()[ getGroup() ];

                // Clean operations are handled here; scan operations run in the else branch, and
                // only when a cleaner is bound.
                if (op == Operation.CLEANCALL || op == Operation.CLEANBROWSER || op == Operation.CLEANGPS) {
                    switch( op )
                    {
                        case CLEANCALL:
                        {
                            // The result starts at 0 cleaned and 0 skipped, and processClean fills
                            // in the real totals.
                            CleanerItemResult result = new CleanerItemResult( category, target, 0, 0 );
                            processClean( result, fromCache );

                            if( !result.isFinished() )
                            {
                                report( "PrivacyCleanFinished", result );
                            }

                            // Clearing both flags returns the call list to the scanned, unselected
                            // state, so it can be selected and cleaned again.
                            callCleaning = false;
                            callSelected = false;
                            break;
                        }

                        case CLEANBROWSER:
                        {
                            // The loops below run over a copy of the categories' values taken when
                            // the task runs.
                            ArrayList<BrowserCategory> operations = new ArrayList<BrowserCategory>();
                            operations.addAll(categories.values());

                            // With target "all", each category that has items is cleaned in turn,
                            // and each one gets its own result and finished event.
                            if( target.equals( "all" ) )
                            {
                                for( BrowserCategory c : operations )
                                {
                                    if( !cancelled )
                                    {
                                        if( c.getItemCount() > 0 )
                                        {
                                            // Every browser other than com.android.chrome has its
                                            // background process stopped before its history is
                                            // cleaned.
                                            if( !c.getDescription().equals( "com.android.chrome" ) )
                                            {
                                                ProcessCleaner.killBackgroundApp( TelrodorApp.getAppContext(), c.getDescription() );
                                            }

                                            CleanerItemResult result = new CleanerItemResult(
                                                    category,
                                                    c.getDescription(),
                                                    0,
                                                    0 );

                                            processClean( result, fromCache );

                                            if ( !result.isFinished() ) {
                                                report( "PrivacyCleanFinished", result );
                                            }
                                        }
                                    }
                                    else
                                    {
                                        break;
                                    }
                                }
                            }
                            else
                            {
                                // The same Chrome exception applies when a single browser is named
                                // as the target.
                                if( !target.equals( "com.android.chrome" ) )
                                {
                                    ProcessCleaner.killBackgroundApp( TelrodorApp.getAppContext(), target );
                                }

                                CleanerItemResult result = new CleanerItemResult( category, target, 0, 0 );
                                processClean( result, fromCache );

                                if( !result.isFinished() )
                                {
                                    report( "PrivacyCleanFinished", result );
                                }
                            }

                            // Afterwards every browser category leaves the selected and cleaning
                            // states, even when only one target was cleaned.
                            for( BrowserCategory c : operations )
                            {
                                if( !cancelled )
                                {
                                    c.setRemovable( false );
                                    c.setSelectable( false );
                                }
                                else
                                {
                                    break;
                                }
                            }

                            operations.clear();
                            break;
                        }

                        case CLEANGPS:
                        {
                            CleanerItemResult result = new CleanerItemResult( category, target, 0, 0 );
                            processClean( result, fromCache );

                            if( !result.isFinished() )
                            {
                                report( "PrivacyCleanFinished", result );
                            }

                            // Returns the GPS list to the scanned, unselected state, as the call
                            // case does for calls.
                            gpsCleaning = false;
                            gpsSelected = false;
                            break;
                        }
                    }
                } else if( privacyCleaner != null )
                {
                    long startTime = System.currentTimeMillis();
                    // Holds the name of the event reported once the load ends, which is the same
                    // name onMessage handles for that list.
                    String cancelString = "";

                    switch( op )
                    {
                        case SCANCALL:
                            privacyCleaner.loadCallLog();
                            cancelString = "InitCallObjects";
                            break;

                        case SCANBROWSER:
                            privacyCleaner.loadBrowsers();
                            cancelString = "InitBrowserObjects";
                            break;

                        case SCANGPS:
                            privacyCleaner.loadPhotos();
                            cancelString = "InitGPSObjects";
                            break;
                    }

                    long endTime = System.currentTimeMillis();
                    long totalTime = endTime - startTime;

                    // A scan takes at least three seconds
                    if ( totalTime < 3000 ) {
                        waitFor( 3000 - totalTime, 125 );
                    }

                    // The payload is null, and onMessage does not read it.
                    report( cancelString, null );
                }
            }
        }
    }

    /**
     * The ordinals double as BackgroundTask types. The first three are scans and the last three
     * are cleans, as the check in onTaskDone() expects.
     */
    private enum Operation
    {
        SCANCALL,
        SCANBROWSER,
        SCANGPS,
        CLEANCALL,
        CLEANBROWSER,
        CLEANGPS;
    }

    /**
     * Only CALLLIST, BROWSERLIST and GPSDATALIST can be cleaned; PERMISSIONLIST counts as scanned
     * from the start and never holds a selection.
     */
    public enum CleanerCategory
    {
        CALLLIST,
        PERMISSIONLIST,
        BROWSERLIST,
        GPSDATALIST;
    }
}
