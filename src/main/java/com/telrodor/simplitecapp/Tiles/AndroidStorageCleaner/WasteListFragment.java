/*
 * Shows the waste-file list held by a StorageCleanController and lets the user mark, sort and
 * clean its items. Once setStatusSource supplies the controller, shouldRefresh calls populateList
 * when the list is loaded and no clean is running. populateList builds the adapter and sort header
 * once, re-sorts on every pass, shows the total waste size and restores the saved scroll position.
 * isCleanMode starts a clean; onResultReceived then shows its progress and onData shows the freed
 * size. The item click listener stores the item and scroll position in the controller and switches
 * to the media viewer; on return, showSelectedMediaViewer reads that item back and cleans it
 * alone.
 */
package com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.GUI.BaseActivity;
import com.telrodor.simplitecapp.GUI.ButtonView;
import com.telrodor.simplitecapp.GUI.OverheadActionView;
import com.telrodor.simplitecapp.GUI.ResultListAdapter;
import com.telrodor.simplitecapp.GUI.TelrodorApp;
import com.telrodor.simplitecapp.GUI.SortableListFragment;
import com.telrodor.simplitecapp.GUI.TileFragmentManager;
import com.telrodor.simplitecapp.Tiles.StorageCleanController;
import com.telrodor.simplitecapp.Tiles.TileContainerFragment;

import telrodor.com.app.ItemData;
import telrodor.com.app.SizeFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Selection is kept on each ItemData's visible flag: true means marked for cleaning, and
 * selectedCount holds how many are marked.
 */
public class WasteListFragment extends SortableListFragment {
    /**
     * Stays null until setStatusSource is called; most methods return early while it is null.
     */
    protected StorageCleanController storageCleaner;
    /**
     * Set by the item click listener and also handed to the controller as user data, so the
     * clicked item outlives a switch to the media viewer.
     */
    private WasteItem selectedItem;
    private ServiceConnection serviceConnection;
    /**
     * True from the moment showSelectedMediaViewer starts a single-item clean until onData reports
     * its result.
     */
    private boolean mediaViewerOpen;

    /**
     * Unit labels for SizeFormatter, read in the constructor from the application context because
     * the fragment is not yet attached there and cannot use its own resources.
     */
    private String sizeUnitFirst;
    private String sizeUnitSecond;
    private String sizeUnitThird;


    public WasteListFragment() {
        storageCleaner = null;
        selectedItem = null;
        serviceConnection = null;
        mediaViewerOpen = false;
        sizeUnitFirst = TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_unit1);
        sizeUnitSecond = TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_unit2);
        sizeUnitThird = TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_unit3);

        // The base class uses these values; fragmentName and parentName also appear in the event
        // names sent through BaseActivity.trackEvent.
        this.pageKind = TileFragmentManager.FragmentType.WASTELIST;
        this.layoutResId = R.layout.fragment_detaillist;

        this.fragmentName = "WasteList";
        this.parentName = "StorageCleaner";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setNoResultText(R.string.wastelist_no_founds);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears the controller's selection for this list whenever the fragment leaves the
        // foreground.
        if (storageCleaner != null) {
            storageCleaner.deselectItems(StorageCleanController.ListType.WASTELIST);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /** receives the results from a startActivityForResult */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void updateOverheadView() {
        // The overhead view is not refreshed while a clean started from the media viewer runs;
        // onData clears the flag.
        if (!mediaViewerOpen) {
            super.updateOverheadView();
        }
    }

    @Override
    public void onData(Object data) {
        // Stays empty when data is null, and updateResults is still called with it.
        String result = "";

        // data must be a CleanResult or null; any other type throws ClassCastException.
        StorageCleanController.CleanResult cleanResult = (StorageCleanController.CleanResult) data;
        if (cleanResult != null) {

            // show the new statistics to the user
            long freedData = cleanResult.getFreedBytes();
            SizeFormatter formatter = new SizeFormatter(sizeUnitFirst, sizeUnitSecond, sizeUnitThird);
            // The freed byte count is formatted with base 1024 and inserted into the result
            // template; the same text is also stored on the result object.
            result = String.format(getResources().getString(R.string.overhead_result18),
                    formatter.formatWithBase(freedData, 1, 1024));

            cleanResult.setStatusText(result);
        }

        updateResults(result, "", 0, 0);

        // Done with cleaning (triggered by MediaViewer)
        mediaViewerOpen = false;
    }

    @Override
    public void onResultReceived(Object data) {
        // A progress update that arrives before setupRefreshButton has found the overhead view is
        // dropped.
        StorageCleanController.ProgressUpdate progressUpdate = (StorageCleanController.ProgressUpdate) data;
        if (progressUpdate != null  &&  overheadView != null) {
            overheadView.setProgress((double) progressUpdate.getPercent());
        }
    }

    @Override
    public void onMessage(String type, Object someVal) {
        super.onMessage(type, someVal);
    }

    @Override
    public void onPageKindSet(TileFragmentManager.FragmentType fragmentType) {
        if (storageCleaner == null) return;

        // only compute results after animation finished
        if (!this.animationFinished) return;

        // Example: if getStorageFree returns 25, the value is 75, which falls in the 71 to 90 band
        // and gives NORMAL. Values up to 70 give GOOD and values above 90 give BAD.
        long emptySpace = 100 - storageCleaner.getStorageFree();
        if (emptySpace <= 70) this.healthLevel = TileContainerFragment.TileState.GOOD;
        else if (emptySpace <= 90) this.healthLevel = TileContainerFragment.TileState.NORMAL;
        else this.healthLevel = TileContainerFragment.TileState.BAD;

        // Every storage-cleaner list type and the tile itself get the same state, so they all show
        // one level.
        if (host != null  &&  statusSource != null) {
            statusSource.setTileState(TileFragmentManager.FragmentType.CACHELIST, this.healthLevel);
            statusSource.setTileState(TileFragmentManager.FragmentType.DOWNLOADLIST, this.healthLevel);
            statusSource.setTileState(TileFragmentManager.FragmentType.WASTELIST, this.healthLevel);
            statusSource.setTileState(TileFragmentManager.FragmentType.WHATSAPPLIST, this.healthLevel);
            statusSource.setTileState(TileFragmentManager.FragmentType.LARGEFILELIST, this.healthLevel);
            statusSource.setTileState(TileFragmentManager.FragmentType.SHRINKFILELIST, this.healthLevel);
            statusSource.setTileState(TileFragmentManager.FragmentType.UNINSTALLLIST, this.healthLevel);
            statusSource.setTileState(TileFragmentManager.FragmentType.STORAGECLEANERLIST, this.healthLevel);
            statusSource.updateTile(TileFragmentManager.FragmentType.STORAGECLEANERTILE, healthLevel);
        }

        // The base implementation runs only after the level is computed, and not at all while the
        // controller is missing or the animation is unfinished.
        super.onPageKindSet(fragmentType);
    }

    @Override
    public boolean isBackAllowed() {
        // Back is allowed only when the list is loaded and no clean of it is running; the footer
        // is refreshed before leaving.
        if (storageCleaner != null  &&  storageCleaner.isLoaded(StorageCleanController.ListType.WASTELIST)  &&
                                        !storageCleaner.isCleaningList(StorageCleanController.ListType.WASTELIST)) {
            setupFooterButtons();
            return true;
        }

        return false;
    }

    @Override
    public boolean isRefreshable() {
        if (storageCleaner == null) return false;
        // The selection is cleared before the request, even when the controller declines it.
        clearSelection();

        // Only when the controller accepts the request are the current tile states pushed,
        // overhead item 1 shown and the selection count reset.
        if (storageCleaner.requestList(StorageCleanController.ListType.WASTELIST)) {
            if (statusSource != null) {
                statusSource.setTileState(TileFragmentManager.FragmentType.CACHELIST, this.healthLevel);
                statusSource.setTileState(TileFragmentManager.FragmentType.DOWNLOADLIST, this.healthLevel);
                statusSource.setTileState(TileFragmentManager.FragmentType.WASTELIST, this.healthLevel);
                statusSource.setTileState(TileFragmentManager.FragmentType.WHATSAPPLIST, this.healthLevel);
                statusSource.setTileState(TileFragmentManager.FragmentType.LARGEFILELIST, this.healthLevel);
                statusSource.setTileState(TileFragmentManager.FragmentType.SHRINKFILELIST, this.healthLevel);
                statusSource.setTileState(TileFragmentManager.FragmentType.UNINSTALLLIST, this.healthLevel);
                statusSource.setTileState(TileFragmentManager.FragmentType.STORAGECLEANERLIST, this.healthLevel);
                statusSource.updateTile(TileFragmentManager.FragmentType.STORAGECLEANERTILE, this.healthLevel);
            }

            showOverheadItem(1);
            selectedCount = 0;
            updateVisibility(true);
            return true;
        }

        return false;
    }

    @Override
    public boolean isCleanMode() {
        // Acts as a re-entry guard: while any of the three flags is set, no new clean starts.
        if (loading  ||  refreshing || cleaning) return false;
        loading = true;

        // Each rejected path clears loading again so that a later call is not blocked.
        if (storageCleaner == null  ||  items == null  ||  items.size() <= 0  ||  selectedCount <= 0) {
            loading = false;
            return false;
        }
        if (!storageCleaner.selectItems(StorageCleanController.ListType.WASTELIST)) {
            loading = false;
            return false;
        }

        this.healthLevel = TileContainerFragment.TileState.NORMAL;
        showOverheadItem(2);

        // If every item is marked, all are set visible and the controller is told to clean the
        // whole list (true). Otherwise it cleans only the marked items (false).
        if (selectedCount == items.size()) {
            for (ItemData item : items) item.setVisible(true);
            storageCleaner.startClean(StorageCleanController.ListType.WASTELIST, true, "");
        }
        else storageCleaner.startClean(StorageCleanController.ListType.WASTELIST, false, "");

        return true;
    }

    @Override
    public void setupRefreshButton() {
        // The overhead view gets the refresh title and state texts, reports status to host and
        // events to callbackForwarder, and starts in state 1 before the base setup runs.
        overheadView = (OverheadActionView) rootView.findViewById(R.id.overHeadAction_state);
        if (overheadView != null) {
            overheadView.setTitle(rootView.getResources().getString(R.string.overhead_action_type2));
            overheadView.setMessages(rootView.getResources().getString(R.string.overhead_state4),
                                     rootView.getResources().getString(R.string.overhead_state5),
                                     rootView.getResources().getString(R.string.overhead_state6));

            overheadView.setStatusListener(host);
            overheadView.setEventListener(callbackForwarder);
            overheadView.setState(1);
        }

        super.setupRefreshButton();
    }

    @Override
    public void onListItemClick(View view, int position) {
        if (adapter == null) return;

        // List positions are one ahead of adapter indexes, so position 1 maps to item 0.
        ItemData item = (ItemData) adapter.getItem(position - 1);
        if (item == null) return;

        ((ResultListAdapter) adapter).setItemChecked(position - 1, view, !item.getVisible());
        updateSelectedCount(false, false);
    }

    @Override
    protected boolean shouldRefresh() {
        // The footer is rebuilt either way, but the list is filled only when loaded and not being
        // cleaned.
        if (storageCleaner.isLoaded(StorageCleanController.ListType.WASTELIST)  &&  !storageCleaner.isCleaningList(StorageCleanController.ListType.WASTELIST)) {
            populateList();
            setupFooterButtons();
            return true;
        }
        setupFooterButtons();
        return false;
    }

    /**
     * Must be called before the list can load, refresh or clean.
     */
    public void setStatusSource(StorageCleanController source) {
        storageCleaner = source;
    }

    private void populateList() {
        if (storageCleaner == null) return;
        // Each call replaces items with the controller's current list.
        items = storageCleaner.getItems(StorageCleanController.ListType.WASTELIST);

        if (items == null) return;
        Activity activity = getActivity();
        if (activity != null  &&  items.size() > 0) {
            // The adapter and sort header are built only on the first call that has an activity
            // and a non-empty list. Every item starts unmarked, and the adapter gets a copy of the
            // list.
            if (adapter == null) {
                selectedCount = items.size();

                // deselect all items
                for (ItemData item : items) if (item.getVisible()) item.setVisible(false);
                ArrayList<ItemData> itemList = new ArrayList<ItemData>(items);
                adapter = new AndroidStorageCleanerAdapter(activity, itemList, itemClickListener);
                applySortToAdapter();

                // The order of these labels defines the spinner indexes used by sortOrderToIndex
                // and applySortOption: 0 name ascending through 6 media type.
                List<String> stringArray = new ArrayList<String>();
                stringArray.add(getResources().getString(R.string.android_cleaner_popup_sortvalue1));  // name asc
                stringArray.add(getResources().getString(R.string.android_cleaner_popup_sortvalue2));  // name desc
                stringArray.add(getResources().getString(R.string.android_cleaner_popup_sortvalue21)); // size asc
                stringArray.add(getResources().getString(R.string.android_cleaner_popup_sortvalue22));
                stringArray.add(getResources().getString(R.string.android_cleaner_popup_sortvalue23)); // date asc
                stringArray.add(getResources().getString(R.string.android_cleaner_popup_sortvalue24));
                stringArray.add(getResources().getString(R.string.android_cleaner_popup_sortvalue35)); // media type asc
                addSortHeader(R.layout.listview_sortheader, stringArray, sortOrderToIndex(storageCleaner.getSortOrder(StorageCleanController.ListType.WASTELIST)), sortListener);

                setListAdapter(adapter);
            }

            // always apply sort to the adapter
            applySortToAdapter();

            // The adapter is reset and then refilled, so it holds only the current items.
            adapter.reset();
            adapter.update(items);
            adapter.notifyDataSetChanged();

            if (overheadView != null) {
                long wastedData = storageCleaner.getWasteSize();
                // The size message is replaced only when there is some waste; the same text is
                // used for all three states.
                if (wastedData > 0) {
                    SizeFormatter formatter = new SizeFormatter(sizeUnitFirst, sizeUnitSecond, sizeUnitThird);
                    String newMessage = String.format(rootView.getResources().getString(R.string.overhead_state18),
                                                           formatter.formatWithBase(wastedData, 1, 1024));
                    overheadView.setMessages(newMessage, newMessage, newMessage);
                }
            }

            setHeaderVisible(true);

            // consumePendingCode returns the first visible position saved by the click listener
            // before it opened the media viewer.
            int pendingIndex = storageCleaner.consumePendingCode();
            scrollToPosition(pendingIndex);
        }

        // Runs even when the list is empty or no activity is attached, so a pending media-viewer
        // clean is still handled.
        showSelectedMediaViewer();
    }

    /**
     * Maps a sort order to its spinner index. NAMEUP and any unlisted value give 0; for example,
     * FILESIZEDOWN gives 3, the fourth label.
     */
    private int sortOrderToIndex(SortOrder order) {
        int idx = 0;

        switch (order) {
            case NAMEDOWN:  idx = 1; break;
            case FILESIZEUP:  idx = 2; break;
            case FILESIZEDOWN:  idx = 3; break;
            case DATEUP:  idx = 4; break;
            case DATEDOWN:  idx = 5; break;
            case MEDIA:  idx = 6; break;
        }

        return idx;
    }

    /**
     * The reverse of sortOrderToIndex, storing the order in the controller. An index outside 0 to
     * 6 leaves the stored order unchanged.
     */
    private void applySortOption(int index) {
        if (storageCleaner == null) return;
        switch (index) {
            case 0:
                storageCleaner.setSortOrder(StorageCleanController.ListType.WASTELIST, SortOrder.NAMEUP);
                break;
            case 1:
                storageCleaner.setSortOrder(StorageCleanController.ListType.WASTELIST, SortOrder.NAMEDOWN);
                break;
            case 2:
                storageCleaner.setSortOrder(StorageCleanController.ListType.WASTELIST, SortOrder.FILESIZEUP);
                break;
            case 3:
                storageCleaner.setSortOrder(StorageCleanController.ListType.WASTELIST, SortOrder.FILESIZEDOWN);
                break;
            case 4:
                storageCleaner.setSortOrder(StorageCleanController.ListType.WASTELIST, SortOrder.DATEUP);
                break;
            case 5:
                storageCleaner.setSortOrder(StorageCleanController.ListType.WASTELIST, SortOrder.DATEDOWN);
                break;
            case 6:
                storageCleaner.setSortOrder(StorageCleanController.ListType.WASTELIST, SortOrder.MEDIA);
                break;
        }
    }

    /**
     * Sorts by the order stored in the controller, not by the spinner, so both must be kept in
     * step through applySortOption.
     */
    private void applySortToAdapter() {
        if (storageCleaner == null  ||  adapter == null) return;

        AndroidStorageCleanerAdapter cleanerAdapter = (AndroidStorageCleanerAdapter) adapter;

        switch (storageCleaner.getSortOrder(StorageCleanController.ListType.WASTELIST)) {
            case NAMEUP:
                cleanerAdapter.sortItems(true, items);
                break;

            case NAMEDOWN:
                cleanerAdapter.sortItems(false, items);
                break;

            case FILESIZEUP:
                cleanerAdapter.sortBySize(true, items);
                break;

            case FILESIZEDOWN:
                cleanerAdapter.sortBySize(false, items);
                break;

            case DATEUP:
                cleanerAdapter.sortByName(true, items);
                break;

            case DATEDOWN:
                cleanerAdapter.sortByName(false, items);
                break;

            case MEDIA:
                cleanerAdapter.sortByCategory(true, items);
                break;
        }
        // The items list, after the sort call above, is passed on to the adapter.
        cleanerAdapter.setItems((List) items);
    }

    @Override
    protected void setupFooterButtons() {
        ButtonView deleteButton = (ButtonView) rootView.findViewById(R.id.buttonview_action_button);

        if (deleteButton != null  &&  adapter != null) {
            // Example: with 5 rows, 5 marked uses cleanall3 with "5", 1 marked uses cleanall1 and
            // 3 marked uses cleanall2 with "3". No marks, no rows, or no button or adapter falls
            // back to setupActionButton.
            if (adapter.getCount() == 0) {
                // show header but inform user that there was nothing to delete
                setNoResultVisible(true);
                setupActionButton();
            } else if (selectedCount == 0) {
                setupActionButton();
            } else if (selectedCount == adapter.getCount()) {
                deleteButton.setText(rootView.getResources().getString(R.string.wastelist_cleanall));
                deleteButton.setDetailText(String.format(rootView.getResources().getString(R.string.wastelist_cleanall3), Integer.toString(selectedCount)));
            } else if (selectedCount == 1) {
                deleteButton.setText(rootView.getResources().getString(R.string.wastelist_cleanall));
                deleteButton.setDetailText(rootView.getResources().getString(R.string.wastelist_cleanall1));
            } else {
                deleteButton.setText(rootView.getResources().getString(R.string.wastelist_cleanall));
                deleteButton.setDetailText(String.format(rootView.getResources().getString(R.string.wastelist_cleanall2), Integer.toString(selectedCount)));
            }
        } else {
            setupActionButton();
        }
    }

    /**
     * The cleaning flag doubles as a busy guard while sorting. While loadOnStart is set, a
     * callback only clears that flag, so the selection made when the header is set up does not
     * re-sort or get tracked.
     */
    public AdapterView.OnItemSelectedListener sortListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (cleaning  ||  loading  ||  refreshing) return;
            cleaning = true;

            // With one row or none, sorting is skipped.
            if ((adapter != null  &&  adapter.getCount() > 1  &&  !loadOnStart)) {
                BaseActivity.trackEvent(true, parentName, "Sort_DetailListItems_" + fragmentName, "Spinner");
                applySortOption(position);
                applySortToAdapter();

                adapter.update(items);
                adapter.notifyDataSetChanged();
            } else {
                if (loadOnStart) loadOnStart = false;
            }

            cleaning = false;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    };

    /**
     * Handles a return from the media viewer: if the controller is busy, the item it holds as user
     * data becomes the only marked item and a clean for it starts.
     */
    private void showSelectedMediaViewer() {
        if (storageCleaner == null) return;

        // The click listener stored the item's index in this counter; it is reset to 0 here.
        if (storageCleaner.getCleanedCount() > 0) storageCleaner.setCleanedCount(0);

        if (storageCleaner.isBusy()) {
            // Until onData, updateOverheadView leaves the overhead view alone.
            mediaViewerOpen = true;

            WasteItem wasteItem = (WasteItem) storageCleaner.getUserData();
            if (wasteItem != null) {
                selectedCount = 1;
                // Unmarks every item before marking the one from the controller, so selectedCount
                // of 1 matches the marks.
                for (ItemData item : items) item.setVisible(false);
                wasteItem.setVisible(true);

                // The return value is ignored. With one item marked out of several, the controller
                // cleans only the marked item.
                isCleanMode();
                storageCleaner.setBusy(false);
                BaseActivity.trackEvent(true, parentName, "Clean_MediaViewerFile_" + fragmentName, null);
            }
        }
    }

    /**
     * Opens the media viewer for the clicked row; the view's tag holds the item's index in items.
     */
    public View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BaseActivity.trackEvent(true, parentName, "Open_Details_From_" + fragmentName, "Button");

            Integer tag = (Integer) v.getTag();
            // A missing or out-of-range index, a missing controller or a missing list makes the
            // click do nothing.
            if (tag == null  ||  storageCleaner == null  ||  items == null  ||  (tag < 0  ||  tag >= items.size())) return;

            // Only WasteItem entries are expected in this list; any other type throws
            // ClassCastException.
            selectedItem = (WasteItem) items.get(tag);
            storageCleaner.setUserData(selectedItem);

            int scrollPosition = WasteListFragment.this.getFirstVisiblePosition();
            // Saved so populateList can scroll back to this spot through consumePendingCode.
            storageCleaner.setPendingCode(scrollPosition);

            if (actionMenu != null) {
                // The clicked index goes into the controller's cleaned count;
                // showSelectedMediaViewer resets it to 0.
                storageCleaner.setCleanedCount(tag);
                if (host != null) {
                    // switch off the overhead action
                    host.setOverlay(OverheadActionView.Status.NOTHING);
                    firstTransition = false;
                }

                actionMenu.onTypeChanged(pageKind, TileFragmentManager.FragmentType.MEDIAVIEWER);
            }
        }
    };
}
