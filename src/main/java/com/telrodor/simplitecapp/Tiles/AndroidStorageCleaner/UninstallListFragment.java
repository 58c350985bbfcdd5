/*
 * Shows the installed apps offered for uninstall inside the storage cleaner, lets the user pick
 * some, sort them and start the uninstall. A StorageCleanController passed in through
 * setStatusSource supplies the items, the sort order, the uninstall count and the refresh and
 * clean operations, and most methods do nothing until it is set. A refresh runs through
 * isRefreshable and requestList, and a clean runs through isCleanMode and startClean. Progress
 * then arrives in onResultReceived and the final result in onData. The flags loading, refreshing
 * and cleaning from the base class keep refresh, clean and sorting from overlapping.
 */
package com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner;

import android.app.Activity;
import android.os.Build;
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

import java.util.ArrayList;
import java.util.List;

/**
 * The base-class flags loading, refreshing and cleaning act as busy markers: each entry point
 * checks them before it starts work. healthLevel is pushed to every storage cleaner tile so their
 * states stay in step with this list.
 */
public class UninstallListFragment extends SortableListFragment {

    // member variables
    protected StorageCleanController tileController = null;
    /**
     * Set when a clean result arrives in onData and cleared when a new refresh starts in
     * isRefreshable. While it is set, loadList does not show the uninstall warning, and onMessage
     * shrinks the overhead view once the animation ends.
     */
    private boolean animationPending = false;
    /**
     * Set in onCreateView when the device runs API level 24 (N) or higher. It selects the sixth
     * sort option in loadList and the adapter's size mode.
     */
    private boolean isNougatOrLater = false;


    /**
     * fragmentName and parentName also build the analytics label in sortSelectionListener, giving
     * for example "Sort_DetailListItems_UninstallList" under "StorageCleaner".
     */
    public UninstallListFragment()
    {
        pageKind = TileFragmentManager.FragmentType.UNINSTALLLIST;
        layoutResId = R.layout.fragment_detaillist;
        fragmentName = "UninstallList";
        parentName = "StorageCleaner";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base call must run first because it provides the rootView returned below.
        super.onCreateView(inflater,container, savedInstanceState);
        setNoResultText(R.string.uninstalllist_no_founds);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            isNougatOrLater = true;
        return rootView;
    }

    @Override
    public void onResume()
    {
        // While a load is running and the animation has finished, loading is cleared only for the
        // base resume call and then restored. This way the base class resumes as if idle, yet the
        // load stays marked as in progress.
        if (loading && animationFinished)
        {
            loading = false;
            super.onResume();
            loading = true;
        }
        else
        {
            super.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (overheadView != null)
            overheadView.setStopped(false);
    }

    @Override
    public void onPageKindSet(TileFragmentManager.FragmentType kind)
    {
        // Tile states are left untouched while there is no controller or while this list is being
        // cleaned.
        if (tileController == null || tileController.isCleaningList(StorageCleanController.ListType.UNINSTALLLIST))
            return;

        if (animationFinished && !loading)
        {
            //sync tile status to list status
            long unused = 100 - tileController.getStorageFree();
            if (unused <= 70L)
                healthLevel = TileContainerFragment.TileState.GOOD;
            else
            {
                if (unused <= 90L)
                    healthLevel = TileContainerFragment.TileState.NORMAL;
                else
                    healthLevel = TileContainerFragment.TileState.BAD;
            }
            if (host != null)
            {
                if (statusSource != null)
                {
                    // All eight storage list pages and the main storage cleaner tile get the same
                    // level, so every entry point shows one consistent state.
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

            // The base handling runs only when the list is idle. During an animation or a load,
            // the page kind change is ignored here.
            super.onPageKindSet(kind);
        }
    }

    @Override
    public boolean isBackAllowed() {
        // Back is refused until the uninstall list has loaded and while it is being cleaned. When
        // back is allowed, the footer button is refreshed first through onDataChanged.
        boolean backAllowed = true;
        if (tileController == null || tileController.isLoaded(StorageCleanController.ListType.UNINSTALLLIST) == false
                || tileController.isCleaningList(StorageCleanController.ListType.UNINSTALLLIST))
        {
            backAllowed = false;
        }
        else
            onDataChanged();
        return backAllowed;
    }

    @Override
    public void onResultReceived(Object result) {
        // Any object other than a ProgressUpdate would fail this cast. A null result leaves the
        // progress bar unchanged.
        StorageCleanController.ProgressUpdate percent = (StorageCleanController.ProgressUpdate)result;
        if (percent != null)
        {
            if (overheadView!=null)
                overheadView.setProgress((double)percent.getPercent());
        }
    }


    @Override
    public void onData(Object data)
    {
        // Marking the animation as pending keeps later loadList calls from replacing the result
        // messages with the multi-app warning.
        animationPending = true;
        String message = "";

        StorageCleanController.CleanResult result = (StorageCleanController.CleanResult) data;
        if (result != null)
        {
            if (tileController != null)
            {
                // pass the number of still selected apps to the controller
                ArrayList<ItemData> appList = tileController.getItems(StorageCleanController.ListType.UNINSTALLLIST);
                List<String> packageList = new ArrayList<>();
                for (ItemData app : appList)
                {
                    if (((AppStorageItem)app).isSelected())
                        packageList.add(((AppStorageItem)app).getAppName());
                }
                tileController.setUninstallOption(packageList.size());

                if (packageList.size() == 1)
                {
                    ((AppListAdapter)adapter).markUninstalled(packageList.get(0));
                }
            }

            // With 1 removed app the singular text is used without a number. With 3 removed, "3"
            // is formatted into overhead_result9; a count of 0 also takes this plural path.
            if (result.getRemovedCount() == 1) //special rule for singular usecase
                message = getResources().getString(R.string.overhead_result8);
            else {
                String template = getResources().getString(R.string.overhead_result9);
                String value = Integer.toString(result.getRemovedCount());
                message = String.format(template, value);
            }
            // The status text is stored on the result and also shown through updateResults. If
            // data is null, an empty message is shown instead.
            result.setStatusText(message);
        }

        updateResults(message, "", 0, 0);
    }

    @Override
    public void onMessage(String message, Object data)
    {
        super.onMessage(message, data);

        // Only after a clean result does the end of the animation shrink the overhead view to 30
        // dp.
        if (message.equals("AnimationFinished") && animationPending)
            overheadView.setSmallHeightDp(30);
    }

    @Override
    public void setupRefreshButton()
    {
        // The overhead view is configured before the base setup runs. It gets the three state
        // messages, forwards status changes to host and events to callbackForwarder, and starts in
        // state 1.
        overheadView = (OverheadActionView)rootView.findViewById(R.id.overHeadAction_state);
        if (overheadView != null)
        {
            overheadView.setTitle(rootView.getResources().getString(R.string.overhead_action_type2));
            overheadView.setMessages(rootView.getResources().getString(R.string.overhead_state4), rootView.getResources().getString(R.string.overhead_state5), rootView.getResources().getString(R.string.overhead_state6));
            overheadView.setStatusListener(host);
            overheadView.setEventListener(callbackForwarder);
            overheadView.setCountingEnabled(true);
            overheadView.setState(1);
        }
        super.setupRefreshButton();
    }

    @Override
    public boolean isRefreshable()
    {
        // A refresh clears animationPending, so the next load may show the multi-app warning
        // again. The selection is cleared before the list is requested.
        boolean refreshAllowed = false;
        animationPending = false;

        if (tileController != null)
        {
            clearSelection();

            // requestList returning true means a reload has started. Only then does the UI switch
            // to the refresh state and reset the selected count to 0.
            if (tileController.requestList(StorageCleanController.ListType.UNINSTALLLIST))
            {
                refreshAllowed = true;
                //sync tile status to list status
                if (statusSource != null)
                {
                    if (statusSource != null)
                    {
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

                showOverheadItem(1);
                overheadView.setSmallHeightDp(30);
                overheadView.setMessages(getResources().getString(R.string.overhead_state4), getResources().getString(R.string.overhead_state5), getResources().getString(R.string.overhead_state6));
                selectedCount = 0;
                updateVisibility(true);
            }
        }
        return refreshAllowed;
    }

    @Override
    public boolean isCleanMode() {
        // The list must be idle. loading is set before the checks so that a second trigger is
        // refused, and it is reset when no clean starts. A clean needs items, at least one
        // selected app and a successful selectItems.
        boolean cleanAllowed = false;
        if (!loading && !refreshing && !cleaning)
        {
            loading = true;
            if (tileController != null && items != null && items.size() > 0 && selectedCount > 0 && tileController.selectItems(StorageCleanController.ListType.UNINSTALLLIST))
            {
                cleanAllowed = true;
                //sync tile status to list status
                healthLevel = TileContainerFragment.TileState.NORMAL;

                showOverheadItem(2);
                // Tells the controller whether every item is selected: 5 of 5 passes true, 2 of 5
                // passes false.
                if (selectedCount == items.size())
                   tileController.startClean(StorageCleanController.ListType.UNINSTALLLIST, true, "");
                else
                    tileController.startClean(StorageCleanController.ListType.UNINSTALLLIST, false, "");
            }
            else
            loading = false; //error clear this flag

        }


        return cleanAllowed;
    }



    @Override
    public void onListItemClick(View v, int pos)
    {
        if (adapter != null)
        {
            // Click positions are offset by one from item indexes, so position 1 maps to item 0.
            ItemData item = (ItemData) adapter.getItem(pos - 1); //item clicked

            if (item != null)
            {
                ((ResultListAdapter)adapter).setItemChecked(pos - 1, v, !item.getVisible());
                updateSelectedCount(false, false);
            }
        }
    }


    @Override
    protected boolean shouldRefresh() {
        // Returns true only when the list has loaded and is not being cleaned, and in that case
        // the list is reloaded first. The footer button is updated in both cases. The controller
        // is read here without a null check, so setStatusSource must come first.
        boolean refreshNeeded = true;

        // refresh the list data if list is already loaded and not in cleaning mode
        if (tileController.isLoaded(StorageCleanController.ListType.UNINSTALLLIST) &&
                !tileController.isCleaningList(StorageCleanController.ListType.UNINSTALLLIST) )
        {
            loadList();
        }
        else
            refreshNeeded = false;

        onDataChanged();

        return refreshNeeded;
    }


    /**
     * Stores the controller that every list operation uses. Until it is set, the null checks
     * elsewhere turn those operations into no-ops.
     */
    public void setStatusSource(StorageCleanController controller)
    {
        tileController = controller;
    }


    /**
     * load list view and fill it with data
     */
    private void loadList()
    {
        // items is replaced from the controller on every call. The adapter and sort header are
        // built only on the first call with a non-empty list; later calls reuse them and only
        // reload the data.
        if (tileController != null)
        {
            items = this.tileController.getItems(StorageCleanController.ListType.UNINSTALLLIST);
            if (items != null)
            {
                // set data
                Activity parent = getActivity();
                if (parent != null)
                {
                    // load data
                    if (items.size() > 0)
                    {
                        if (adapter == null)
                        {
                            // clear existing selection status
                            selectedCount = 0;
                            // Selection state is cleared only when the adapter is first created.
                            // Later reloads keep the flags the items already carry.
                            for (ItemData entry : items)
                            {
                                if (entry.getVisible())
                                    entry.setVisible(false);

                            }

                            // The adapter is built from a copy of the list. Later reloads replace
                            // its contents through setItems(items).
                            ArrayList<ItemData> itemList = new ArrayList<>(items);
                            adapter =  new AppListAdapter(parent, itemList);
                            ((AppListAdapter)adapter).setSizeMode(isNougatOrLater);
                            // sorting
                            List<String> formatValues = new ArrayList<>();
                            formatValues.add(getResources().getString(R.string.android_cleaner_popup_sortvalue1));
                            formatValues.add(getResources().getString(R.string.android_cleaner_popup_sortvalue2));
                            formatValues.add(getResources().getString(R.string.android_cleaner_popup_sortvalue11));
                            formatValues.add(getResources().getString(R.string.android_cleaner_popup_sortvalue12));
                            formatValues.add(getResources().getString(R.string.android_cleaner_popup_sortvalue15));
                            if (!isNougatOrLater)
                                formatValues.add(getResources().getString(R.string.android_cleaner_popup_sortvalue25));
                            else
                                formatValues.add(getResources().getString(R.string.android_cleaner_popup_sortvalue30));

                            addSortHeader(R.layout.listview_sortheader, formatValues, toSortIndex(this.tileController.getSortOrder(StorageCleanController.ListType.UNINSTALLLIST)), sortSelectionListener);
                            setListAdapter(adapter);
                        }


                        // Sorting runs before the adapter is reset and refilled, so the refreshed
                        // view shows the chosen order.
                        applySortToAdapter();

                        adapter.reset();
                        adapter.setItems(items);
                        adapter.notifyDataSetChanged();
                        setHeaderVisible(true);
                        // update overhead view
                        if ( this.overheadView != null && !this.animationPending && tileController != null)
                        {
                            // show a warning once two or more apps are counted for uninstall
                            if (tileController.getUninstallCount() >= 2)
                            {
                                int height = (int)this.getResources().getDimension(R.dimen.overhead_height3);
                                overheadView.setSmallHeightDp(height);
                                healthLevel = TileContainerFragment.TileState.BAD;

                                String warningMsg = getResources().getString(R.string.overhead_uninstalllist_warning);
                                warningMsg = String.format(warningMsg, Integer.toString(tileController.getUninstallCount()));
                                overheadView.setMessages(getResources().getString(R.string.overhead_state4),getResources().getString(R.string.overhead_state5), warningMsg);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns the stored sort order into the position selected in the sort header. NAMEUP and any
     * order without a case here, such as MEMORYSIZEUP, fall back to position 0.
     */
    private int toSortIndex(SortOrder order)
    {
        int index = 0;
        switch (order)
        {
            case NAMEDOWN:
                index = 1;
                break;
            case DATEUP:
                index = 2;
                break;
            case DATEDOWN:
                index = 3;
                break;
            case MEMORYSIZEDOWN:
                index = 4;
                break;
            case AKKUDOWN:
                index = 5;
                break;
            case EFFICIENCYDOWN:
                index = 5;
                break;
            default:
                index = 0;
                break;
        }
        return index;
    }

    /**
     * Matches the chosen text against the same string resources used to build the sort header. A
     * text that matches none of them leaves the stored order unchanged.
     */
    private void applySortChoice(String choice)
    {
        if (tileController != null)
        {
            // set sort order
            if (choice.equals(TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_popup_sortvalue1))) {
                tileController.setSortOrder(StorageCleanController.ListType.UNINSTALLLIST, SortOrder.NAMEUP);
            } else if (choice.equals(TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_popup_sortvalue2))) {
                tileController.setSortOrder(StorageCleanController.ListType.UNINSTALLLIST, SortOrder.NAMEDOWN);
            } else if (choice.equals(TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_popup_sortvalue11))) {
                tileController.setSortOrder(StorageCleanController.ListType.UNINSTALLLIST, SortOrder.DATEUP);
            } else if (choice.equals(TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_popup_sortvalue12))) {
                tileController.setSortOrder(StorageCleanController.ListType.UNINSTALLLIST, SortOrder.DATEDOWN);
            } else if (choice.equals((TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_popup_sortvalue15)))) {
                tileController.setSortOrder(StorageCleanController.ListType.UNINSTALLLIST, SortOrder.MEMORYSIZEDOWN);
            }
            else if (choice.equals((TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_popup_sortvalue25)))) {
                tileController.setSortOrder(StorageCleanController.ListType.UNINSTALLLIST, SortOrder.AKKUDOWN);
            }
            else if (choice.equals((TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_popup_sortvalue30)))) {
                tileController.setSortOrder(StorageCleanController.ListType.UNINSTALLLIST, SortOrder.EFFICIENCYDOWN);
            }
        }
    }

    /**
     * Passes items to the adapter sort that matches the controller's stored order, then hands
     * items back to the adapter. An order without a case leaves items as they are.
     */
    private void applySortToAdapter()
    {
        if (tileController != null)
        {
            if (this.adapter != null)
            {
                AppListAdapter appAdaper = (AppListAdapter)adapter;
                switch (tileController.getSortOrder(StorageCleanController.ListType.UNINSTALLLIST))
                {
                    case NAMEUP:
                        appAdaper.sortItems(true, items);
                        break;
                    case NAMEDOWN:
                        appAdaper.sortItems(false, items);
                        break;
                    case DATEUP:
                        appAdaper.sortByName(true, items);
                        break;
                    case DATEDOWN:
                        appAdaper.sortByName(false, items);
                        break;
                    case MEMORYSIZEDOWN:
                        appAdaper.sortByCacheSize(false, items);
                        break;
                    case AKKUDOWN:
                        appAdaper.sortByDataSize(false, items);
                        break;
                    case EFFICIENCYDOWN:
                        appAdaper.sortByTotalSize(false, items);
                        break;

                    case MEMORYSIZEUP:
                        appAdaper.sortByCacheSize(true, items);
                        break;
                    case AKKUUP:
                        appAdaper.sortByDataSize(true, items);
                        break;
                    case EFFICIENCYUP:
                        appAdaper.sortByTotalSize(true, items);
                        break;
                    default:
                        break;
                }
                appAdaper.setItems(items);
            }
        }
    }

    /**
     * The cleaning flag is borrowed as a busy marker while sorting, so a refresh or clean cannot
     * start in the middle and a nested selection is ignored. It is cleared again at the end.
     */
    public AdapterView.OnItemSelectedListener sortSelectionListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (!cleaning && !loading && !refreshing)
            {
                cleaning = true;
                // Sorting only happens with at least two rows. The first selection event while
                // loadOnStart is set is used up by clearing that flag without sorting.
                if (adapter != null && adapter.getCount() > 1 && !loadOnStart)
                {
                    BaseActivity.trackEvent(true, parentName, "Sort_DetailListItems_" + fragmentName, "Spinner");

                    // apply sort
                    String value = parent.getSelectedItem().toString(); // value of selected item
                    // The order is stored in the controller first, so applySortToAdapter and later
                    // reloads read the new choice.
                    applySortChoice(value);
                    applySortToAdapter();
                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();
                }
                else
                {
                    if (loadOnStart)
                        loadOnStart = false;
                }
                cleaning = false;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // empty
        }
    };

    /**
     * Sets the footer button text from the selection. With no button or adapter, or with nothing
     * selected, the base footer setup is used, and an empty adapter also shows the no-result text.
     */
    @Override
    protected void onDataChanged()
    {
        ButtonView button = (ButtonView)rootView.findViewById(R.id.buttonview_action_button);
        if (button == null || adapter == null){
            setupFooterButtons();
        }
        else if (adapter.getCount() == 0)
        {
            setNoResultVisible(true);
            setupFooterButtons();
        }
        else if (selectedCount == 0)
        {
            setupFooterButtons();
        }
        else
        {
            // With 4 of 4 selected, cleanall3 is shown with "4". With 1 of 4, cleanall1 is shown.
            // With 3 of 4, cleanall2 is shown with "3". A single-item list with that item selected
            // takes the all-selected branch, because it is tested first.
            if (selectedCount == adapter.getCount())
            {
                button.setText(rootView.getResources().getString(R.string.uninstalllist_cleanall));
                String status=rootView.getResources().getString(R.string.uninstalllist_cleanall3);
                status=String.format(status, Integer.toString(selectedCount));
                button.setDetailText(status);
            }
            else
            {
                if (selectedCount == 1)
                {
                    button.setText(rootView.getResources().getString(R.string.uninstalllist_cleanall));
                    button.setDetailText(rootView.getResources().getString(R.string.uninstalllist_cleanall1));
                }
                else
                {
                    button.setText(rootView.getResources().getString(R.string.uninstalllist_cleanall));
                    String status=rootView.getResources().getString(R.string.uninstalllist_cleanall2);
                    status=String.format(status, Integer.toString(selectedCount));
                    button.setDetailText(status);
                }
            }
        }
    }

}
