package com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner;

import android.app.Activity;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.GUI.BaseActivity;
import com.telrodor.simplitecapp.GUI.ButtonClickListener;
import com.telrodor.simplitecapp.GUI.ButtonView;
import com.telrodor.simplitecapp.GUI.CircularProgressBar;
import com.telrodor.simplitecapp.GUI.OverheadActionView;
import com.telrodor.simplitecapp.GUI.TileFragmentManager.FragmentType;
import com.telrodor.simplitecapp.GUI.PopupManager;
import com.telrodor.simplitecapp.GUI.ResultListAdapter;
import com.telrodor.simplitecapp.GUI.TelrodorApp;
import com.telrodor.simplitecapp.GUI.SortableListFragment;
import com.telrodor.simplitecapp.Tiles.StorageCleanController;
import com.telrodor.simplitecapp.Tiles.TileContainerFragment.TileState;

import telrodor.com.app.ItemData;
import telrodor.com.app.SizeFormatter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The ShrinkFilelistFragment class shows the list of pictures
 * that can be compressed.
 *
 */
public class ShrinkFileListFragment extends SortableListFragment
{

    /**
     * Class with reference to the StorageController.
     */
    protected StorageCleanController cleanerTiles =null ;

    /**
     * PopupManager to display the Popups.
     */
    private PopupManager popup = null;

    /**
     * Indicator if a file from the MediaViewer has been cleaned up.
     */
    private boolean mediaViewerCleaned = false;

    /**
     * Indicator if the progress bar is currently animating.
     */
    private boolean progressAnimating = false;

    /**
     * SizeFormatter to convert raw sizes into formats (with units).
     */
    private SizeFormatter sizeFormatter = null;

    // Declare unit Strings.
    private String bytesUnit = TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_unit1);
    private String kilobytesUnit = TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_unit2);
    private String megabytesUnit = TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_unit3);

    // Variables that store the size-information about the reported picture-files.
    private float totalBytes = 0;
    private float selectedTotalBytes = 0;
    private float remainingBytes = 0;
    private float selectedBytes = 0;

    /**
     * Indicates if the total or the selection should be used to update the progress bar.
     */
    private boolean showingTotal = true;

    /**
     * Indicates if the progress bar should scroll down to zero and then up again to the desired percentage afterwards.
     */
    private boolean pendingProgressUpdate = false;


    /**
     * Constructor for the fragment. Sets the title-strings from the resources.
     */
    public ShrinkFileListFragment()
    {
        super();

        // Set the page-kind.
        pageKind = FragmentType.SHRINKFILELIST;

        // Set layout resource ID.
        layoutResId = R.layout.fragment_detaillist_shrinker;

        // Set fragment-name and parent needed for tracking.
        fragmentName = "ShrinkFileList";
        parentName = "StorageCleaner";

        // Set sizeformatter which converts raw sizes to Strings.
        sizeFormatter = new SizeFormatter(bytesUnit, kilobytesUnit, megabytesUnit);
        // Initialize 'sizeFormatter' with base 1024.
        sizeFormatter.formatWithBase(0.f, 1, 1024);
    }



    /**
     * Called to have the fragment instantiate its user interface view.
     * This will be called between onCreate(Bundle) and onActivityCreated(Bundle).
     * @param inflater             LayoutInflater object that can be used to inflate any views in the fragment.
     * @param container            Container view that the fragment's UI should be attached to
     * @param savedInstanceState  Previous saved state that can be used to reconstruct the view
     * @return                    Returns the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Each new view starts by showing the totals of the whole list, not the previous
        // selection.
        showingTotal = true;

        // Center the text in an AnimatedBackgroundTextView.
        centerNoResultText();

        // Update the TextView displayed when the list is empty.
        setNoResultText(R.string.shrinkfilelist_no_founds);

        Activity context = getActivity();
        if (context != null) {
            ArrayList<PopupManager.PopupPart> popupParts = new ArrayList<>(Arrays.asList(
                    PopupManager.PopupPart.POPUP_HEADERLEFT,
                    PopupManager.PopupPart.POPUP_HEADERMIDDLE,
                    PopupManager.PopupPart.POPUP_HEADERRIGHT,
                    PopupManager.PopupPart.POPUP_CONTENTTOP,
                    PopupManager.PopupPart.POPUP_CONTENTTOPMIDDLE,
                    PopupManager.PopupPart.POPUP_CONTENTBOTTOM1));
            popup = new PopupManager(context, R.id.relLayout_popup_container,
                    R.layout.popup_deletedownloads_dialog,
                    callbackForwarder,
                    popupParts);
            popup.setPartText(PopupManager.PopupPart.POPUP_HEADERMIDDLE, R.string.privacy_cleaner_popup_header);

            View popupContent = popup.getView();
            if (popupContent != null) {
                ButtonView shrinkPopUphButton = (ButtonView) popupContent.findViewById(R.id.buttonview_popup_deldownloadsbutton);
                if (shrinkPopUphButton != null) {
                    shrinkPopUphButton.setClickListener(new ButtonClickListener() {
                        @Override
                        public void onClick() {
                            BaseActivity.trackEvent(true, parentName, "Start_Shrinking_Pictures", fragmentName + "_PopUpButton");

                            setPopupVisible(false);
                            // The level is set to NORMAL before cleaning starts, while a scan
                            // keeps the current level.
                            healthLevel = TileState.NORMAL;
                            showOverheadItem(2);

                            // Passes true only when the selection covers the whole list. In that
                            // case every item is marked visible first, so the list state matches a
                            // full clean.
                            if (selectedCount == items.size()) {
                                for (ItemData item : items) {
                                    item.setVisible(true);
                                }
                                cleanerTiles.startClean(StorageCleanController.ListType.SHRINKFILELIST, true, "");
                            } else {
                                cleanerTiles.startClean(StorageCleanController.ListType.SHRINKFILELIST, false, "");
                            }
                        }
                    });
                }

                ButtonView cancelPopUphButton = (ButtonView) popupContent.findViewById(R.id.buttonview_canceldownloads_btn);
                if (cancelPopUphButton != null) {
                    cancelPopUphButton.setClickListener(new ButtonClickListener() {
                        @Override
                        public void onClick() {
                            BaseActivity.trackEvent(true, parentName, "Cancel_Shrinking_Pictures", fragmentName + "_PopUpButton");
                            // Clears the loading flag that isCleanMode set while the popup was
                            // open, so cleaning can be requested again.
                            loading = false;
                            mediaViewerCleaned = false;
                            // Lets stop cleaning.
                            if (cleanerTiles != null) {
                                cleanerTiles.deselectItems(StorageCleanController.ListType.SHRINKFILELIST);
                            }
                            setPopupVisible(false);
                        }
                    });
                }
            }
        }

        /*
         * Have a look if the animation of the progress bar was cancelled.
         * In that case, resume it.
         */
        CircularProgressBar progressBar =
                (CircularProgressBar) rootView.findViewById(R.id.circularprogressbar_footer);
        // onPause cancels the animations. Clearing progressAnimating here lets animateProgress
        // start again after the resume.
        if (progressBar != null && progressBar.getCancelState()) {
            progressAnimating = false;
            progressBar.resumeAnimations();
        }

        setupProgressBar();

        return rootView;
    }


    /**
     * Called when the Fragment is no longer resumed.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        if(cleanerTiles != null) {
            cleanerTiles.deselectItems(StorageCleanController.ListType.SHRINKFILELIST);
        }

        CircularProgressBar progressBar =
                (CircularProgressBar) rootView.findViewById(R.id.circularprogressbar_footer);
        if (progressBar != null) {
            progressBar.cancelAnimations();
        }

        progressAnimating = false;
    }


    /**
     * Called when the fragment is no longer in use.
     * This is called after onStop() and before onDetach().
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (popup != null) {
            popup.setShown(false);
        }
    }

    /**
     * Updates the health level and passes the page kind to the parent class.
     * @param kind        contains the FragmentType of the created DetailListFragment
     */
    @Override
    public void onPageKindSet (FragmentType kind) {
        // Check if the associated tile already has a size stored.
        if (cleanerTiles != null && animationFinished) {

            // Calculate the tiles health.
            long storageLoad = 100 - cleanerTiles.getStorageFree();
            if (storageLoad <= 70) {
                healthLevel = TileState.GOOD;
            }
            else if (storageLoad <= 90) {
                healthLevel = TileState.NORMAL;
            }
            else {
                healthLevel = TileState.BAD;
            }

            if(host != null) {
                // Share the health level with the other tiles and fragments.
                if (statusSource != null) {
                    statusSource.setTileState(FragmentType.CACHELIST, healthLevel);
                    statusSource.setTileState(FragmentType.DOWNLOADLIST, healthLevel);
                    statusSource.setTileState(FragmentType.WASTELIST, healthLevel);
                    statusSource.setTileState(FragmentType.WHATSAPPLIST, healthLevel);
                    statusSource.setTileState(FragmentType.LARGEFILELIST, healthLevel);
                    statusSource.setTileState(FragmentType.SHRINKFILELIST, healthLevel);
                    statusSource.setTileState(FragmentType.UNINSTALLLIST, healthLevel);
                    statusSource.setTileState(FragmentType.STORAGECLEANERLIST,healthLevel);
                    statusSource.updateTile(FragmentType.STORAGECLEANERTILE, healthLevel);
                }
            }

            // The page kind reaches the parent only when a controller is set and the animation has
            // finished. Otherwise this call does nothing.
            super.onPageKindSet(kind);
        }
    }




    /**
     * Updates the footer if results are available and no scan is running.
     * @return true, if the footer was updated
     */
    @Override
    public boolean isBackAllowed ()
    {
        boolean consumed = true;
        // Back is consumed only when finished results exist. The footer is refreshed instead of
        // leaving the page.
        if (cleanerTiles != null && cleanerTiles.isLoaded(StorageCleanController.ListType.SHRINKFILELIST) && !cleanerTiles.isCleaningList(StorageCleanController.ListType.SHRINKFILELIST)) {
            onDataChanged();
        }
        else {
            consumed = false;
        }
        return consumed;
    }



    /**
     * Called when new data is received.
     * @param result        Contains the received data
     */
    @Override
    public void onResultReceived(Object result)
    {
        // Any result that is not a ProgressUpdate throws a ClassCastException here. A null passes
        // the cast and is ignored.
        StorageCleanController.ProgressUpdate pgu = (StorageCleanController.ProgressUpdate) result;
        if (pgu != null && overheadView != null) {
            overheadView.setProgress (pgu.getPercent());
        }
    }

    /**
     * Called when when a clean mode has been finished;
     * The data of the CleanResult should be used to update the displayed views.
     * @param result        Contains the cleaned data
     */
    @Override
    public void onData(Object result)
    {
        String resultMsg = "";
        StorageCleanController.CleanResult cleanResult = (StorageCleanController.CleanResult) result;
        if (cleanResult != null) {
            // Failed files count toward the total. For example, 3 removed and 1 failed gives "3"
            // of "4".
            int totalCount = cleanResult.getRemovedCount() + cleanResult.getFailedCount();
            int removeCount = cleanResult.getRemovedCount();
            // The single-file message is used only when exactly one file was removed and none
            // failed.
            if(removeCount == 1 && removeCount == totalCount){
                resultMsg = String.format(getResources().getString(R.string.overhead_result19));
            }else {
                resultMsg = String.format(getResources().getString(R.string.overhead_result20), Integer.toString(removeCount), Integer.toString(totalCount));
            }
            cleanResult.setStatusText(resultMsg);
        }

        // Runs even when no result arrived, with an empty message.
        updateResults(resultMsg, "",0,0);
        mediaViewerCleaned = false;

        updateFooter();
    }

    /**
     * Updates the OverheadView with new values.
     */
    @Override
    protected void updateOverheadView(){
        // Prevent the OverheadActionView from updating the list when a file from the MediaViewAdapter has been cleaned.
        if(!mediaViewerCleaned) {
            super.updateOverheadView();
        }
    }

    /**
     * Called when a message is delivered to this class.
     * @param message        indicates the kind of message
     * @param data        contains optional additional information
     */
    @Override
    public void onMessage(String message, Object data)
    {
        // Always call the parent class first.
        super.onMessage (message, data);

        if (message.equals("ClickPopUpItem")) {
            // Only this exact popup item stops cleaning and closes the popup. Other ClickPopUpItem
            // data is left to the parent.
            if (data.equals("2130903114_2131624222")) {
                // Lets stop cleaning.
                loading = false;
                mediaViewerCleaned = false;
                if(cleanerTiles != null) {
                    cleanerTiles.deselectItems(StorageCleanController.ListType.SHRINKFILELIST);
                }
                setPopupVisible(false);
                BaseActivity.trackEvent(true, parentName, "Close_Shrink_PopUp", "XPopUpButton");
            }
        }
    }


    @Override
    public void setupRefreshButton(){
        // Get the ActionView.
        overheadView = (OverheadActionView) rootView.findViewById(R.id.overHeadAction_state);
        if (overheadView != null) {
            overheadView.setTitle (rootView.getResources().getString(R.string.overhead_action_type2));
            overheadView.setMessages(
                    rootView.getResources().getString(R.string.overhead_state4),
                    rootView.getResources().getString(R.string.overhead_state5),
                    rootView.getResources().getString(R.string.overhead_state6));

            // Set OverheadEventListener.
            overheadView.setStatusListener(host);

            overheadView.setEventListener(callbackForwarder);
            // Set first state.
            overheadView.setState (1);
        }

        super.setupRefreshButton();
    }

    /**
     * Updates the OverheadActionView with new values and restarts the refresh process.
     * @return    Returns whether the data was refreshed.
     */
    @Override
    public boolean isRefreshable ()
    {
        boolean refreshed = false;

        // A new scan is refused while a clean is loading.
        if (!loading) { // Do not load multiple times!

            // Indicate that the selection changed
            showingTotal = false;

            // Update the text of the overheadView
            updateOverheadText();

            if(cleanerTiles != null) {
                // The selection is cleared before the scan starts, and selectedCount is zeroed
                // only if the scan actually starts.
                clearSelection();
                if (cleanerTiles.requestList(StorageCleanController.ListType.SHRINKFILELIST)) {

                    // Share the health level with the other tiles.
                    if (statusSource != null) {
                        statusSource.setTileState(FragmentType.CACHELIST, healthLevel);
                        statusSource.setTileState(FragmentType.DOWNLOADLIST, healthLevel);
                        statusSource.setTileState(FragmentType.WASTELIST, healthLevel);
                        statusSource.setTileState(FragmentType.WHATSAPPLIST, healthLevel);
                        statusSource.setTileState(FragmentType.LARGEFILELIST, healthLevel);
                        statusSource.setTileState(FragmentType.SHRINKFILELIST, healthLevel);
                        statusSource.setTileState(FragmentType.UNINSTALLLIST, healthLevel);
                        statusSource.setTileState(FragmentType.STORAGECLEANERLIST, healthLevel);
                        statusSource.updateTile(FragmentType.STORAGECLEANERTILE, healthLevel);
                    }
                    showOverheadItem(1);
                    selectedCount = 0;
                    updateVisibility(true);
                    refreshed = true;
                }
            }
        }
        return refreshed;
    }

    /**
     * Executes cleaning action.
     * @return     Returns whether the call was executed
     */
    @Override
    public boolean isCleanMode()
    {
        boolean handledCleanButton = false;
        if (!loading && !refreshing) {
            // loading is set before the check so a second tap cannot open the popup twice. It is
            // reset when cleaning is not possible.
            loading = true;
            setPopupVisible(false);
            // The confirmation popup opens only with a non-empty list, at least one selected item,
            // and a controller that allows cleaning.
            if(cleanerTiles != null  && items != null && items.size()>0  && selectedCount > 0 && cleanerTiles.selectItems(StorageCleanController.ListType.SHRINKFILELIST)) {
                handledCleanButton = true;
                setPopupVisible(true);
            }
            else{
                loading = false;
            }
        }
        // Returns true only when the popup was shown.
        return handledCleanButton;
    }

    /**
     * AddItemListener that is called when an item was clicked (selected for cleaning or not)
     * @param view       view that has been clicked
     * @param index      index of clicked item
     */
    @Override
    public void onListItemClick (View view, int index)
    {
        // Indicate that the selection changed
        showingTotal = false;

        // Get the adapter of the ListView.
        if (adapter != null)
        {
            ItemData currentItem = (ItemData)adapter.getItem(index);
            if (currentItem != null) {
                // Switch visibility (meaning a selection for cleaning).
                ((ResultListAdapter)adapter).setItemChecked(index, view, !currentItem.getVisible());

                // Keep track of the visible items (meaning a selection for cleaning).
                updateSelectedCount(false, false);
            }
        }

        if (progressAnimating) {
            // A click during an animation marks a restart, so the bar is animated again from zero.
            pendingProgressUpdate = true;
        }

        updateFooter();
    }


    /**
     * AddItemListener called when an item of one of the lists is clicked.
     */
    public View.OnClickListener itemClickListener = new View.OnClickListener()
    {
        /**
         * AddItemListener called when an image is clicked.
         * @param view       View that was clicked to trigger this call.
         */
        @Override
        public void onClick (View view){
            BaseActivity.trackEvent(true, parentName, "Open_Details_From_" + fragmentName, "Button");
            // The view's tag must hold the item's Integer index into items. A tag of another type
            // throws a ClassCastException.
            Integer btnIndex = ((Integer) view.getTag());

            if (btnIndex != null && cleanerTiles != null) {
                // Out-of-range indexes are ignored, so a stale tag after the list shrinks does
                // nothing.
                if (items != null && btnIndex >= 0 && btnIndex < items.size()) {


                    // Get the current clicked item.
                    StorageCategory it = (StorageCategory) items.get(btnIndex);
                    // Store the clicked item in the cleanercontroller
                    cleanerTiles.setUserData(it);

                    // The scroll position is kept in the controller so the list can return to the
                    // same place after the media viewer.
                    cleanerTiles.setPendingCode(getFirstVisiblePosition());

                    // Open the media viewer.
                    if (actionMenu != null) {
                        // The clicked index is stored in the controller. cleanMediaViewerFile
                        // resets it to 0 when the list reloads.
                        cleanerTiles.setCleanedCount(btnIndex);
                        if (host != null) {
                            host.setOverlay(OverheadActionView.Status.NOTHING);
                            firstTransition = false;
                        }
                        actionMenu.onTypeChanged(pageKind, FragmentType.MEDIAVIEWER);
                    }
                }
            }
        }
    };


    /**
     * Sets the status object that shall be used to store the cleaning result.
     * @param status          Status object.
     */
    public void setStatusSource (StorageCleanController status){
        cleanerTiles = status;
    }

    /**
     * Reloads the file list if results are available and no scan is running.
     * @return true, if the file list was loaded
     */
    @Override
    protected boolean shouldRefresh() {
        boolean shouldRefresh = false;
        // onDataChanged below runs whether or not the list was reloaded.
        if(cleanerTiles.isLoaded(StorageCleanController.ListType.SHRINKFILELIST)&& !cleanerTiles.isCleaningList(StorageCleanController.ListType.SHRINKFILELIST)){
            loadFileList();
            shouldRefresh = true;
        }
        onDataChanged();
        return shouldRefresh;
    }

    /**
     * Called when the data is changed by a user action.
     */
    @Override
    protected void onDataChanged(){

        ButtonView cleanButton = (ButtonView) rootView.findViewById(R.id.buttonview_action_button);
        CircularProgressBar progressBar = (CircularProgressBar) rootView.findViewById(R.id.circularprogressbar_footer);

        // Update the components at the footer.
        if(cleanButton != null && adapter != null) {
            // An empty adapter shows the no-result text and the default footer buttons.
            if(adapter.getCount() == 0){
                setNoResultVisible (true);
                setupFooterButtons ();
            }
            else {
                if (selectedCount == 0) {
                    setupFooterButtons ();
                    // The progress bar is hidden when nothing is selected. animateProgress makes
                    // it visible again when a percentage above zero is drawn.
                    progressBar.setVisibility(View.INVISIBLE);
                } else if (selectedCount == adapter.getCount()) {
                    cleanButton.setText(rootView.getResources().getString(R.string.shrinkfilelist_cleanall));
                    String detailText = String.format(rootView.getResources().getString(R.string.shrinkfilelist_cleanall3),
                            Integer.toString(selectedCount));
                    cleanButton.setDetailText(detailText);
                } else if (selectedCount == 1) {
                    cleanButton.setText(rootView.getResources().getString(R.string.shrinkfilelist_cleanall));
                    cleanButton.setDetailText(rootView.getResources().getString(R.string.shrinkfilelist_cleanall1));
                } else {
                    cleanButton.setText(rootView.getResources().getString(R.string.shrinkfilelist_cleanall));
                    String detailText = String.format(rootView.getResources().getString(R.string.shrinkfilelist_cleanall2),
                            Integer.toString(selectedCount));
                    cleanButton.setDetailText(detailText);
                }
            }
        }
        else {
            setupFooterButtons ();
        }
    }

    /**
     * Specifies visibility actions.
     * @param visible will set the view visible if true
     */
    @Override
    protected void updateVisibility (boolean visible){
        super.updateVisibility(visible);
    }

    /**
     * Loads all files concerned with this activity.
     * The files are visualised in the Shrink list.
     */
    private void loadFileList()
    {
        if (cleanerTiles != null) {
            // Get the pictures.
            items = cleanerTiles.getItems(StorageCleanController.ListType.SHRINKFILELIST);
            if (items != null)
            {
                Activity context = getActivity();
                if (context != null && items.size() > 0) {
                    // Create the adapter object.
                    if (adapter == null) {
                        // Only the first load creates the adapter. Later loads reuse it and only
                        // re-sort and refresh.
                        selectedCount = items.size();
                        // Set the custom checkboxes to be deselected.
                        for (ItemData completeItem : items) {
                            if (completeItem.getVisible())
                                completeItem.setVisible(false);
                        }

                        // The adapter gets its own list of the same items, so changes to items are
                        // handed over through update() in applySort.
                        ArrayList sampleList = new ArrayList<>(items);
                        adapter = new AndroidStorageCleanerAdapter(context, sampleList, itemClickListener);

                        setListAdapter(adapter);
                    }
                    applySort();
                    adapter.reset();
                    adapter.notifyDataSetChanged();
                    setHeaderVisible(true);
                    updateOverheadText();
                    // Scroll back to the row saved before the media viewer opened.
                    scrollToPosition(cleanerTiles.consumePendingCode());
                }

                updateFooter();

                // Check if a file from the MediaViewer has been cleaned.
                cleanMediaViewerFile();
            }
        }
    }

    /**
     * Maps a SortOrder to its index.
     * @param pos         SortOrder
     */
    private int getSortIndex (SortOrder pos)
    {
        // The indexes 0 to 5 must stay in step with the cases in setSortMode.
        int sortIndex = 0;

        switch (pos) {
            case NAMEUP:
                sortIndex = 0;
                break;
            case NAMEDOWN:
                sortIndex = 1;
                break;
            case FILESIZEUP:
                sortIndex = 2;
                break;
            case FILESIZEDOWN:
                sortIndex = 3;
                break;
            case DATEUP:
                sortIndex = 4;
                break;
            case DATEDOWN:
                sortIndex = 5;
                break;
        }
        return sortIndex;
    }

    /**
     * Updates the sort mode of this cleaner list
     * @param pos         Index of the sort order
     */
    private void setSortMode (int pos)
    {
        if (cleanerTiles != null) {
            switch (pos) {
                case 0:
                    cleanerTiles.setSortOrder(StorageCleanController.ListType.SHRINKFILELIST, SortOrder.NAMEUP);
                    break;
                case 1:
                    cleanerTiles.setSortOrder(StorageCleanController.ListType.SHRINKFILELIST, SortOrder.NAMEDOWN);
                    break;
                case 2:
                    cleanerTiles.setSortOrder(StorageCleanController.ListType.SHRINKFILELIST, SortOrder.FILESIZEUP);
                    break;
                case 3:
                    cleanerTiles.setSortOrder(StorageCleanController.ListType.SHRINKFILELIST, SortOrder.FILESIZEDOWN);
                    break;
                case 4:
                    cleanerTiles.setSortOrder(StorageCleanController.ListType.SHRINKFILELIST, SortOrder.DATEUP);
                    break;
                case 5:
                    cleanerTiles.setSortOrder(StorageCleanController.ListType.SHRINKFILELIST, SortOrder.DATEDOWN);
                    break;
            }
        }
    }

    /**
     * Applies the selected sort mode.
     */
    private void applySort ()
    {
        // Size descending is set before the order is read back, so the switch below uses the order
        // stored in the controller.
        setSortMode( getSortIndex (SortOrder.FILESIZEDOWN));

        // Get the selected item order.
        if (cleanerTiles != null && adapter != null) {

            // Update the list order in ListAdapter.
            AndroidStorageCleanerAdapter tempAdapter = (AndroidStorageCleanerAdapter) adapter;
            switch (cleanerTiles.getSortOrder(StorageCleanController.ListType.SHRINKFILELIST))
            {
                case NAMEUP:
                    tempAdapter.sortItems(true, items);
                    break;
                case NAMEDOWN:
                    tempAdapter.sortItems(false, items);
                    break;
                case FILESIZEUP:
                    tempAdapter.sortBySize(true, items);
                    break;
                case FILESIZEDOWN:
                    tempAdapter.sortBySize(false, items);
                    break;
                case DATEUP:
                    tempAdapter.sortByName(true, items);
                    break;
                case DATEDOWN:
                    tempAdapter.sortByName(false, items);
                    break;
            }
            // The sorted items are handed to the adapter. Sorting alone does not change what the
            // adapter shows.
            tempAdapter.update(items);
        }
    }

    /**
     * Set a popup visible.
     */
    private void setPopupVisible(boolean visible) {
        if (popup != null) {
            // The content text is set on every call, including when the popup is hidden.
            popup.setPartText(PopupManager.PopupPart.POPUP_CONTENTTOPMIDDLE, R.string.shrinkfilelist_popup_content);
            popup.setShown(visible);
        }
    }

    /**
     * Cleans the file that has been compressed in the MediaViewer.
     */
    private void cleanMediaViewerFile(){
        if (cleanerTiles != null) {

            if (cleanerTiles.getCleanedCount() > 0) {
                // Reset the cleaned count.
                cleanerTiles.setCleanedCount(0);
            }

            // A busy controller marks a file chosen in the media viewer. Only that item is
            // selected, and the confirmation popup is opened through isCleanMode.
            if (cleanerTiles.isBusy()) {
                // Mark the file from the MediaViewer for cleaning.
                mediaViewerCleaned = true;
                WasteItem userData = (WasteItem) cleanerTiles.getUserData();
                if (userData != null) {
                    selectedCount = 1;
                    for (ItemData completeItem : items) {
                        completeItem.setVisible(false);
                    }
                    userData.setVisible(true);
                    isCleanMode();
                    // The busy flag is cleared so the next list load does not select the same file
                    // again.
                    cleanerTiles.setBusy(false);
                    BaseActivity.trackEvent(true, parentName, "Clean_MediaViewerFile_" + fragmentName, null);
                }
            }
        }
    }

    /**
     * Updates the OverheadActionView with new values.
     */
    private void updateOverheadText(){
        if (overheadView != null) {
            int totalCount = items.size();

            // With an empty list, the messages set in setupRefreshButton stay in place.
            if(totalCount > 0) {

                String pluralStr = String.format(rootView.getResources().getString(R.string.overhead_state19),
                        Integer.toString(totalCount));
                overheadView.setMessages(pluralStr, pluralStr, pluralStr);
            }
        }
    }

    /**
     * Updates the values of the footer.
     */
    private void updateFooter(){
        // Totals must be computed before the text and the percentage are read.
        computeTotals();
        TextView footerTextView = (TextView) rootView.findViewById(R.id.textView_footer);
        if (footerTextView != null) {
            // With nothing selected, or while a media viewer file is being cleaned, the footer
            // shows zero.
            if (showingTotal && selectedCount > 0 &&! mediaViewerCleaned){
                String allSize = sizeFormatter.format(remainingBytes);
                footerTextView.setText(String.format(TelrodorApp.getAppContext().getResources().getString(R.string.shrinkfilelist_usage), allSize));
            }
            else if (!showingTotal && selectedCount > 0 &&! mediaViewerCleaned){
                String allSize = sizeFormatter.format(selectedBytes);
                footerTextView.setText(String.format(TelrodorApp.getAppContext().getResources().getString(R.string.shrinkfilelist_usage), allSize));
            }
            else {
                String allSize = sizeFormatter.format(0);
                footerTextView.setText(String.format(TelrodorApp.getAppContext().getResources().getString(R.string.shrinkfilelist_usage), allSize));
            }
        }
        // Called on every footer update. The guards in animateProgress decide whether a new
        // animation actually starts.
        animateProgress();
    }

    /**
     * Calculates the values that will be shown as text in the footer, depending on if all or only the selected files should be shown.
     */
    private void computeTotals() {
        totalBytes = 0;
        remainingBytes = 0;
        selectedTotalBytes = 0;
        selectedBytes = 0;
        for (ItemData lc: items) {
            // An item counts as selected only while the view shows the selection. With
            // mediaViewerCleaned set, every item takes this branch and all four sums end at zero.
            if ((lc.getVisible() && !showingTotal) || mediaViewerCleaned) {
                if (selectedCount != 0 && !mediaViewerCleaned) {
                    selectedTotalBytes += ((StorageCategory) lc).getSize();
                    selectedBytes += ((StorageCategory) lc).getFreeBytes();
                }
                else {
                    // Resets all four sums, including totals added from earlier items in the loop.
                    totalBytes = 0;
                    remainingBytes = 0;
                    selectedTotalBytes = 0;
                    selectedBytes = 0;
                }
            }
            else {
                // Unselected items, or every item while showingTotal is true, feed the totals that
                // drive the footer and the percentage.
                totalBytes += ((StorageCategory) lc).getSize();
                remainingBytes += ((StorageCategory) lc).getFreeBytes();
            }
        }
    }

    /**
     * Initializes the values (style, color, text) of the progress bar that will be displayed in the footer.
     */
    private void setupProgressBar() {
        CircularProgressBar mCircularProgressBar = (CircularProgressBar) rootView.findViewById(R.id.circularprogressbar_footer);

        if (mCircularProgressBar != null) {
            float mtextSizeTitle =
                    getResources().getDimension(R.dimen.font_storage_title);

            float mtextSizeSubtitle =
                    getResources().getDimension(R.dimen.font_storage_subtitle);

            // Give the bar a visual feedback.
            mCircularProgressBar.setVisibility(View.VISIBLE);
            // Set the text size of the subtitle of the bar.
            mCircularProgressBar.setSubtitleTextSize((int) mtextSizeSubtitle);
            // Set the text size of the title of the bar.
            mCircularProgressBar.setTitleTextSize((int) mtextSizeTitle);

            // Set the typeface of the title of the bar.
            mCircularProgressBar.setTitleTypeFace(Typeface.create("sans-serif-medium",Typeface.NORMAL));

            // Set the typeface of the subtitle of the bar.
            mCircularProgressBar.setSubtitleTypeFace(Typeface.create("sans-serif-light",Typeface.NORMAL));
            // Set the shape of the progress bar (round or square).
            mCircularProgressBar.setCapStyle(Paint.Cap.ROUND);
            // Show the percentage of the progress bar.
            mCircularProgressBar.setShowDisplayPercentage(true);
            mCircularProgressBar.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.storage_stroke_width));
            mCircularProgressBar.setProgress1Color(getResources().getColor(R.color.circular_progress4_default));
            mCircularProgressBar.setTitleColor(getResources().getColor(R.color.circular_progress4_default));
            mCircularProgressBar.setSubTitle(getResources().getString(R.string.shrinkfilelist_circular_description));
            mCircularProgressBar.setSubTitleColor(getResources().getColor(R.color.circular_progress4_default));
        }
    }

    /**
     * Animates the progress bar that will be located in the footer.
     */
    private void animateProgress() {

        CircularProgressBar progressBar =
                (CircularProgressBar) rootView.findViewById(R.id.circularprogressbar_footer);

        // While an animation runs, getIsProgress1Running blocks a new start here. A pending update
        // is then picked up by the running animation's listener below.
        if (progressBar != null && !progressBar.getIsProgress1Running()
                && !progressBar.getIsProgress3Running() && (!progressAnimating || pendingProgressUpdate)) {
            progressAnimating = true;
            int percentage = 0;

            if (showingTotal && totalBytes > 0) {
                // Free bytes as a share of total size. For example, 30 MB free of 120 MB gives
                // round(3000 / 120) = 25. A zero total leaves the percentage at 0 and skips the
                // animation.
                percentage = Math.round(remainingBytes * 100 / totalBytes);
            }
            else if (!showingTotal && selectedTotalBytes > 0) {
                percentage = Math.round(selectedBytes * 100 / selectedTotalBytes);
            }

            // A result of 0% starts no animation, so progressAnimating keeps its current value.
            if (percentage > 0) {
                if (progressBar.getVisibility() == View.INVISIBLE) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                // Each animation runs from 0 to the target over 2000 ms, so the bar fills again
                // rather than moving from its last value.
                progressBar.setProgress1AnimationDuration(2000);
                progressBar.setShowProgress1Title(true);

                // Captured when this animation starts, so the restart below reuses this value
                // rather than recomputing it.
                final int targetPercentage = percentage;
                progressBar.animateProgress1(0, percentage, new CircularProgressBar.ProgressListener() {
                    @Override
                    public void onProgressStart() {
                    }

                    @Override
                    public void onProgressEnd() {
                        progressAnimating = false;
                    }

                    @Override
                    public void onProgressUpdate(int progress) {
                        // Set by onListItemClick while animating. The bar is restarted from zero
                        // once, and the flag is cleared so later ticks do not restart it again.
                        if (pendingProgressUpdate) {
                            pendingProgressUpdate = false;
                            // Cleared before restarting so the restarted animation's end callback
                            // is the one that ends the animating state.
                            progressAnimating = false;
                            progressBar.animateProgress1(0, targetPercentage, new CircularProgressBar.ProgressListener() {
                                @Override
                                public void onProgressStart() {
                                }

                                @Override
                                public void onProgressEnd() {
                                    progressAnimating = false;
                                }

                                @Override
                                public void onProgressUpdate(int progress) {
                                }
                            });
                        }
                    }
                });
            }
        }
    }
}
