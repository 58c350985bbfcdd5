/*
 * Shows the storage cleaner's list of large files and lets the user pick, sort, view and delete
 * them. It reads its items and sort order from a StorageCleanController and hands list requests,
 * size-threshold rescans and clean runs back to it. The slider sets the size threshold: releasing
 * it at a new value starts a rescan, and the refreshed list arrives through shouldRefresh and
 * loadFileList. A tap on a row's button opens the media viewer. The chosen item is parked in the
 * controller; when the list reloads with the controller busy, that one item is selected and
 * cleaned.
 */
package com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.GUI.BaseActivity;
import com.telrodor.simplitecapp.GUI.ButtonView;
import com.telrodor.simplitecapp.GUI.OverheadActionView;
import com.telrodor.simplitecapp.GUI.ResultListAdapter;
import com.telrodor.simplitecapp.GUI.SortableListFragment;
import com.telrodor.simplitecapp.GUI.TileFragmentManager;
import com.telrodor.simplitecapp.Tiles.StorageCleanController;
import com.telrodor.simplitecapp.Tiles.TileContainerFragment;

import java.util.ArrayList;
import java.util.List;

import telrodor.com.app.ItemData;
import telrodor.com.app.SizeFormatter;

/**
 * Each item's visible flag serves as its checked state: onListItemClick toggles it, loadFileList
 * clears it on first load, and openMediaViewerItem sets it on a single item.
 */
public class LargeFileListFragment extends SortableListFragment {
    /**
     * Assigned only through setStatusSource; shouldRefresh and updateVisibility use it without a
     * null check, so it must be set before the list is shown.
     */
    protected StorageCleanController tileManager = null;
    private SeekBar sizeSeekBar = null;
    private TextView sizeLabel = null;
    /**
     * The current scan threshold in bytes, starting at 2 MB to match the slider's minimum of 2.
     * applySizeThreshold rescans only when the slider value differs from it.
     */
    private float sizeThreshold = SizeFormatter.megabyte * 2.0F;
    /**
     * Set by openMediaViewerItem and cleared in onData, so it spans one clean started from the
     * media viewer.
     */
    private boolean mediaViewerOpened = false;

    /**
     * Handles the sort spinner. It re-sorts the existing items and stays idle while a load,
     * refresh or clean is running.
     */
    public AdapterView.OnItemSelectedListener sortSelectionListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (!cleaning && !loading && !refreshing) {
                // Borrows the cleaning flag as a re-entry guard while sorting, and releases it
                // after either branch.
                cleaning = true;
                // Sorting needs at least two rows; a list with 0 or 1 item just skips this branch.
                if (adapter != null && adapter.getCount() > 1 && !loadOnStart) {
                    BaseActivity.trackEvent(true, parentName, "Sort_DetailListItems_" + fragmentName, "Spinner");
                    // The spinner position is first stored in the controller as a sort order, and
                    // sortList then reads it back from there.
                    applySortOption(position);
                    sortList();
                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();
                } else if (loadOnStart) {
                    // a programmatic selection is ignored once
                    loadOnStart = false;
                }
                cleaning = false;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    public LargeFileListFragment() {
        // The fragment and parent names become part of the tracking event labels used in the
        // listeners below.
        pageKind = TileFragmentManager.FragmentType.LARGEFILELIST;
        layoutResId = R.layout.fragment_detaillist;
        fragmentName = "LargeFileList";
        parentName = "StorageCleaner";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        super.onCreateView(inflater, container, state);

        centerNoResultText();
        setNoResultText(R.string.largefilelist_no_founds);

        // These are dropped so that setupSizeSlider looks them up again in the newly inflated view
        // instead of keeping views from an older layout.
        sizeSeekBar = null;
        sizeLabel = null;

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (tileManager != null) {
            // Selections on this list are dropped in the controller whenever the page leaves the
            // foreground.
            tileManager.deselectItems(StorageCleanController.ListType.LARGEFILELIST);
        }
    }

    @Override
    public void onPageKindSet(TileFragmentManager.FragmentType type) {
        if (tileManager == null || !animationFinished) {
            return;
        }

        // getStorageFree is subtracted from 100 to give the used share. For example, 25 free gives
        // 75 used, which lands in the NORMAL band; up to 70 counts as GOOD and anything above 90
        // as BAD.
        long busy = 100 - tileManager.getStorageFree();

        if (busy <= 70) {
            healthLevel = TileContainerFragment.TileState.GOOD;
        } else if (busy <= 90) {
            healthLevel = TileContainerFragment.TileState.NORMAL;
        } else {
            healthLevel = TileContainerFragment.TileState.BAD;
        }

        if (host != null) {
            if (statusSource != null) {
                // Every storage-cleaner list page gets the same health level, and the summary tile
                // is then updated with it.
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
        }

        super.onPageKindSet(type);
    }

    @Override
    public boolean isBackAllowed() {
        // Back navigation is allowed only once the list has loaded and no clean of it is running;
        // when allowed, the footer button text is refreshed first.
        boolean result = tileManager != null && tileManager.isLoaded(StorageCleanController.ListType.LARGEFILELIST) && !tileManager.isCleaningList(StorageCleanController.ListType.LARGEFILELIST);
        if (result) {
            onDataChanged();
        }
        return result;
    }

    @Override
    public void onResultReceived(Object result) {
        // A null progress leaves the bar unchanged.
        StorageCleanController.ProgressUpdate progress = (StorageCleanController.ProgressUpdate)result;
        if (progress != null && overheadView != null) {
            overheadView.setProgress((double) progress.getPercent());
        }
    }

    @Override
    public void onData(Object result) {
        String message = "";
        StorageCleanController.CleanResult clean = (StorageCleanController.CleanResult)result;
        if (clean != null) {
            // Shows the removed count against the attempted total. For example, 3 removed and 1
            // failed formats as "3" of "4".
            int total = clean.getRemovedCount();
            total += clean.getFailedCount();
            message = String.format(getResources().getString(R.string.overhead_result7), Integer.toString(clean.getRemovedCount()), Integer.toString(total));

            clean.setStatusText(message);
        }

        // Runs even when result is null, in which case the empty message is shown.
        updateResults(message, "", 0, 0);

        // Done with cleaning (triggered by MediaViewer)
        mediaViewerOpened = false;
    }

    @Override
    protected void updateOverheadView() {
        // While openMediaViewerItem's clean runs (mediaViewerOpened), this fragment does not
        // refresh the overhead view; onData clears the flag.
        if (!mediaViewerOpened) {
            super.updateOverheadView();
        }
    }

    @Override
    public void setupRefreshButton() {
        overheadView = (OverheadActionView)rootView.findViewById(R.id.overHeadAction_state);
        if (overheadView != null) {
            overheadView.setTitle(rootView.getResources().getString(R.string.overhead_action_type2));
            overheadView.setMessages(rootView.getResources().getString(R.string.overhead_state4),
                    rootView.getResources().getString(R.string.overhead_state5),
                    rootView.getResources().getString(R.string.overhead_state6));
            overheadView.setStatusListener(host);
            overheadView.setEventListener(callbackForwarder);
            // Starts the overhead view in state 1, the same state that isRefreshable shows again
            // through showOverheadItem(1).
            overheadView.setState(1);
        }

        super.setupRefreshButton();
    }

    @Override
    public boolean isRefreshable() {
        // Returns false without asking the controller while a load or clean is in progress.
        if (loading || cleaning) {
            return false;
        }

        boolean result = false;
        if (tileManager != null) {
            // The selection is cleared even when requestList then refuses the load.
            clearSelection();
            // Returns true only if the controller accepted the request. Only then is the page
            // reset: health pushed to all tiles, overhead state 1 shown, selection count zeroed
            // and the slider set back to its minimum of 2.
            result = tileManager.requestList(StorageCleanController.ListType.LARGEFILELIST);
            if (result) {
                if (statusSource != null) {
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
                showOverheadItem(1);

                selectedCount = 0;
                if (sizeSeekBar != null) {
                    sizeSeekBar.setProgress(2);
                }
                updateVisibility(true);
            }
        }

        return result;
    }

    @Override
    public boolean isCleanMode() {
        // Returns false without acting while any other operation runs. Otherwise it sets loading
        // before checking, so that a second call cannot start a parallel clean.
        if (loading || refreshing || cleaning) {
            return false;
        }
        loading = true;
        // Needs a non-empty list, at least one selected item and the controller accepting the
        // selection. On any failure loading is reset below; on success it stays set.
        boolean result = tileManager != null && items != null && items.size() > 0 && selectedCount > 0 && tileManager.selectItems(StorageCleanController.ListType.LARGEFILELIST);
        if (result) {
            healthLevel = TileContainerFragment.TileState.NORMAL;
            showOverheadItem(2);
            // The flag passed to startClean is true only when every item is selected.
            if (selectedCount == items.size()) {
                tileManager.startClean(StorageCleanController.ListType.LARGEFILELIST, true, "");
            } else {
                tileManager.startClean(StorageCleanController.ListType.LARGEFILELIST, false, "");
            }
        } else {
            loading = false;
        }

        return result;
    }

    /**
     * Opens the media viewer for the row whose index is stored in the clicked view's tag. Tags
     * that are null or out of range are ignored.
     */
    public View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            BaseActivity.trackEvent(true, parentName, "Open_Details_From_" + fragmentName, "Button");

            Integer itemIndex = (Integer)view.getTag();
            if (itemIndex != null && tileManager != null && items != null && itemIndex >= 0 && itemIndex < items.size()) {
                WasteItem item = (WasteItem)items.get(itemIndex);
                tileManager.setUserData(item);
                // The first visible row is saved so that loadFileList can scroll back to it
                // through consumePendingCode when the list is shown again.
                tileManager.setPendingCode(getFirstVisiblePosition());

                if (actionMenu != null) {
                    // The clicked index goes into the controller's cleaned count;
                    // openMediaViewerItem sets it back to 0 on the next load.
                    tileManager.setCleanedCount(itemIndex);
                    if (host != null) {
                        host.setOverlay(OverheadActionView.Status.NOTHING);
                        firstTransition = false;
                    }
                    actionMenu.onTypeChanged(pageKind, TileFragmentManager.FragmentType.MEDIAVIEWER);
                }
            }
        }
    };

    @Override
    public void onListItemClick(View v, int position) {
        if (adapter != null) {
            // Positions are offset by one against the adapter, since the first row is taken by the
            // sort header that loadFileList adds.
            ItemData item = (ItemData)adapter.getItem(position - 1);
            if (item != null) {
                ((ResultListAdapter)adapter).setItemChecked(position - 1, v, !item.getVisible());
                // Recounts the selection after the toggle.
                updateSelectedCount(false, false);
            }
        }
    }

    public void setStatusSource(StorageCleanController source) {
        tileManager = source;
    }

    @Override
    protected boolean shouldRefresh() {
        // When the list is ready, the adapter is filled and the slider is wired. The footer button
        // is updated in either case.
        boolean result = tileManager.isLoaded(StorageCleanController.ListType.LARGEFILELIST) && !tileManager.isCleaningList(StorageCleanController.ListType.LARGEFILELIST);
        if (result) {
            loadFileList();
            setupSizeSlider();
        }
        onDataChanged();
        return result;
    }

    @Override
    protected void onDataChanged() {
        ButtonView button = (ButtonView) rootView.findViewById(R.id.buttonview_action_button);
        // Footer text depends on the selection. An empty list shows the no-result text; no
        // selection keeps the default buttons; otherwise the text shows how many are chosen.
        if (button != null && adapter != null) {
            if (adapter.getCount() == 0) {
                setNoResultVisible(true);
                setupFooterButtons();
            } else if (selectedCount == 0) {
                setupFooterButtons();
            } else {
                // This check comes before the single-item case, so a one-item list with its item
                // selected gets the all-items text, with count 1.
                if (selectedCount == adapter.getCount()) {
                    button.setText(rootView.getResources().getString(R.string.largefilelist_cleanall));
                    button.setDetailText(String.format(rootView.getResources().getString(R.string.largefilelist_cleanall3), Integer.toString(selectedCount)));
                } else if (selectedCount == 1) {
                    button.setText(rootView.getResources().getString(R.string.largefilelist_cleanall));
                    button.setDetailText(rootView.getResources().getString(R.string.largefilelist_cleanall1));
                } else {
                    button.setText(rootView.getResources().getString(R.string.largefilelist_cleanall));
                    button.setDetailText(String.format(rootView.getResources().getString(R.string.largefilelist_cleanall2), Integer.toString(selectedCount)));
                }
            }
        } else {
            setupFooterButtons();
        }
    }

    @Override
    protected void updateVisibility(boolean force) {
        super.updateVisibility(force);

        // The slider value in megabytes is compared with the controller's ratio, and any
        // difference triggers applySizeThreshold.
        if (sizeSeekBar != null && sizeSeekBar.getProgress() * SizeFormatter.megabyte != tileManager.getProgressRatio()) {
            applySizeThreshold();
        }
    }

    private void loadFileList() {

        if (tileManager == null) {
            return;
        }
        // The controller owns the item list. A null list means nothing has been produced yet, and
        // even the media viewer step is skipped.
        items = tileManager.getItems(StorageCleanController.ListType.LARGEFILELIST);
        if (items == null) {
            return;
        }

        final Activity activity = getActivity();
        if (activity != null && items.size() >= 0) {
            // The first load clears every checked flag and builds the adapter from a copy of the
            // list, along with the sort header.
            if (adapter == null) {
                selectedCount = 0;
                for (ItemData item : items) {
                    if (item.getVisible()) {
                        item.setVisible(false);
                    }
                }

                List<ItemData> list = new ArrayList(items);
                adapter = new AndroidStorageCleanerAdapter(activity, list, itemClickListener);
                sortList();

                List<String> rules = new ArrayList<String>();
                // The order of these seven labels is the spinner position used by applySortOption
                // and returned by sortOrderCode, running 0 through 6.
                rules.add(getResources().getString(R.string.android_cleaner_popup_sortvalue19));
                rules.add(getResources().getString(R.string.android_cleaner_popup_sortvalue20));
                rules.add(getResources().getString(R.string.android_cleaner_popup_sortvalue21));
                rules.add(getResources().getString(R.string.android_cleaner_popup_sortvalue22));
                rules.add(getResources().getString(R.string.android_cleaner_popup_sortvalue23));
                rules.add(getResources().getString(R.string.android_cleaner_popup_sortvalue24));
                rules.add(getResources().getString(R.string.android_cleaner_popup_sortvalue35));

                addSortHeader(R.layout.listview_sortheader_largefile, rules, sortOrderCode(tileManager.getSortOrder(StorageCleanController.ListType.LARGEFILELIST)), sortSelectionListener);
                setListAdapter(adapter);
            }

            // This runs on every load, including the first: items are re-sorted in the stored
            // order, the adapter is reset to them, and the saved scroll position is restored.
            sortList();
            adapter.reset();
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
            setHeaderVisible(true);

            scrollToPosition(tileManager.consumePendingCode());
        }

        // Runs after the list is in place, because a pending media viewer clean selects one of the
        // items just loaded.
        openMediaViewerItem();
    }

    /**
     * Converts a stored sort order to its spinner position, the inverse of applySortOption. NAMEUP
     * and any unlisted order give 0.
     */
    private int sortOrderCode(SortableListFragment.SortOrder order) {
        int result = 0;

        switch (order) {
            case NAMEDOWN:
                result = 1;
                break;
            case FILESIZEUP:
                result = 2;
                break;
            case FILESIZEDOWN:
                result = 3;
                break;
            case DATEUP:
                result = 4;
                break;
            case DATEDOWN:
                result = 5;
                break;
            case MEDIA:
                result = 6;
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Positions outside 0 to 6 leave the stored order unchanged.
     */
    private void applySortOption(int option) {
        if (tileManager == null) {
            return;
        }

        switch (option) {
            case 0:
                tileManager.setSortOrder(StorageCleanController.ListType.LARGEFILELIST, SortOrder.NAMEUP);
                break;
            case 1:
                tileManager.setSortOrder(StorageCleanController.ListType.LARGEFILELIST, SortOrder.NAMEDOWN);
                break;
            case 2:
                tileManager.setSortOrder(StorageCleanController.ListType.LARGEFILELIST, SortOrder.FILESIZEUP);
                break;
            case 3:
                tileManager.setSortOrder(StorageCleanController.ListType.LARGEFILELIST, SortOrder.FILESIZEDOWN);
                break;
            case 4:
                tileManager.setSortOrder(StorageCleanController.ListType.LARGEFILELIST, SortOrder.DATEUP);
                break;
            case 5:
                tileManager.setSortOrder(StorageCleanController.ListType.LARGEFILELIST, SortOrder.DATEDOWN);
                break;
            case 6:
                tileManager.setSortOrder(StorageCleanController.ListType.LARGEFILELIST, SortOrder.MEDIA);
                break;
            default:
                break;
        }
    }

    /**
     * The sort is applied to items in the order the controller holds, and the adapter then takes
     * the same list.
     */
    private void sortList() {
        if (tileManager == null || adapter == null) {
            return;
        }
        AndroidStorageCleanerAdapter detaillistAdapter = (AndroidStorageCleanerAdapter)adapter;

        switch (tileManager.getSortOrder(StorageCleanController.ListType.LARGEFILELIST)) {
            case NAMEUP:
                detaillistAdapter.sortItems(true, items);
                break;
            case NAMEDOWN:
                detaillistAdapter.sortItems(false, items);
                break;
            case FILESIZEUP:
                detaillistAdapter.sortBySize(true, items);
                break;
            case FILESIZEDOWN:
                detaillistAdapter.sortBySize(false, items);
                break;
            case DATEUP:
                detaillistAdapter.sortByName(true, items);
                break;
            case DATEDOWN:
                detaillistAdapter.sortByName(false, items);
                break;
            case MEDIA:
                detaillistAdapter.sortByLocation(true, items);
                break;
            default:
                break;
        }

        detaillistAdapter.setItems((List) items);
    }

    private void setupSizeSlider() {
        if (!isAdded()) {
            return;
        }

        // The slider is looked up once per view and starts at the controller's saved display
        // scale.
        if (sizeSeekBar == null) {
            sizeSeekBar = (SeekBar) rootView.findViewById(R.id.seekBar_large_file_size);
            if (tileManager != null && sizeSeekBar != null) {
                sizeSeekBar.setProgress(tileManager.getDisplayScale());
            }
        }
        if (sizeSeekBar != null) {
            sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                int currentProgress = 0;
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // Slider values below 2 are raised to 2, so the label never shows less than
                    // the minimum threshold.
                    if (i < 2) {
                        i = 2;
                    }
                    currentProgress = i;
                    sizeLabel.setText(String.valueOf(i) + " " + getResources().getString(R.string.android_cleaner_unit2));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // A rescan is considered only when the finger lifts, not on each step of the
                    // drag.
                    applySizeThreshold();
                }
            });
        }

        if (sizeSeekBar != null) {
            if (sizeLabel == null) {
                sizeLabel = (TextView) rootView.findViewById(R.id.textView_large_file_size);
            }
            if (sizeLabel != null) {
                int progress = sizeSeekBar.getProgress();
                // The same minimum of 2 applies to the label's first text.
                if (progress < 2) {
                    progress = 2;
                }
                sizeLabel.setText(String.valueOf(progress) + " " + getResources().getString(R.string.android_cleaner_unit2));
            }
        }
    }

    private void openMediaViewerItem() {

        if (tileManager != null) {
            // A stored row index left from itemClickListener is cleared here.
            if (tileManager.getCleanedCount() > 0) {
                tileManager.setCleanedCount(0);
            }
            // A busy controller marks a clean still pending from the media viewer. Its stored item
            // becomes the only selection, and isCleanMode starts the clean before the busy mark is
            // cleared.
            if (tileManager.isBusy()) {
                // The flag is set even when no item is stored, and it then stays set until onData
                // runs.
                mediaViewerOpened = true;
                WasteItem item = (WasteItem)tileManager.getUserData();
                if (item != null) {
                    selectedCount = 1;
                    for (ItemData data : items) {
                        data.setVisible(false);
                    }
                    item.setVisible(true);
                    isCleanMode();
                    tileManager.setBusy(false);
                    BaseActivity.trackEvent(true, parentName, "Clean_MediaViewerFile_" + fragmentName, null);
                }
            }
        }
    }

    private void applySizeThreshold() {
        // footerBusy keeps this from running again while a rescan is pending. When a rescan
        // starts, the method returns with the flag still set.
        if (sizeSeekBar == null || footerBusy) {
            return;
        }
        footerBusy = true;

        // For example, a slider at 0 gives 2, which makes 2 MB. That equals the starting
        // threshold, so no rescan happens. A slider at 5 gives 5 MB, which differs, so the
        // selection is cleared and a new scan starts.
        float threshold = sizeSeekBar.getProgress();
        if (threshold < 2) {
            threshold = 2;
        }

        if (tileManager != null) {
            tileManager.setDisplayScale(threshold);
            threshold *= SizeFormatter.megabyte;
            if (threshold != sizeThreshold) {
                setNoResultVisible(false);
                sizeThreshold = threshold;
                adapter.clearSelection();
                selectedCount = 0;
                tileManager.startLargeFileScan(sizeThreshold, false);
                return;
            }
        }
        footerBusy = false;
    }
}
