package com.telrodor.simplitecapp.Tiles.AndroidPrivacyCleaner;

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
import com.telrodor.simplitecapp.Tiles.CleanerController;
import com.telrodor.simplitecapp.Tiles.TileContainerFragment;
import com.telrodor.simplitecapp.util.AppSettings;
import com.telrodor.simplitecapp.util.DatabaseHelper;
import telrodor.com.app.CleanStats;
import telrodor.com.app.ItemData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Detail list of browser items for the single package named by the attached CleanerController.
 * Until setTileManager is called, the fragment has no package and refuses to refresh.
 */
public class BrowserListFragment extends SortableListFragment
{
    /** {@link CleanerController} holding the tile object attached to the Fragment */
    protected CleanerController tileManager = null;

    /**
     * Stays empty until a tile manager is attached. shouldRefresh treats an empty name as "nothing
     * to load", and onData ignores every result until this matches.
     */
    private String packageName = "";

    /** Popup explaining how to clean the Chrome history manually */
    private PopupManager popup = null;

    private DatabaseHelper cleanerSettings = null;

    /**
     * Constructor initializes the fragment variables
     */
    public BrowserListFragment()
    {
        // Identity fields read by the base class and by the event tracking calls further down.
        pageKind = TileFragmentManager.FragmentType.ACTIVEBROWSERLIST;
        layoutResId = R.layout.fragment_detaillist;
        fragmentName = "BrowserList";
        parentName = "PrivacyCleaner";
    }

    /**
     * Creates a new view for the fragment activity
     * @param inflater A LayoutInflater object used to inflate any views
     * @param container A view group object that the view is part of
     * @param savedInstanceState A bundle object from the repository
     * @return The view of the fragment activity
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The base class builds rootView. It must run first, because setNoResultText and the
        // return below depend on it.
        super.onCreateView(inflater, container, savedInstanceState);

        //setup the no result  text in the listview
        setNoResultText(R.string.browserlist_no_founds);

        Activity activity = getActivity();
        if (activity != null)
        {
            // The popup is only built when an activity exists. Without one, popup stays null and
            // every show or hide call becomes a no-op.
            popup = new PopupManager(activity, R.id.relLayout_popup_container, R.layout.popup_chromemanual_dialog, callbackForwarder, new ArrayList<PopupManager.PopupPart>(Arrays.asList(PopupManager.PopupPart.POPUP_HEADERLEFT, PopupManager.PopupPart.POPUP_HEADERMIDDLE, PopupManager.PopupPart.POPUP_HEADERRIGHT, PopupManager.PopupPart.POPUP_CONTENTTOP, PopupManager.PopupPart.POPUP_CONTENTTOPMIDDLE, PopupManager.PopupPart.POPUP_CONTENTBOTTOM1)));
            popup.setPartText(PopupManager.PopupPart.POPUP_HEADERMIDDLE, R.string.privacy_cleaner_chromepopup_header);
            popup.setPartText(PopupManager.PopupPart.POPUP_CONTENTTOPMIDDLE, R.string.chrome_manual_clean);

            ButtonView open = null;
            View popupContent = popup.getView();
            if (popupContent != null)
            {
                open = (ButtonView) popupContent.findViewById(R.id.buttonview_popup_chromebutton);
                if (open != null)
                {
                    open.setClickListener(new ButtonClickListener() {
                        @Override
                        public void onClick()
                        {
                            //Hide the dialog and open chrome
                            setChromePopupVisible(false);
                            // The popup is hidden before leaving for Chrome, so it is not still
                            // showing when the user returns.
                            PrivacyCleaner.openChromeHistory(getActivity(), statusSource);
                            BaseActivity.trackEvent(true, parentName, "Start_Open_ChromeHistory", fragmentName + "_PopUpButton");
                        }
                    });
                }

                ButtonView close = (ButtonView)popupContent.findViewById(R.id.buttonview_disablechrome_btn);
                if (close != null)
                {
                    close.setClickListener(new ButtonClickListener() {
                        @Override
                        public void onClick()
                        {
                            //Disable display of the chrome dialog and hide the dialog
                            setChromePopupVisible(false);
                            // Besides hiding the popup, this stores the user's choice in the
                            // shared AppSettings instance, so it outlives this fragment.
                            AppSettings.getInstance().setNotify(false);

                            BaseActivity.trackEvent(true, parentName, "CloseAndDisable_ChromeManuel_PopUp", fragmentName + "_PopUpButton");
                        }
                    });
                }
            }
        }

        return(rootView);
    }

    /**
     * Pause the work of the fragment
     */
    @Override
    public void onPause()
    {
        super.onPause();

        //If the cleaner controller is not null, inform it of the fragment's pausing
        if (tileManager != null)
        {
            // Without a tile manager there is nothing to pause. The base class onPause has already
            // run at this point.
            tileManager.deselectCategory(CleanerController.CleanerCategory.BROWSERLIST);
        }
    }

    /**
     * Clean up the fragment when destroyed
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        //Hide the dialog popup if it is not null
        if (popup != null)
        {
            // Hides the popup so it does not stay on screen after the fragment is gone.
            popup.setShown(false);
        }
    }

    /**
     * Initialize any variables or objects when a page kind is set
     * @param pageKind The kind of page to be made the current page
     */
    @Override
    public void onPageKindSet(TileFragmentManager.FragmentType pageKind)
    {
        //If the tile manager is not null, set the page kind with the parent class method
        if (tileManager != null)
        {
            // The page kind is ignored until a tile manager is attached, so setting it earlier has
            // no effect.
            super.onPageKindSet(pageKind);
        }
    }

    /**
     * tells whether or not the fragment has started in such a way that the back button can be allowed
     * @return True if the back button is allowed when viewing this fragment, false otherwise
     */
    @Override
    public boolean isBackAllowed()
    {
        boolean backAllowed = true;
        // Back is allowed only when a tile manager exists and the browser category is both ready
        // and idle. A missing manager counts as busy. Allowing back also refreshes the action
        // button as a side effect.
        if ((tileManager != null) && tileManager.isScanned(CleanerController.CleanerCategory.BROWSERLIST) && (!tileManager.isCleaning(CleanerController.CleanerCategory.BROWSERLIST)))
        {
            onDataChanged();
        }
        else
        {
            backAllowed = false;
        }

        return(backAllowed);
    }

    /**
     * Update the fragment when results are received
     * @param result The result received from a callback or other data retrieval methods
     */
    @Override
    public void onResultReceived(Object result)
    {
        // Any non-null result that is not a CleanProgressEvent throws here. A null result, or a
        // missing overhead view, is ignored.
        CleanerController.CleanProgressEvent event = (CleanerController.CleanProgressEvent)result;
        if ((event != null) && (overheadView != null))
        {
            double progress = event.getPercent();
            //Update the progress view
            overheadView.setProgress(progress);
        }
    }

    /**
     * Handles a clean result for an item
     * @param data The result data
     */
    @Override
    public void onData(Object data)
    {
        CleanerController.CleanerItemResult result = (CleanerController.CleanerItemResult)data;
        // Only results for this fragment's package are shown. Results for other browsers pass
        // through unchanged.
        if ((result != null) && result.getTarget().equals(packageName))
        {
            String message;
            int count = result.getCount();
            // Exactly one item uses the singular text. Every other count, including 0, goes into
            // the formatted plural text, e.g. 7 gives a message containing "7".
            if (count == 1)
            {
                message = rootView.getResources().getString(R.string.overhead_result4);
            }
            else
            {
                message = String.format(rootView.getResources().getString(R.string.overhead_result5), Integer.toString(count));
            }

            //Update the result of the clean view
            result.setLabel(message);
            // The message is stored on the result first, so the result object carries the same
            // text that the overhead view shows.
            updateResults(message, "", 0, 0);
        }
    }

    /**
     * Handles messages received from callbacks
     * @param message The message to be passed to the onMessage method
     * @param sender An object representing the sender of the message.  The type of the message depends on the type of sender
     */
    @Override
    public void onMessage(String message, Object sender)
    {
        super.onMessage(message, sender);

        //When the progress animation finishes for chrome, display the popup if the settings allow it
        if (message.equals("ProgressAnimationFinished"))
        {
            // The manual-clean popup is shown only for Chrome, only after the progress animation
            // has finished, and only if the stored stats say it is visible.
            if (packageName.equals("com.android.chrome"))
            {
                CleanStats stats = AppSettings.getInstance().getSettings();
                if ((stats != null) && (stats.getVisible() == true))
                {
                    setChromePopupVisible(true);
                }
            }
        }
        else if (message.equals("ClickPopUpItem"))
        {
            // Only this exact sender string closes the popup. Other popup items are left to the
            // base class call above.
            if (sender.equals("2130903113_2131624222"))
            {
                setChromePopupVisible(false);
                BaseActivity.trackEvent(true, parentName, "Close_ChromeManuel_PopUp", fragmentName + "_XPopUpButton");
            }
        }
    }

    /**
     * Setup the refresh button for the list fragment for Android Privacy Cleaner devices
     */
    @Override
    public void setupRefreshButton()
    {
        // The overhead view is configured before the base class setup runs, so that setup sees the
        // title, messages and listeners already in place.
        overheadView = (OverheadActionView)rootView.findViewById(R.id.overHeadAction_state);

        //If overhead view isn't null, set the title, messages, event listener, status listener, and state of the view
        if (overheadView != null)
        {
            overheadView.setTitle(rootView.getResources().getString(R.string.overhead_action_type3));
            overheadView.setMessages(rootView.getResources().getString(R.string.overhead_state7), rootView.getResources().getString(R.string.overhead_state8), rootView.getResources().getString(R.string.overhead_state9));
            overheadView.setEventListener(callbackForwarder);
            overheadView.setStatusListener(host);
            // The view starts in state 1. isCleanMode later switches to overhead item 2 when
            // cleaning begins.
            overheadView.setState(1);
        }

        super.setupRefreshButton();
    }

    /**
     * Resets the browser list so it can be refreshed
     * @return True if the list was reset, false otherwise
     */
    @Override
    public boolean isRefreshable()
    {
        boolean cleaning = true;

        //If the tile manager isn't null, try to reset the browser list category
        if (tileManager != null)
        {
            // The selection is cleared even when the reset below fails, so a failed refresh still
            // leaves nothing selected.
            clearSelection();
            if (tileManager.requestScan(CleanerController.CleanerCategory.BROWSERLIST))
            {
                if (statusSource != null)
                {
                    // This reports the ABSTRACTBROWSERLIST kind with the current health level.
                    // refreshList reports ACTIVEBROWSERLIST instead.
                    statusSource.setTileState(TileFragmentManager.FragmentType.ABSTRACTBROWSERLIST, healthLevel);
                }

                updateOverheadView();
                // Zeroed after updateOverheadView, so that call still sees the previous count.
                selectedCount = 0;
                updateVisibility(true);
            }
            else
            {
                cleaning = false;
            }
        }
        else
        {
            cleaning = false;
        }

        return(cleaning);
    }

    /**
     * Clean the system
     * @return True if the cleaning was started
     */
    @Override
    public boolean isCleanMode()
    {
        boolean started = false;
        // If any load, refresh or clean is in progress, this returns false and changes no state.
        if ((loading == true) || (refreshing == true) || (cleaning == true))
        {
        }
        else
        {
            // Set before the checks, so no second clean can start meanwhile. It is cleared here
            // only when cleaning does not start.
            loading = true;
            if ((tileManager != null) && (items != null) && (items.size() > 0) && (selectedCount > 0) && (tileManager.selectCategory(CleanerController.CleanerCategory.BROWSERLIST)))
            {
                started = true;

                //Change the tile text and begin the cleaning for checked items
                healthLevel = TileContainerFragment.TileState.NORMAL;

                showOverheadItem(2);

                //If the count of items is the same as the selected count
                if (selectedCount == items.size())
                {
                    // When every item is selected, all items are marked visible and the clean is
                    // started with the all-items flag set to true. A partial selection passes
                    // false.
                    for (ItemData item : items)
                    {
                        item.setVisible(true);
                    }
                    tileManager.cleanCategory(CleanerController.CleanerCategory.BROWSERLIST, true, packageName);
                }
                else
                {
                    tileManager.cleanCategory(CleanerController.CleanerCategory.BROWSERLIST, false, packageName);
                }
            }
            else
            {
                loading = false;
            }
        }

        return(started);
    }

    /**
     * Toggles the selection of a clicked list item
     */
    @Override
    public void onListItemClick(View view, int position)
    {
        if ((adapter != null) && (position > 0))
        {
            // Clicked positions run one ahead of adapter indices, in line with the sort header
            // added in refreshList: position 1 is adapter item 0. The header itself selects
            // nothing.
            ItemData data = (ItemData) adapter.getItem(position - 1);
            if (data != null)
            {
                ((ResultListAdapter)adapter).setItemChecked(position - 1, view, !data.getVisible());
                //Show the number of items selected
                updateSelectedCount(false, false);
            }
        }
    }

    /**
     * Refresh the list if it needs refreshing
     */
    @Override
    protected boolean shouldRefresh()
    {
        boolean refresh = true;

        // Returns true only when a package is known and the category is ready and idle. With an
        // empty package name the tile manager is never touched.
        if (! packageName.isEmpty())
        {
            if ((tileManager.isScanned(CleanerController.CleanerCategory.BROWSERLIST) == true) && (tileManager.isCleaning(CleanerController.CleanerCategory.BROWSERLIST) == false))
            {
                refreshList();
            }
            else
            {
                refresh = false;
            }

            // The action button is updated whether or not the list was reloaded.
            onDataChanged();
        }
        else
        {
            refresh = false;
        }

        return(refresh);
    }

    /**
     * Attaches the cleaner controller and takes the package name from it
     * @param tileManager TileManager object for Android Privacy Cleaner devices
     */
    public void setTileManager(CleanerController tileManager)
    {
        this.tileManager = tileManager;
        if (this.tileManager != null)
        {
            // The package name is taken once, at attach time. Passing null keeps the previous
            // package name.
            packageName = this.tileManager.getSearchText();
        }
    }

    /**
     * Refreshes the items in the list
     */
    private void refreshList()
    {
        if (tileManager != null)
        {
            //Reload items for this package and send feedback to the status view
            items = tileManager.getCategoryItems(packageName);
            // Health is BAD when any item was found and GOOD when none was, e.g. 3 items gives
            // BAD. It is only published when a host is present.
            if (items != null)
            {
                if (host != null)
                {
                    if (items.size() > 0)
                    {
                        healthLevel = TileContainerFragment.TileState.BAD;
                    }
                    else
                    {
                        healthLevel = TileContainerFragment.TileState.GOOD;
                    }
                    if (statusSource != null)
                    {
                        statusSource.setTileState(TileFragmentManager.FragmentType.ACTIVEBROWSERLIST, healthLevel);
                    }
                }

                Activity thisActivity = getActivity();
                // The list is only built with an activity and at least one item. Otherwise the
                // else branch chooses the empty-list text.
                if ((thisActivity != null) && (items.size() > 0))
                {
                    //If the adapter if null, create and init it.  Otherwise, just refresh the items
                    if (adapter == null)
                    {
                        // On first creation every item starts with its visible flag cleared, and
                        // the selected count is set to the full item count.
                        selectedCount = items.size();
                        for (ItemData one : items)
                        {
                            if (one.getVisible() == true)
                            {
                                one.setVisible(false);
                            }
                        }
                        // The adapter gets its own copy of the list. sortAdapter then replaces its
                        // items with the fragment's sorted list.
                        ArrayList<ItemData> source = new ArrayList<ItemData>(items);
                        adapter = new BrowserListAdapter(thisActivity, source);

                        // Sorting happens before the header is added, so the spinner's starting
                        // index matches the stored sort order.
                        sortAdapter();

                        //Sort options for the header spinner
                        List<String> headers = new ArrayList<String>();
                        // The header order must match getSortIndex and applySortOrder. Index 0 is
                        // NAMEUP and index 7 is CALLSDOWN; reordering these lines without changing
                        // both switches selects the wrong sort.
                        headers.add(rootView.getResources().getString(R.string.android_cleaner_popup_sortvalue1));
                        headers.add(rootView.getResources().getString(R.string.android_cleaner_popup_sortvalue2));
                        headers.add(rootView.getResources().getString(R.string.android_cleaner_popup_sortvalue33));
                        headers.add(rootView.getResources().getString(R.string.android_cleaner_popup_sortvalue34));
                        headers.add(rootView.getResources().getString(R.string.android_cleaner_popup_sortvalue11));
                        headers.add(rootView.getResources().getString(R.string.android_cleaner_popup_sortvalue12));
                        headers.add(rootView.getResources().getString(R.string.android_cleaner_popup_sortvalue31));
                        headers.add(rootView.getResources().getString(R.string.android_cleaner_popup_sortvalue32));
                        addSortHeader(R.layout.listview_sortheader, headers, getSortIndex(tileManager.getSortOrder(CleanerController.CleanerCategory.BROWSERLIST)), sortListener);

                        setListAdapter(adapter);
                    }

                    // Runs on every refresh, so reloaded items keep the stored order. On first
                    // creation the items are sorted twice.
                    sortAdapter();

                    adapter.reset();
                    adapter.notifyDataSetChanged();

                    //Show the header layout if not already shown
                    setHeaderVisible(true);
                }
                else
                {
                    //No items found in the browser history or an unsupported package
                    BrowserCategory browser = tileManager.getCategory(packageName);
                    // The "not supported" text appears only when the browser category exists and
                    // is unchecked. A missing category falls back to the no-results text.
                    if ((browser != null) && (browser.isChecked() == false))
                    {
                        //Not supported
                        setNoResultText(R.string.browserlist_not_supported);
                    }
                    else
                    {
                        setNoResultText(R.string.browserlist_no_founds);
                    }
                }
            }
        }
    }

    /**
     * Returns the index of the passed sort order
     * @param order SortOrder to be converted to an integer
     * @return The integer value of the sort order
     */
    private int getSortIndex(SortOrder order)
    {
        int sort = 0;
        // Inverse of applySortOrder. Any order not listed maps to index 0. A null order throws, as
        // a switch on a null enum always does.
        switch (order)
        {
            case NAMEDOWN:
                sort = 1;
                break;
            case TYPEUP:
                sort = 2;
                break;
            case TYPEDOWN:
                sort = 3;
                break;
            case DATEUP:
                sort = 4;
                break;
            case DATEDOWN:
                sort = 5;
                break;
            case CALLSUP:
                sort = 6;
                break;
            case CALLSDOWN:
                sort = 7;
                break;
            case NAMEUP:
            default:
                sort = 0;
                break;
        }

        return(sort);
    }

    /**
     * Applies the passed sort index to the tile manager's browser list
     * @param sortIndex The integer representing the sort to apply to the adapter
     */
    private void applySortOrder(int sortIndex)
    {
        if (tileManager != null)
        {
            // An index outside 0 to 7 leaves the stored order unchanged.
            switch (sortIndex)
            {
                case 1:
                    tileManager.setSortOrder(CleanerController.CleanerCategory.BROWSERLIST, SortOrder.NAMEDOWN);
                    break;
                case 2:
                    tileManager.setSortOrder(CleanerController.CleanerCategory.BROWSERLIST, SortOrder.TYPEUP);
                    break;
                case 3:
                    tileManager.setSortOrder(CleanerController.CleanerCategory.BROWSERLIST, SortOrder.TYPEDOWN);
                    break;
                case 4:
                    tileManager.setSortOrder(CleanerController.CleanerCategory.BROWSERLIST, SortOrder.DATEUP);
                    break;
                case 5:
                    tileManager.setSortOrder(CleanerController.CleanerCategory.BROWSERLIST, SortOrder.DATEDOWN);
                    break;
                case 6:
                    tileManager.setSortOrder(CleanerController.CleanerCategory.BROWSERLIST, SortOrder.CALLSUP);
                    break;
                case 7:
                    tileManager.setSortOrder(CleanerController.CleanerCategory.BROWSERLIST, SortOrder.CALLSDOWN);
                    break;
                case 0:
                    tileManager.setSortOrder(CleanerController.CleanerCategory.BROWSERLIST, SortOrder.NAMEUP);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sort the adapter data
     */
    private void sortAdapter()
    {
        if ((tileManager != null) && (adapter != null))
        {
            // The fragment's items list is sorted in place and then handed to the adapter. An
            // unknown order leaves the items unsorted but still sets them.
            BrowserListAdapter browseAdapter = (BrowserListAdapter)adapter;
            SortOrder order = tileManager.getSortOrder(CleanerController.CleanerCategory.BROWSERLIST);
            switch (order)
            {
                case NAMEUP:
                    browseAdapter.sortItems(true, items);
                    break;
                case NAMEDOWN:
                    browseAdapter.sortItems(false, items);
                    break;
                case TYPEUP:
                    browseAdapter.sortByType(true, items);
                    break;
                case TYPEDOWN:
                    browseAdapter.sortByType(false, items);
                    break;
                case DATEUP:
                    browseAdapter.sortByDate(true, items);
                    break;
                case DATEDOWN:
                    browseAdapter.sortByDate(false, items);
                    break;
                case CALLSUP:
                    browseAdapter.sortByCalls(true, items);
                    break;
                case CALLSDOWN:
                    browseAdapter.sortByCalls(false, items);
                    break;
                default:
                    break;
            }

            browseAdapter.setItems(items);
        }
    }

    /**
     * Change the listener for spinners for sort spinners
     */
    public AdapterView.OnItemSelectedListener sortListener = new AdapterView.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            //If not busy, set the cleaning to true.  Then, if the adapter's count is greater than 1 and not loading on start, set up the sort order to use.
            if ((cleaning != true) && (loading != true) && (refreshing != true))
            {
                // The cleaning flag doubles as a guard against re-entry while sorting, and it is
                // released below on every path.
                cleaning = true;
                // With one item or fewer there is nothing to reorder. The first callback while
                // loadOnStart is set only clears that flag and does not sort.
                if ((adapter != null) && (adapter.getCount() > 1) && (loadOnStart == false))
                {
                    BaseActivity.trackEvent(true, parentName, "Sort_DetailListItems_" + fragmentName, "Spinner");

                    applySortOrder(position);
                    sortAdapter();
                    adapter.notifyDataSetChanged();
                }
                else if (loadOnStart == true)
                {
                    loadOnStart = false;
                }

                //Release the busy flag
                cleaning = false;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
        }
    };

    /**
     * Shows or hides the Chrome popup
     */
    private void setChromePopupVisible(boolean visible)
    {
        // Does nothing when no activity existed at view creation.
        if (popup != null)
        {
            popup.setShown(visible);
        }
    }

    /**
     * Setup the action buttons, if they are visible
     */
    @Override
    protected void onDataChanged()
    {
        //Only works if the action button and the adapter exist
        ButtonView actionButton = (ButtonView)rootView.findViewById(R.id.buttonview_action_button);
        // Without the action button or the adapter, only the footer buttons are set up.
        if ((actionButton != null) && (adapter != null))
        {
            if (adapter.getCount() == 0)
            {
                //Nothing found
                setNoResultVisible(true);
                setupFooterButtons();
            }
            else
            {
                // The all-selected check comes before the single-item check, so a one-item list
                // with that item selected shows the "clean all" detail text, not the single-item
                // one.
                if (selectedCount == 0)
                {
                    //Nothing selected
                    setupFooterButtons();
                }
                else if (selectedCount == adapter.getCount())
                {
                    //All items selected
                    actionButton.setText(rootView.getResources().getString(R.string.browserlist_cleanall));
                    actionButton.setDetailText(String.format(rootView.getResources().getString(R.string.browserlist_cleanall3), Integer.toString(selectedCount)));
                }
                else if ((selectedCount == 1))
                {
                    //A single item selected
                    actionButton.setText(rootView.getResources().getString(R.string.browserlist_cleanall));
                    actionButton.setDetailText(rootView.getResources().getString(R.string.browserlist_cleanall1));
                }
                else
                {
                    //Several items selected
                    actionButton.setText(rootView.getResources().getString(R.string.browserlist_cleanall));
                    actionButton.setDetailText(String.format(rootView.getResources().getString(R.string.browserlist_cleanall2), Integer.toString(selectedCount)));
                }
            }
        }
        else
        {
            setupFooterButtons();
        }
    }
}
