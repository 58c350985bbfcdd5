/*
 * Shows the download list of the storage cleaner as a sortable, selectable list and cleans the
 * items the user has selected. The list items, the sort order, the busy flag and the data handed
 * to and from the media viewer all live in the StorageCleanController set through
 * setTileController; this fragment reads and writes them in that controller. A refresh asks the
 * controller for the list, and shouldRefresh then loads it into the adapter through
 * loadDownloadList. A clean starts in isCleanMode, which either starts it at once or first shows
 * the confirm popup. Progress then comes back through onResultReceived and the final counts
 * through onData. An item picked for deletion in the media viewer is cleaned on return by
 * openPendingMediaFile.
 */
package com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner;

import android.app.Activity;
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
import com.telrodor.simplitecapp.GUI.SortableListFragment;
import com.telrodor.simplitecapp.GUI.TileFragmentManager;
import com.telrodor.simplitecapp.Tiles.StorageCleanController;
import com.telrodor.simplitecapp.Tiles.TileContainerFragment;
import telrodor.com.app.ItemData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DownloadListFragment extends SortableListFragment {

    /**
     * Source of items, sort order, load and clean state for the download list. It stays null until
     * setTileController is called, and most methods do nothing while it is null.
     */
    protected StorageCleanController    tileController = null;

    // Popup for cleaning
    private PopupManager popupDialog = null;

    // Control back button when trigger by media viewer
    private boolean suppressBack = false;

    // Sort spinner selection
    public AdapterView.OnItemSelectedListener sortListener = new AdapterView.OnItemSelectedListener() {
        // Runs when the sort spinner changes. Spinner position 0 to 6 maps to NAMEUP, NAMEDOWN,
        // FILESIZEUP, FILESIZEDOWN, DATEUP, DATEDOWN and MEDIA, through saveSortOrder.
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // A selection made while the list is cleaning, loading or refreshing is dropped, not
            // queued.
            if (!cleaning && !loading && !refreshing) {
                // The cleaning flag is borrowed as a guard for the length of the sort, so
                // isCleanMode refuses to start a clean in the middle of it.
                cleaning = true;
                // A list with zero or one rows is not sorted. When loadOnStart is set,
                // this one selection is skipped and the flag is cleared, so the next selection
                // sorts again.
                if (adapter != null && adapter.getCount() > 1 && !loadOnStart) {
                    // The order is saved to the controller before it is applied, because
                    // applySortToAdapter reads the order back from the controller, not from the
                    // spinner position.
                    BaseActivity.trackEvent(true, parentName, "Sort_DetailListItems_" + fragmentName, "Spinner");
                    saveSortOrder(position);
                    applySortToAdapter();
                    adapter.update(items);
                    adapter.notifyDataSetChanged();
                } else if (loadOnStart) {
                    loadOnStart = false;
                }
                cleaning = false;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    };

    // Open the tapped item in the media viewer
    public View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            BaseActivity.trackEvent(true, parentName, "Open_Details_From_" + fragmentName, "Button");
            // The row view carries its list index as its tag. A missing tag or an index outside
            // items is ignored.
            Integer position = (Integer) view.getTag();
            if (position != null && tileController != null && items != null && position.intValue() >= 0
                    && position.intValue() < items.size()) {
                WasteItem item = (WasteItem) items.get(position);
                // Hands the tapped item to the controller. openPendingMediaFile reads it back as
                // userData when the user returns from the media viewer.
                tileController.setUserData(item);
                // Stores the current scroll position, so loadDownloadList can restore it through
                // consumePendingCode on return.
                tileController.setPendingCode(getFirstVisiblePosition());
                if (actionMenu != null) {
                    // Stores the tapped index in the controller's cleaned count.
                    // openPendingMediaFile resets that count to 0 when it finds it above 0.
                    tileController.setCleanedCount(position.intValue());
                    if (host != null) {
                        host.setOverlay(OverheadActionView.Status.NOTHING);
                        firstTransition = false;
                    }
                    // Switches the page to the media viewer. This only happens when an action menu
                    // is attached.
                    actionMenu.onTypeChanged(pageKind, TileFragmentManager.FragmentType.MEDIAVIEWER);
                }
            }
        }
    };

    /**
     * Sets the page kind, the layout and the names used as event-tracking labels, which the base
     * class reads.
     */
    public DownloadListFragment () {
        pageKind = TileFragmentManager.FragmentType.DOWNLOADLIST;
        layoutResId = R.layout.fragment_detaillist;
        fragmentName = "DownloadList";
        parentName = "StorageCleaner";
    }

    //
    // Base class methods
    //

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The base class builds rootView; this method only adds the empty-list text and the delete
        // popup to it, and returns that same view.
        super.onCreateView(inflater, container, savedInstanceState);

        //
        // Set the empty text
        //

        setNoResultText(R.string.downloadlist_no_founds);

        //
        // Prepare confirm delete popup
        //

        Activity activity = getActivity();
        if (activity != null) {
            // The confirm popup is created only when the fragment is attached to an activity.
            // Otherwise popupDialog stays null and showDeletePopup does nothing.
            popupDialog = new PopupManager(activity, R.id.relLayout_popup_container,
                    R.layout.popup_deletedownloads_dialog, callbackForwarder,
                    new ArrayList<>(Arrays.asList(PopupManager.PopupPart.POPUP_HEADERLEFT,
                            PopupManager.PopupPart.POPUP_HEADERMIDDLE,
                            PopupManager.PopupPart.POPUP_HEADERRIGHT,
                            PopupManager.PopupPart.POPUP_CONTENTTOP, PopupManager.PopupPart.POPUP_CONTENTTOPMIDDLE,
                            PopupManager.PopupPart.POPUP_CONTENTBOTTOM1)));

            popupDialog.setPartText(PopupManager.PopupPart.POPUP_HEADERMIDDLE,
                    R.string.privacy_cleaner_popup_header);

            View dialogView = popupDialog.getView();
            if (dialogView != null) {
                ButtonView cleanBtn = (ButtonView) dialogView.findViewById(R.id.buttonview_popup_deldownloadsbutton);
                if (cleanBtn != null) {
                    cleanBtn.setClickListener(new ButtonClickListener() {
                        @Override
                        public void onClick() {
                            BaseActivity.trackEvent(true, parentName, "Start_Cleaning_Downloads",  fragmentName + "_PopUpButton");
                            showDeletePopup(false);

                            // Mark all items
                            for(ItemData pItemData : items) {
                                // Selection is kept in each item's visible flag, so setting it on
                                // every item marks the whole list for deletion.
                                pItemData.setVisible(true);
                            }

                            // Show progress in overhead
                            healthLevel = TileContainerFragment.TileState.NORMAL;
                            // Overhead item 2 shows clean progress, and item 1 is used by
                            // isRefreshable for loading.
                            showOverheadItem(2);
                            // Starts the clean with the second argument true. The path in
                            // isCleanMode for a partial selection passes false.
                            tileController.startClean(StorageCleanController.ListType.DOWNLOADLIST, true, "");
                        }
                    });
                }

                ButtonView cancelBtn = (ButtonView) dialogView.findViewById(R.id.buttonview_canceldownloads_btn);
                if (cancelBtn != null) {
                    cancelBtn.setClickListener(new ButtonClickListener() {
                        @Override
                        public void onClick() {
                            BaseActivity.trackEvent(true, parentName, "Cancel_Clean_Download",  fragmentName + "_PopUpButton");
                            // Clears the loading flag set by isCleanMode, so a later clean or sort
                            // is accepted again.
                            loading = false;
                            if(tileController != null) {
                                // Drops the controller-side selection made by selectItems in
                                // isCleanMode.
                                tileController.deselectItems(StorageCleanController.ListType.DOWNLOADLIST);
                            }
                            showDeletePopup(false);
                        }
                    });

                }
            }
        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (tileController != null) {
            // Leaving the page drops the controller-side selection, so a clean that was not
            // confirmed is not carried over.
            tileController.deselectItems(StorageCleanController.ListType.DOWNLOADLIST);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(popupDialog != null) {
            // Hides the popup, so it does not stay shown after the fragment is gone.
            popupDialog.setShown(false);
        }
    }

    /**
     * Does nothing until a controller is set and the page animation has finished. It then derives
     * one health level from storage use and pushes it to every storage-cleaner tile before the
     * base class runs.
     */
    @Override
    public void onPageKindSet(TileFragmentManager.FragmentType kind) {

        // Check page was visible already
        if (tileController == null || (animationFinished == false)) {
            return;
        }

        // Calculate health
        long five = 100-tileController.getStorageFree();
        // The value is 100 minus the controller's free-storage figure. For example, free 35 gives
        // 65, which is GOOD; free 25 gives 75, which is NORMAL; free 5 gives 95, which is BAD.
        if (five <= 70) {
            healthLevel = TileContainerFragment.TileState.GOOD;
        } else if (five <= 90) {
            healthLevel = TileContainerFragment.TileState.NORMAL;
        } else {
            healthLevel = TileContainerFragment.TileState.BAD;
        }

        //
        // Adjust the tile
        //

        if ((host != null) && (statusSource != null)) {
            // Update all tile levels as the overall health may have changed
            statusSource.setTileState(TileFragmentManager.FragmentType.CACHELIST, healthLevel);
            // Every list tile gets the same level, because the level comes from overall storage
            // and not from this list alone.
            statusSource.setTileState(TileFragmentManager.FragmentType.DOWNLOADLIST, healthLevel);
            statusSource.setTileState(TileFragmentManager.FragmentType.WASTELIST, healthLevel);
            statusSource.setTileState(TileFragmentManager.FragmentType.WHATSAPPLIST, healthLevel);
            statusSource.setTileState(TileFragmentManager.FragmentType.LARGEFILELIST, healthLevel);
            statusSource.setTileState(TileFragmentManager.FragmentType.SHRINKFILELIST, healthLevel);
            statusSource.setTileState(TileFragmentManager.FragmentType.UNINSTALLLIST, healthLevel);
            statusSource.setTileState(TileFragmentManager.FragmentType.STORAGECLEANERLIST, healthLevel);
            // Update state of app storage cleaner tile
            statusSource.updateTile(TileFragmentManager.FragmentType.STORAGECLEANERTILE, healthLevel);
        }

        //
        // Let super class do the rest
        //

        super.onPageKindSet(kind);
    }

    /**
     * Back is allowed only when a controller is set, the download list has loaded and it is not
     * being cleaned. In that case the footer buttons are refreshed before the page is left.
     */
    @Override
    public boolean isBackAllowed() {
        boolean rc = true;

        //
        // Don't allow to leave while loading or cleaning
        //

        if (tileController != null) {
            if (tileController.isLoaded(StorageCleanController.ListType.DOWNLOADLIST)) {
                if (tileController.isCleaningList(StorageCleanController.ListType.DOWNLOADLIST) == false) {
                    onDataChanged();
                } else {
                    rc = false; // Don't allow to leave
                }
            } else {
                rc = false; // Don't allow to leave
            }
        } else {
            rc = false;
        }

        return rc;
    }

    @Override
    public void onResultReceived(Object data) {
        // The data is a progress update from the controller. A null update leaves the overhead
        // progress bar unchanged.
        StorageCleanController.ProgressUpdate progress = (StorageCleanController.ProgressUpdate)data;
        if (progress != null) {
            if (overheadView != null) {
                overheadView.setProgress((double)progress.getPercent());
            }
        }
    }

    // Result of cleaning
    @Override
    public void onData(Object data) {
        String result = "";
        StorageCleanController.CleanResult cleanResult = (StorageCleanController.CleanResult)data;
        if (cleanResult != null) {
            // The total counts removed and failed items. For example, 3 removed and 1 failed fill
            // the result string with 3 and 4.
            int allcount = cleanResult.getRemovedCount() + cleanResult.getFailedCount();

            // We'll output the real count (removed items)
            result = String.format(getResources().getString(R.string.overhead_result7), Integer.toString(cleanResult.getRemovedCount()),
                    Integer.toString(allcount));
            // The text is also stored back on the result object. A null result still reaches
            // updateResults, with an empty text.
            cleanResult.setStatusText(result);
        }

        // Present result
        updateResults(result, "", 0, 0);

        // Done with cleaning (triggered by MediaViewer)
        suppressBack = false;
    }

    /**
     * While a clean started from the media viewer is running, suppressBack is true, and the
     * overhead is not redrawn until onData clears the flag.
     */
    @Override
    protected void updateOverheadView() {
        // Don't show overhead when done with cleaning initiated by the media viewer
        if (suppressBack == false) {
            super.updateOverheadView();
        }
    }

    @Override
    public void onMessage(String id, Object data) {
        super.onMessage(id, data);

        // Treats this message and this data value as the popup's close button, and undoes what
        // isCleanMode set up, the same way the cancel button does.
        if (id.equals("ClickPopUpItem") && data.equals("2130903114_2131624222")) {
            //
            // Invalidate list starter
            //
            loading = false;
            if (tileController != null) {
                tileController.deselectItems(StorageCleanController.ListType.DOWNLOADLIST);
            }

            showDeletePopup(false);
            // Track close button tap
            BaseActivity.trackEvent(true, parentName, "Close_Download_PopUp", "XPopUpButton");

        }
    }

    //
    // SortableListFragment methods
    //

    @Override
    public void setupRefreshButton() {

        // Get handle to our state indicator
        overheadView = (OverheadActionView) rootView.findViewById(R.id.overHeadAction_state);

        // Without the overhead view in the layout, only the base setup runs.
        if (overheadView != null) {
            overheadView.setTitle(rootView.getResources().getString(R.string.overhead_action_type2));

            // Set all descriptions once
            overheadView.setMessages(rootView.getResources().getString(R.string.overhead_state4),
                    rootView.getResources().getString(R.string.overhead_state5),
                    rootView.getResources().getString(R.string.overhead_state6));

            // Set click listener and status update receiver
            overheadView.setStatusListener(host);
            // Overhead taps go through callbackForwarder, and status changes go to the host.
            overheadView.setEventListener(callbackForwarder);

            // Starts the overhead in state 1 before the base class sets up the refresh button.
            overheadView.setState(1);
        }

        super.setupRefreshButton();
    }

    @Override
    public boolean isRefreshable() {
        boolean canRefresh = false;

        if (tileController != null) {
            // Any earlier selection is cleared before a new list is requested.
            clearSelection();

            // A false answer from the controller means the list cannot be requested now. Then the
            // method returns false, and no tile, overhead or selection state is touched.
            if (tileController.requestList(StorageCleanController.ListType.DOWNLOADLIST)) {
                // Update tile and strip item
                if(statusSource != null) {
                    statusSource.setTileState(TileFragmentManager.FragmentType.CACHELIST, healthLevel);
                    statusSource.setTileState(TileFragmentManager.FragmentType.DOWNLOADLIST, healthLevel);
                    statusSource.setTileState(TileFragmentManager.FragmentType.WASTELIST, healthLevel);
                    statusSource.setTileState(TileFragmentManager.FragmentType.WHATSAPPLIST, healthLevel);
                    statusSource.setTileState(TileFragmentManager.FragmentType.LARGEFILELIST, healthLevel);
                    statusSource.setTileState(TileFragmentManager.FragmentType.SHRINKFILELIST, healthLevel);
                    statusSource.setTileState(TileFragmentManager.FragmentType.UNINSTALLLIST, healthLevel);
                    statusSource.setTileState(TileFragmentManager.FragmentType.STORAGECLEANERLIST, healthLevel);
                    // Update state of app storage cleaner tile
                    statusSource.updateTile(TileFragmentManager.FragmentType.STORAGECLEANERTILE, healthLevel);
                }

                // Shows the loading item in the overhead while the controller builds the list.
                showOverheadItem(1);

                // Set selected count to 0
                selectedCount = 0;

                //
                // Show visible items as selected
                //

                updateVisibility(true);
                // The count is reset to 0 and every item is then shown as selected. onDataChanged
                // recomputes the footer from selectedCount later.
                canRefresh = true;
            }
        }

        //
        // Do not refresh - not ready
        //

        return canRefresh;
    }

    /**
     * Returns false without changes while a load, refresh or clean is running. Otherwise it sets
     * loading and either starts cleaning the selection, shows the confirm popup, or resets loading
     * and returns false.
     */
    @Override
    public boolean isCleanMode() {

        boolean canClean = true;

        // Don't try to clean when already cleaning or loading the list
        if (loading || refreshing || cleaning) {
            return false;
        }

        //
        // Initiate cleaning the selected items
        // This includes to show a delete progress in the overhead item
        //

        loading = true;
        // Hides any popup left from a previous attempt before choosing which path to take.
        showDeletePopup(false);

        if ((tileController != null) && (items != null) && (items.size() > 0) && (selectedCount > 0)) {
            //
            // Check if we can clean
            //

            if (tileController.selectItems(StorageCleanController.ListType.DOWNLOADLIST)) {
                // When every item is selected the user must confirm in the popup, and that button
                // starts the clean. A partial selection is cleaned at once.
                if (selectedCount == items.size()) {
                    showDeletePopup(true);
                } else {
                    //
                    // Show progress in overhead
                    //

                    healthLevel = TileContainerFragment.TileState.NORMAL;
                    showOverheadItem(2);
                    // Cleaning ends in onData, through the controller's result callback.
                    tileController.startClean(StorageCleanController.ListType.DOWNLOADLIST, false, "");
                }
            } else {
                canClean = false;
                // Resetting loading on each failed path keeps later sorts and cleans from being
                // blocked forever.
                loading = false; // Clean disabled - allow back to refresh again
            }
        } else {
            canClean = false; // Clean disabled
            loading = false;
        }

        return canClean;
    }

    @Override
    public void onListItemClick(View view, int position) {
        if (adapter != null) {
            // The clicked position is one higher than the adapter index, so row 1 is item 0. A
            // null item leaves the selection unchanged.
            ItemData itemData = (ItemData) adapter.getItem(position - 1);
            if (itemData != null) {
                // Change visibility (we'll treat it as selection)
                ((ResultListAdapter)adapter).setItemChecked(position -1, view, (itemData.getVisible() == false) ? true : false);

                // Update selection count / footer
                updateSelectedCount(false, false);
            }
        }
    }

    //
    // All methods below are custom methods
    //

    /**
     * Set the tile controller for this tile.
     */
    public void setTileController(StorageCleanController controller) {
        tileController = controller;
    }

    //
    // Internal methods
    //

    @Override
    protected boolean shouldRefresh() {
        // The method returns true only when the list has loaded and is not being cleaned, and in
        // that case it also fills the adapter. In every case the footer buttons are refreshed at
        // the end.
        boolean should = true;
        if (tileController.isLoaded(StorageCleanController.ListType.DOWNLOADLIST)) {
            if (tileController.isCleaningList(StorageCleanController.ListType.DOWNLOADLIST) == false) {
                // Load results
                loadDownloadList();
            } else {
                // Do not refresh when list is cleaning!
                should = false;
            }
        } else {
            // Do not refresh when list is loading!
            should = false;
        }

        // Special update for visibility states
        onDataChanged();

        return should;
    }

    /**
     * Update the action button texts from the current selection count
     */
    @Override
    protected void onDataChanged() {
        // Chooses the footer text from selectedCount against adapter.getCount(). For example, with
        // 10 rows, a count of 10 shows the all-selected text with 10, 1 shows the single-item
        // text, and 4 shows the count text with 4.
        ButtonView actionButton = (ButtonView)rootView.findViewById(R.id.buttonview_action_button);
        if (actionButton != null && adapter != null) {
             // An empty list shows the no-result text, and the base class footer is used. A count
             // of 0 with rows present also uses that footer, without the no-result text.
             if (adapter.getCount() == 0) {
                 // No result
                 setNoResultVisible(true);
                 setupFooterButtons();
             } else if (selectedCount == 0) {
                 setupFooterButtons();
             } else if (selectedCount == adapter.getCount()) {
                 // The all-selected case is checked before the single-item case, so a list of one
                 // selected row shows the all-selected text.
                 actionButton.setText(rootView.getResources().getString(R.string.downloadlist_cleanall));
                 actionButton.setDetailText(String.format(rootView.getResources().getString(R.string.downloadlist_cleanall3), Integer.toString(selectedCount)));
             } else if (selectedCount == 1) {
                 actionButton.setText(rootView.getResources().getString(R.string.downloadlist_cleanall));
                 actionButton.setDetailText(rootView.getResources().getString(R.string.downloadlist_cleanall1));
             } else {
                 actionButton.setText(rootView.getResources().getString(R.string.downloadlist_cleanall));
                 actionButton.setDetailText(String.format(rootView.getResources().getString(R.string.downloadlist_cleanall2), Integer.toString(selectedCount)));
             }
        } else {
            setupFooterButtons();
        }
    }

    /**
     * Takes the list from the controller and builds the adapter and sort header on the first load.
     * On every load it sorts, refills the adapter and restores the scroll position. An empty or
     * null list leaves the adapter as it was.
     */
    private void loadDownloadList() {

        if (tileController != null) {
            //
            // Load list items
            //

            items = tileController.getItems(StorageCleanController.ListType.DOWNLOADLIST);
            if (items != null) {
                //
                // Update result list
                //

                Activity activity = getActivity();
                if ((activity != null) && (items.size() > 0)) {
                    // The adapter and header are built only once. Later loads reuse them and only
                    // refill the rows.
                    if (adapter == null) {
                        // Set selected count to all on first start
                        selectedCount = items.size();
                        // Show no items as selected on first start
                        for(ItemData pItemData : items) {
                            if(pItemData.getVisible() != false) {
                                pItemData.setVisible(false);
                            }
                        }

                        // Put items on list
                        List<ItemData> displayList = new ArrayList<>(items);
                        // The adapter gets a copy of the list, and the real rows are set from
                        // items by update() below.
                        adapter = new AndroidStorageCleanerAdapter(activity, (ArrayList)displayList, itemClickListener);

                        // Sort options
                        List<String> sortList = new ArrayList<String>();
                        sortList.add(getResources().getString(R.string.android_cleaner_popup_sortvalue19));
                        sortList.add(getResources().getString(R.string.android_cleaner_popup_sortvalue20));
                        sortList.add(getResources().getString(R.string.android_cleaner_popup_sortvalue21));
                        sortList.add(getResources().getString(R.string.android_cleaner_popup_sortvalue22));
                        sortList.add(getResources().getString(R.string.android_cleaner_popup_sortvalue23));
                        sortList.add(getResources().getString(R.string.android_cleaner_popup_sortvalue24));
                        sortList.add(getResources().getString(R.string.android_cleaner_popup_sortvalue35));
                        // The seven labels must stay in the same order as the indexes in
                        // sortOrderToIndex and saveSortOrder. The saved order picks the first
                        // spinner entry.
                        addSortHeader(R.layout.listview_sortheader, sortList, sortOrderToIndex(tileController.getSortOrder(StorageCleanController.ListType.DOWNLOADLIST)), sortListener);

                        setListAdapter(adapter);
                    }

                    // Sorting runs before reset and update, so the rows are filled in the saved
                    // order.
                    applySortToAdapter();
                    adapter.reset();
                    adapter.update(items);
                    adapter.notifyDataSetChanged();
                    setHeaderVisible(true);

                    // Consumes the scroll position stored when the media viewer was opened.
                    scrollToPosition(tileController.consumePendingCode());
                }

                // Show pending media viewer file if we returned from there
                openPendingMediaFile();
            }
        }
    }

    /**
     * The reverse of saveSortOrder. NAMEUP and any order not listed give index 0.
     */
    private int sortOrderToIndex(SortOrder sortOrder) {
        int index = 0;

        // Convert sort order to index
        switch(sortOrder) {
            case NAMEDOWN:
                index = 1;
                break;
            case DATEUP:
                index = 4;
                break;
            case DATEDOWN:
                index = 5;
                break;
            case FILESIZEUP:
                index = 2;
                break;
            case FILESIZEDOWN:
                index = 3;
                break;
            case MEDIA:
                index = 6;
                break;
        }
        return index;
    }

    /**
     * An index outside 0 to 6, or a null controller, leaves the saved order unchanged.
     */
    private void saveSortOrder(int index) {
        if (tileController != null) {
            // Convert index to sort order
            switch(index) {
                case 0:
                    tileController.setSortOrder(StorageCleanController.ListType.DOWNLOADLIST, SortOrder.NAMEUP);
                    break;
                case 1:
                    tileController.setSortOrder(StorageCleanController.ListType.DOWNLOADLIST, SortOrder.NAMEDOWN);
                    break;
                case 2:
                    tileController.setSortOrder(StorageCleanController.ListType.DOWNLOADLIST, SortOrder.FILESIZEUP);
                    break;
                case 3:
                    tileController.setSortOrder(StorageCleanController.ListType.DOWNLOADLIST, SortOrder.FILESIZEDOWN);
                    break;
                case 4:
                    tileController.setSortOrder(StorageCleanController.ListType.DOWNLOADLIST, SortOrder.DATEUP);
                    break;
                case 5:
                    tileController.setSortOrder(StorageCleanController.ListType.DOWNLOADLIST, SortOrder.DATEDOWN);
                    break;
                case 6:
                    tileController.setSortOrder(StorageCleanController.ListType.DOWNLOADLIST, SortOrder.MEDIA);
                    break;
            }
        }
    }
    /**
     * Sorts items in place through the adapter, then pushes them back into the adapter. It does
     * nothing without a controller or an adapter.
     */
    private void applySortToAdapter() {
        if (tileController != null) {
            // Convert sort order to an android array sort
            if (adapter != null) {
                AndroidStorageCleanerAdapter androidStorageCleanerAdapter = (AndroidStorageCleanerAdapter)adapter;
                // The cases here do not follow the method names one to one: NAMEUP and NAMEDOWN
                // call sortItems (by name), DATEUP and DATEDOWN call sortByName (by date), and
                // MEDIA sorts by location. Changing any case changes what the user sees for that
                // spinner entry.
                switch(tileController.getSortOrder(StorageCleanController.ListType.DOWNLOADLIST)) {
                    case NAMEUP:
                        androidStorageCleanerAdapter.sortItems(true, items);
                        break;

                    case NAMEDOWN:
                        androidStorageCleanerAdapter.sortItems(false, items);
                        break;

                    case FILESIZEUP:
                        androidStorageCleanerAdapter.sortBySize(true, items);
                        break;

                    case FILESIZEDOWN:
                        androidStorageCleanerAdapter.sortBySize(false, items);
                        break;

                    case DATEUP:
                        androidStorageCleanerAdapter.sortByName(true, items);
                        break;

                    case DATEDOWN:
                        androidStorageCleanerAdapter.sortByName(false, items);
                        break;

                    case MEDIA:
                        androidStorageCleanerAdapter.sortByLocation(true, items);
                        break;
                }
                ((AndroidStorageCleanerAdapter) adapter).update(items);
            }
        }
    }

    /**
     * Sets the body text every time before showing or hiding the popup.
     */
    private void showDeletePopup(boolean show) {
        if (popupDialog != null) {
            popupDialog.setPartText(PopupManager.PopupPart.POPUP_CONTENTTOPMIDDLE, R.string.delete_downloadspopup_content);
            popupDialog.setShown(show);
        }
    }

    /**
     * Select and clean the pending item from MediaView
     */
    private void openPendingMediaFile() {

        // Runs after each load. When the controller is busy, the item stored by the click listener
        // is selected alone and handed to isCleanMode.
        if (tileController != null) {
            // Reset the clean result
            if (tileController.getCleanedCount() > 0) {
                tileController.setCleanedCount(0);
            }

            // The controller's busy flag marks that the media viewer handed back an item to clean.
            // It is cleared below once the clean has been requested.
            if (tileController.isBusy()) {
                WasteItem pendingItem = null;

                // Prevent back button to show last overhead
                suppressBack = true;

                pendingItem = (WasteItem)tileController.getUserData();
                if (pendingItem != null) {
                    // Mark only pending file as selected
                    selectedCount = 1;
                    // Only the pending item is marked, so isCleanMode sees selectedCount 1. If the
                    // list holds just that one item, 1 equals items.size(), so the confirm popup
                    // is shown instead of cleaning at once.
                    for(ItemData item : items) {
                        item.setVisible(false);
                    }
                    pendingItem.setVisible(true);

                    //
                    // Clean the pending file from MediaView
                    //

                    isCleanMode();
                    // If the pending item is null, the busy flag is not cleared here and
                    // suppressBack stays true.
                    tileController.setBusy(false);

                    // Track clean mediaviewer file
                    BaseActivity.trackEvent(true, parentName, "Clean_MediaViewerFile_" + fragmentName, null);

                }
            }
        }
    }
}
