/*
 * Shows the storage cleaner's cache list: it loads cache entries from a shared
 * StorageCleanController, sorts them, lets the user check rows, and starts cleaning either the
 * checked rows or the whole list. Loading, sorting, health level and cleaning all go through the
 * controller's CACHELIST list, which can be swapped in through setTileController. Controller
 * results come back through onResultReceived for progress and onData for the final freed size. Two
 * popups are kept: one reporting the clean result, shown when the progress animation finishes, and
 * a manual popup opened from it or after a pending result. Tapping an entry opens that app's
 * details, and the scroll row and entry are saved so that onActivityResult can credit the freed
 * bytes and loadItems can scroll back.
 */
package com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.ServiceConnection;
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
import com.telrodor.simplitecapp.Tiles.StorageCleanController;
import com.telrodor.simplitecapp.Tiles.TileContainerFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import telrodor.com.app.ItemData;
import telrodor.com.app.SizeFormatter;

public class CacheListFragment extends SortableListFragment {

    // attributes

    private Fragment hostFragment = null;

    /**
     * Shared source of list data, sort order, cleaning state and pending flags; nearly every
     * method checks it for null and does nothing useful without it.
     */
    protected StorageCleanController tileController = null;
    private PopupManager cacheCleanerPopup = null, cacheManualPopup = null;
    /**
     * Mirrors whether each popup was last shown through showCachePopup or showManualPopup, so
     * onMessage only reacts to a close click for a popup that is currently open.
     */
    private boolean cachePopupShown = false, manualPopupShown = false;
    /**
     * Entry whose app details were opened last; onActivityResult reads it to work out how many
     * bytes that visit freed.
     */
    private StorageCleanerItem selectedEntry = null;
    private ServiceConnection cleanerServiceConnection = null;

    // memory format strings
    private String unitSmall = TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_unit1);
    /**
     * All three unit labels are read from the application context at construction, before the
     * fragment is attached, because the fragment's own getResources is not yet usable then.
     */
    private String unitMedium = TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_unit2);
    private String unitLarge = TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_unit3);

    // constructors

    public CacheListFragment() {
        super();
        // Kept so the anonymous click listener below can pass the fragment itself, since inside
        // the listener "this" is the listener.
        hostFragment = this;
        // Base-class fields that identify this page and its layout for the fragment manager and
        // for event tracking.
        pageKind = TileFragmentManager.FragmentType.CACHELIST;
        layoutResId = R.layout.fragment_detaillist;
        fragmentName = "CacheList";
        parentName = "StorageCleaner";
    }

    // methods which override the base fragment

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Must follow the base onCreateView, which sets up rootView, returned at the end.
        this.setNoResultText(R.string.cachelist_no_founds);

        Activity act = this.getActivity();
        if (act != null) {

            // Popups are built only once per fragment instance; when the view is recreated, the
            // existing PopupManager objects are kept.
            if (cacheCleanerPopup == null) {
                // create the first popup
                cacheCleanerPopup = new PopupManager(act, R.id.relLayout_popup_container, R.layout.popup_cachecleaner_dialog, callbackForwarder,
                        new ArrayList<>(Arrays.asList(PopupManager.PopupPart.POPUP_HEADERLEFT, PopupManager.PopupPart.POPUP_HEADERMIDDLE,
                                PopupManager.PopupPart.POPUP_HEADERRIGHT, PopupManager.PopupPart.POPUP_CONTENTTOP,
                                PopupManager.PopupPart.POPUP_CONTENTTOPMIDDLE, PopupManager.PopupPart.POPUP_CONTENTBOTTOM1)));
                cacheCleanerPopup.setPartText(PopupManager.PopupPart.POPUP_HEADERMIDDLE, R.string.cache_cleaner_popup_header);

                // setup popup button listener
                View popupView = cacheCleanerPopup.getView();
                if (popupView != null) {
                    ButtonView btn = (ButtonView)popupView.findViewById(R.id.buttonview_manual_btn);
                    if (btn != null) {
                        btn.setClickListener(new ButtonClickListener() {
                            @Override
                            public void onClick() {
                                // Swaps the result popup for the manual popup. Both show calls go
                                // through the helpers so the shown flags stay in step.
                                BaseActivity.trackEvent(true, parentName, "Open_CacheManual_PopUp", "PopUpButton");
                                showCachePopup(false);
                                showManualPopup(true);
                            }
                        });
                    }
                    btn = (ButtonView)popupView.findViewById(R.id.buttonview_popup_okbtn);
                    if (btn != null) {
                        btn.setClickListener(new ButtonClickListener() {
                            @Override
                            public void onClick() {
                                // Closing the result popup with its OK button also leaves the
                                // screen by forwarding a back press to the activity.
                                BaseActivity.trackEvent(true, null, "Cancel_Open_CacheManual_PopUp", "PopUpButton");
                                showCachePopup(false);
                                Activity act = getActivity();
                                if (act != null) {
                                    act.onBackPressed();
                                }
                            }
                        });
                    }
                }
            }
            // create the second popup
            if (cacheManualPopup == null) {
                // The manual popup has only an OK button, which just hides it and keeps the user
                // on the list.
                cacheManualPopup = new PopupManager(act, R.id.relLayout_popup_container, R.layout.popup_cachemanual_dialog, callbackForwarder,
                        new ArrayList<>(Arrays.asList(PopupManager.PopupPart.POPUP_HEADERLEFT, PopupManager.PopupPart.POPUP_HEADERMIDDLE,
                                PopupManager.PopupPart.POPUP_HEADERRIGHT, PopupManager.PopupPart.POPUP_CONTENTTOP,
                                PopupManager.PopupPart.POPUP_CONTENTTOPMIDDLE, PopupManager.PopupPart.POPUP_CONTENTBOTTOM1)));
                cacheManualPopup.setPartText(PopupManager.PopupPart.POPUP_HEADERMIDDLE, R.string.privacy_cleaner_popup_header);
                cacheManualPopup.setPartText(PopupManager.PopupPart.POPUP_CONTENTTOPMIDDLE, R.string.cache_manual_popup_content);

                // setup popup button listener
                View popupView = cacheManualPopup.getView();
                if (popupView != null) {
                    ButtonView btn = (ButtonView)popupView.findViewById(R.id.buttonview_popup_okbtn);
                    if (btn != null) {
                        btn.setClickListener(new ButtonClickListener() {
                            @Override
                            public void onClick() {
                                BaseActivity.trackEvent(true, null, "Close_CacheManual_PopUp", "PopUpButton");
                                showManualPopup(false);
                            }
                        });
                    }
                }
            }
        }

        return this.rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the controller's selection for this list whenever the page is paused, so a stale
        // selection is not carried back.
        if (tileController != null) {
            tileController.deselectItems(StorageCleanController.ListType.CACHELIST);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides both popups when the fragment is destroyed, because they are shown in the
        // activity's popup container rather than in this fragment's view.
        if (cacheCleanerPopup != null) {
            cacheCleanerPopup.setShown(false);
        }
        if (cacheManualPopup != null) {
            cacheManualPopup.setShown(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 0:
                if (selectedEntry != null) {
                    // The entry's grand total is read before deleteCacheItem and again after it,
                    // and the difference is credited as cleaned bytes. For example, 5,000,000
                    // before and 1,200,000 after adds 3,800,000; if the total is unchanged, zero
                    // is added.
                    long sizeDiff = selectedEntry.getGrandTotal();
                    if (tileController != null) {
                        tileController.deleteCacheItem(selectedEntry);
                        sizeDiff -= selectedEntry.getGrandTotal();
                        tileController.addCleanedBytes(sizeDiff);
                    }
                }
                // Re-runs the health check with NONE so the tiles reflect the new storage level
                // after returning.
                onPageKindSet(TileFragmentManager.FragmentType.NONE);
                break;
        }
    }

    @Override
    public void onPageKindSet(TileFragmentManager.FragmentType _pageKind) {
        // Does nothing at all, including the base call, until a controller is set and the
        // animation has finished.
        if (tileController != null && animationFinished) {
            // Used storage is taken as 100 minus the free value, so a free value of 25 gives 75,
            // which falls in the NORMAL band (71 to 90). 30 free gives 70, which is GOOD, and 5
            // free gives 95, which is BAD.
            long storage = 100 - tileController.getStorageFree();
            if (storage <= 70) {
                healthLevel = TileContainerFragment.TileState.GOOD;
            } else if (storage <= 90) {
                healthLevel = TileContainerFragment.TileState.NORMAL;
            } else {
                healthLevel = TileContainerFragment.TileState.BAD;
            }

            // The same level is pushed to every storage-cleaner list page and then to the storage
            // cleaner tile, so all of them show one shared state.
            if (host != null && statusSource != null) {
                statusSource.setTileState(TileFragmentManager.FragmentType.CACHELIST, healthLevel);
                statusSource.setTileState(TileFragmentManager.FragmentType.DOWNLOADLIST, healthLevel);
                statusSource.setTileState(TileFragmentManager.FragmentType.WASTELIST, healthLevel);
                statusSource.setTileState(TileFragmentManager.FragmentType.WHATSAPPLIST, healthLevel);
                statusSource.setTileState(TileFragmentManager.FragmentType.LARGEFILELIST, healthLevel);
                statusSource.setTileState(TileFragmentManager.FragmentType.SHRINKFILELIST, healthLevel);
                statusSource.setTileState(TileFragmentManager.FragmentType.UNINSTALLLIST, healthLevel);
                statusSource.setTileState(TileFragmentManager.FragmentType.STORAGECLEANERLIST, healthLevel);
                statusSource.updateTile(TileFragmentManager.FragmentType.STORAGECLEANERTILE, healthLevel);
            }

            super.onPageKindSet(_pageKind);
        }
    }

    @Override
    public boolean isBackAllowed() {
        boolean retVal = true;
        // Back is allowed only once the list is loaded and not being cleaned; the footer is
        // refreshed on the way out. Otherwise false is returned.
        if (tileController != null && tileController.isLoaded(StorageCleanController.ListType.CACHELIST) && !tileController.isCleaningList(StorageCleanController.ListType.CACHELIST)) {
            onDataChanged();
        } else {
            retVal = false;
        }
        return retVal;
    }

    @Override
    public void onResultReceived(Object result) {
        // Progress updates arrive as a generic Object and are cast here; any other type would
        // throw ClassCastException.
        StorageCleanController.ProgressUpdate pu = (StorageCleanController.ProgressUpdate)result;
        if (pu != null && overheadView != null) {
            overheadView.setProgress((double) pu.getPercent());
        }
    }

    @Override
    public void onData(Object result) {
        String overheadStatus = "";
        StorageCleanController.CleanResult cleanResult = (StorageCleanController.CleanResult)result;
        if (cleanResult != null) {
            // The freed byte count is formatted with base 1024, put into the overhead status text,
            // and also stored back into the CleanResult.
            long overheadFreed = cleanResult.getFreedBytes();
            SizeFormatter sizeFormatter = new SizeFormatter(unitSmall, unitMedium, unitLarge);
            String folderSizeFormatted = sizeFormatter.formatWithBase(overheadFreed, 1, 1024);
            overheadStatus = String.format(getResources().getString(R.string.overhead_result11), folderSizeFormatted);
            cleanResult.setStatusText(overheadStatus);
            if (cacheCleanerPopup != null) {
                long overheadSize = 0;
                if (tileController != null) {
                    // Sums the grand totals of all entries still in the controller's list. The
                    // result popup then shows both the amount just freed and the amount remaining.
                    ArrayList<ItemData> overheadEntries = tileController.getItems(StorageCleanController.ListType.CACHELIST);
                    if (overheadEntries != null) {
                        for (ItemData data : overheadEntries)
                            overheadSize += ((StorageCleanerItem)data).getGrandTotal();
                    }
                }
                String overheadSizeFormatted = sizeFormatter.format(overheadSize);
                String content = String.format(getResources().getString(R.string.cache_cleaner_popup_content), folderSizeFormatted, overheadSizeFormatted);
                cacheCleanerPopup.setPartText(PopupManager.PopupPart.POPUP_CONTENTTOPMIDDLE, content);
            }
        }

        // we update the results without the info text
        updateResults(overheadStatus, "", 0, 0);
    }

    @Override
    public void onMessage(String command, Object objectValue) {
        super.onMessage(command, objectValue);

        // The popup value names which popup's close control was hit; each branch also requires its
        // popup's shown flag, so a click for a hidden popup is ignored.
        if (command.equals("ClickPopUpItem")) {
            if (cachePopupShown && objectValue.equals("2130903111_2131624222")) {
                BaseActivity.trackEvent(true, parentName, "Close_Cache_PopUp", "XPopUpButton");
                showCachePopup(false);
            } else if (manualPopupShown && objectValue.equals("2130903112_2131624222")) {
                BaseActivity.trackEvent(true, parentName, "Close_CacheManual_PopUp", "XPopUpButton");
                showManualPopup(false);
            }
        } else if (command.equals("ProgressAnimationFinished")) {
            // The result popup appears only after the progress animation reports it is done, not
            // as soon as the data arrives.
            showCachePopup(true);
        }
    }

    @Override
    public void setupRefreshButton() {
        // The overhead view is set up before the base refresh-button setup runs, and gets the
        // fragment's host as status listener and the shared callback forwarder as event listener.
        this.overheadView = (OverheadActionView)this.rootView.findViewById(R.id.overHeadAction_state);
        if (overheadView != null) {
            overheadView.setTitle(rootView.getResources().getString(R.string.overhead_action_type2));
            overheadView.setMessages(rootView.getResources().getString(R.string.overhead_state4), rootView.getResources().getString(R.string.overhead_state5), rootView.getResources().getString(R.string.overhead_state6));
            overheadView.setStatusListener(this.host);
            overheadView.setEventListener(callbackForwarder);
            overheadView.setState(1);
        }
        super.setupRefreshButton();
    }

    @Override
    public boolean isRefreshable() {
        boolean retVal = true;

        if (tileController != null) {
            // Selection is cleared before the controller is asked for a new list. A false return
            // from requestList means the refresh was refused and nothing else changes.
            clearSelection();
            if (tileController.requestList(StorageCleanController.ListType.CACHELIST)) {
                // reset tile health
                if (statusSource != null) {
                    // Re-sends the current health level to every storage list page and the storage
                    // cleaner tile when a reload starts.
                    statusSource.setTileState(TileFragmentManager.FragmentType.CACHELIST, healthLevel);
                    statusSource.setTileState(TileFragmentManager.FragmentType.DOWNLOADLIST, healthLevel);
                    statusSource.setTileState(TileFragmentManager.FragmentType.WASTELIST, healthLevel);
                    statusSource.setTileState(TileFragmentManager.FragmentType.WHATSAPPLIST, healthLevel);
                    statusSource.setTileState(TileFragmentManager.FragmentType.LARGEFILELIST, healthLevel);
                    statusSource.setTileState(TileFragmentManager.FragmentType.SHRINKFILELIST, healthLevel);
                    statusSource.setTileState(TileFragmentManager.FragmentType.UNINSTALLLIST, healthLevel);
                    statusSource.setTileState(TileFragmentManager.FragmentType.STORAGECLEANERLIST, healthLevel);
                    statusSource.updateTile(TileFragmentManager.FragmentType.STORAGECLEANERTILE, healthLevel);
                }

                // show animation overhead
                showOverheadItem(1);
                // During a reload nothing counts as selected, and the overhead view is switched to
                // its loading state.
                selectedCount = 0;
                updateVisibility(true);
            } else {
                retVal = false;
            }
        } else {
            retVal = false;
        }

        return retVal;
    }

    @Override
    public boolean isCleanMode() {
        boolean retVal = false;

        // Cleaning starts only when no load, refresh or clean is in progress. Setting loading
        // first blocks the sort spinner and other entry points until the clean finishes.
        if (!loading && !refreshing && !cleaning) {
            // first lock the loading
            loading = true;

            // hide both popups
            showCachePopup(false);
            showManualPopup(false);

            // now check whether we really can clean
            if (tileController != null && items != null && items.size() > 0 && selectedCount > 0 && tileController.selectItems(StorageCleanController.ListType.CACHELIST)) {
                // reset tile health
                healthLevel = TileContainerFragment.TileState.NORMAL;

                // show overhead
                showOverheadItem(2);

                // There must be items, at least one selection, and a successful selectItems call
                // to reach here. When every item is selected, each visible flag is set to true and
                // the controller is told to clean the whole list; otherwise only the selection is
                // cleaned.
                if (selectedCount != items.size()) {
                    // start to clean selection
                    tileController.startClean(StorageCleanController.ListType.CACHELIST, false, "");
                } else {
                    // set all items visible to true
                    Iterator<ItemData> iter = items.iterator();
                    while (iter.hasNext()) {
                        ItemData data = iter.next();
                        data.setVisible(true);
                    }
                    // tell storage clean controller to clean all items
                    tileController.startClean(StorageCleanController.ListType.CACHELIST, true, "");
                }
                retVal = true;
            } else {
                // Releases the lock only on the failure path; after a started clean, loading stays
                // true here.
                loading = false;
            }
        }

        return retVal;
    }

    @Override
    public void onListItemClick(View view, int position) {
        if (adapter != null) {
            // Adapter indices are one less than the row position, so row 3 maps to item 2. The
            // item's visible flag is read as its current check state and inverted, and then the
            // selected count is recalculated.
            ItemData data = (ItemData) adapter.getItem(position - 1);
            if (data != null) {
                ((ResultListAdapter) adapter).setItemChecked(position - 1, view, !data.getVisible());
                updateSelectedCount(false, false);
            }
        }
    }

    // own methods

    @Override
    protected boolean shouldRefresh() {
        // Assumes tileController is set. Items load only when the list is loaded and not being
        // cleaned, and the footer is refreshed in either case; false tells the caller that the
        // data is not ready.
        boolean retVal = true;

        // we try to load all item data, result is false if the list is not loaded yet or being cleaned
        if (tileController.isLoaded(StorageCleanController.ListType.CACHELIST) && !tileController.isCleaningList(StorageCleanController.ListType.CACHELIST)) {
            loadItems();
        } else {
            retVal = false;
        }

        // finally update the result
        onDataChanged();

        return retVal;
    }

    /**
     * Must be called before the list is shown, because loading, sorting, cleaning and health all
     * read this controller.
     */
    public void setTileController(StorageCleanController _tileController) {
        tileController = _tileController;
    }

    // private methods

    private void loadItems() {
        // gets all the items and sets adapter if necessary
        if (tileController != null) {
            // The controller's list is used directly as this fragment's items; the adapter gets
            // its own copy when it is created.
            items = tileController.getItems(StorageCleanController.ListType.CACHELIST);
            if (items != null) {
                Activity act = this.getActivity();

                if (act != null && items.size() > 0) {
                    // First load only: selectedCount is set to the list size and every visible
                    // flag is cleared before the adapter, sort header and list adapter are set up.
                    if (adapter == null) {
                        // reset selected count
                        selectedCount = items.size();
                        Iterator<ItemData> iter = items.iterator();
                        while (iter.hasNext()) {
                            ItemData data = iter.next();
                            if (data.getVisible()) {
                                data.setVisible(false);
                            }
                        }
                        // create adapter and set sorting
                        adapter = new StorageCleanerAdapter(act, new ArrayList<>(items), itemClickListener);
                        sortAdapter();

                        // adds sort popup
                        List<String> popupEntries = new ArrayList<>();
                        popupEntries.add(getResources().getString(R.string.android_cleaner_popup_sortvalue1));
                        popupEntries.add(getResources().getString(R.string.android_cleaner_popup_sortvalue2));
                        popupEntries.add(getResources().getString(R.string.android_cleaner_popup_sortvalue3));
                        popupEntries.add(getResources().getString(R.string.android_cleaner_popup_sortvalue15));
                        popupEntries.add(getResources().getString(R.string.android_cleaner_popup_sortvalue17));
                        // The five spinner entries line up with the indices used by
                        // sortOrderToIndex and applySort, so the spinner opens on the controller's
                        // stored order.
                        addSortHeader(R.layout.listview_sortheader, popupEntries, sortOrderToIndex(tileController.getSortOrder(StorageCleanController.ListType.CACHELIST)), sortSpinnerListener);
                        setListAdapter(adapter);
                    }
                    // On every load the items are re-sorted and the adapter is reset and refilled.
                    // The scroll row that itemClickListener stored is then taken back from the
                    // controller and used.
                    sortAdapter();
                    adapter.reset();
                    adapter.update(items);
                    adapter.notifyDataSetChanged();
                    setHeaderVisible(true);

                    // scroll back to the row saved before the media viewer opened
                    scrollToPosition(tileController.consumePendingCode());
                }

                // check if we have a result
                if (tileController != null && tileController.isResultPending()) {
                    // The pending-result flag is cleared before the manual popup is shown, so the
                    // popup appears once per pending result.
                    tileController.setResultPending(false);
                    showManualPopup(true);
                }
            }
        }
    }

    /**
     * Maps the stored order to a spinner index: NAMEDOWN 1, CACHESIZEDOWN 2, MEMORYSIZEDOWN 3,
     * TOTALSIZEDOWN 4. Every other order, including NAMEUP, gives 0.
     */
    private int sortOrderToIndex(SortableListFragment.SortOrder sortOrder) {
        int retVal = 0;
        switch (sortOrder) {
            case NAMEDOWN:
                retVal = 1;
                break;
            case CACHESIZEDOWN:
                retVal = 2;
                break;
            case MEMORYSIZEDOWN:
                retVal = 3;
                break;
            case TOTALSIZEDOWN:
                retVal = 4;
                break;
            default:
                break;
        }
        return  retVal;
    }

    /**
     * Inverse of sortOrderToIndex for the spinner's five entries. Indices outside 0 to 4 leave the
     * stored order as it was.
     */
    private void applySort(int index) {
        if (tileController != null) {
            switch (index) {
                case 0:
                    tileController.setSortOrder(StorageCleanController.ListType.CACHELIST, SortableListFragment.SortOrder.NAMEUP);
                    break;
                case 1:
                    tileController.setSortOrder(StorageCleanController.ListType.CACHELIST, SortableListFragment.SortOrder.NAMEDOWN);
                    break;
                case 2:
                    tileController.setSortOrder(StorageCleanController.ListType.CACHELIST, SortableListFragment.SortOrder.CACHESIZEDOWN);
                    break;
                case 3:
                    tileController.setSortOrder(StorageCleanController.ListType.CACHELIST, SortableListFragment.SortOrder.MEMORYSIZEDOWN);
                    break;
                case 4:
                    tileController.setSortOrder(StorageCleanController.ListType.CACHELIST, SortableListFragment.SortOrder.TOTALSIZEDOWN);
                    break;
            }
        }
    }

    /**
     * Reads the stored order and calls the adapter sort that the switch below assigns to it,
     * passing the fragment's items. The same list is then handed back to the adapter with
     * setItems.
     */
    private void sortAdapter() {
        if (tileController != null && adapter != null) {
            StorageCleanerAdapter scAdapter = (StorageCleanerAdapter) adapter;
            SortableListFragment.SortOrder sortType = tileController.getSortOrder(StorageCleanController.ListType.CACHELIST);
            switch (sortType) {
                case NAMEUP:
                    // Each order is paired with one adapter sort: MEMORYSIZE orders call
                    // sortByFileCount and TOTALSIZE orders call sortByLastModified, as written. An
                    // order with no case sorts nothing, but setItems still runs.
                    scAdapter.sortItems(true, items);
                    break;
                case NAMEDOWN:
                    scAdapter.sortItems(false, items);
                    break;
                case CACHESIZEUP:
                    scAdapter.sortByCacheSize(true, items);
                    break;
                case CACHESIZEDOWN:
                    scAdapter.sortByCacheSize(false, items);
                    break;
                case MEMORYSIZEUP:
                    scAdapter.sortByFileCount(true, items);
                    break;
                case MEMORYSIZEDOWN:
                    scAdapter.sortByFileCount(false, items);
                    break;
                case TOTALSIZEUP:
                    scAdapter.sortByLastModified(true, items);
                    break;
                case TOTALSIZEDOWN:
                    scAdapter.sortByLastModified(false, items);
                    break;
            }

            // finally update the adapter
            scAdapter.setItems(items);
        }
    }

    /**
     * Does nothing, not even update the flag, until the popup exists, which happens only after
     * onCreateView runs with an attached activity.
     */
    private void showCachePopup(boolean bShown) {
        if (cacheCleanerPopup != null) {
            cachePopupShown = bShown;
            cacheCleanerPopup.setShown(bShown);
        }
    }

    private void showManualPopup(boolean bShown) {
        if (cacheManualPopup != null) {
            manualPopupShown = bShown;
            cacheManualPopup.setShown(bShown);
        }
    }

    /**
     * Sets the footer from the selection count, checking the cases in order. Empty adapter shows
     * the no-result view, zero selected shows default buttons, all selected uses cleanall3 with
     * the count, exactly one uses cleanall1, and otherwise cleanall2 is used with the count. With
     * 10 items, 10 selected gives the all-text with "10" and 4 selected gives the partial text
     * with "4". A one-item list with its item selected hits the all-case first.
     */
    @Override
    protected void onDataChanged() {
        ButtonView footerButton = (ButtonView)this.rootView.findViewById(R.id.buttonview_action_button);
        if (footerButton != null && adapter != null) {
            // check selected file count
            if (adapter.getCount() == 0) {
                // guess no results page will be shown so do not show anything here
                setNoResultVisible(true);
                this.setupFooterButtons();
            } else if (selectedCount == 0) {
                // that means no item was selected, show no text
                this.setupFooterButtons();
            } else if (selectedCount == adapter.getCount()) {
                // that means everything is selected
                footerButton.setText(rootView.getResources().getString(R.string.cachelist_cleanall));
                footerButton.setDetailText(String.format(rootView.getResources().getString(R.string.cachelist_cleanall3), Integer.toString(selectedCount)));
            } else if (selectedCount == 1) {
                // that means a single item was selected
                footerButton.setText(rootView.getResources().getString(R.string.cachelist_cleanall));
                footerButton.setDetailText(rootView.getResources().getString(R.string.cachelist_cleanall1));
            } else {
                // that means only a part was selected
                footerButton.setText(rootView.getResources().getString(R.string.cachelist_cleanall));
                footerButton.setDetailText(String.format(rootView.getResources().getString(R.string.cachelist_cleanall2), Integer.toString(selectedCount)));
            }
        } else {
            // that means the footer button or the adapter is not available
            this.setupFooterButtons();
        }
    }

    // property listeners

    public AdapterView.OnItemSelectedListener sortSpinnerListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
            // The cleaning flag briefly acts as a lock so a sort cannot overlap a load, refresh or
            // clean. Lists with fewer than two entries are not re-sorted.
            if (!cleaning && !loading && !refreshing) {
                cleaning = true;
                if (adapter != null && adapter.getCount() > 1 && !loadOnStart) {
                    BaseActivity.trackEvent(true, parentName, "Sort_DetailListItems_" + fragmentName, "Spinner");
                    applySort(position);
                    sortAdapter();
                    adapter.update(items);
                    adapter.notifyDataSetChanged();
                } else if (loadOnStart) {
                    loadOnStart = false;
                }
                cleaning = false;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    /**
     * Each row's view tag holds its index into items. Out-of-range, missing or non-Integer-safe
     * values are skipped by the bounds check below.
     */
    public View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            BaseActivity.trackEvent(true, parentName, "Open_SystemAppInfo_Dialog", fragmentName + "_Button");

            Integer itemId = (Integer) view.getTag();
            if (itemId != null && tileController != null && items != null && itemId >= 0 && itemId < items.size()) {
                // Saves the first visible row in the controller so the next loadItems can scroll
                // back, and remembers the entry so onActivityResult can credit the bytes freed
                // while the details screen was open.
                tileController.setPendingCode(getFirstVisiblePosition());
                selectedEntry = (StorageCleanerItem) items.get(itemId);
                AppUninstallManager.openAppDetails(hostFragment, selectedEntry.getPath());
            }
        }
    };
}
