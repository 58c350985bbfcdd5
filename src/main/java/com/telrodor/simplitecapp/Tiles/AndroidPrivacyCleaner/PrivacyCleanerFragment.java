/*
 * Shows a privacy cleaner list whose row 0 is call data, row 1 is GPS data and each later row is
 * one browser category, and drives scanning and cleaning of those rows through a
 * CleanerController. onCreateView creates the two fixed rows and the adapter; setCleanerManager
 * appends browser rows only once exactly those two rows exist, so it must run after the first
 * onCreateView. isRefreshable requests scans, and results reach onData and onPageKindSet, which
 * refresh per-row counts, the tile health level and the clean-all footer button. Cleaning runs for
 * one row (onListItemSelected) or for all call and browser rows (isCleanMode), locked by loading,
 * refreshing and cleaning2 until "AnimationFinished" arrives. onResume runs a two-pass
 * runtime-permission flow, and two popups offer a manual Chrome history clean and a storage
 * permission request.
 */
package com.telrodor.simplitecapp.Tiles.AndroidPrivacyCleaner;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.GUI.AppListAdapter;
import com.telrodor.simplitecapp.GUI.BaseActivity;
import com.telrodor.simplitecapp.GUI.BaseListFragment;
import com.telrodor.simplitecapp.GUI.ButtonClickListener;
import com.telrodor.simplitecapp.GUI.ButtonView;
import com.telrodor.simplitecapp.GUI.ItemViewConfig;
import com.telrodor.simplitecapp.GUI.OverheadActionView;
import com.telrodor.simplitecapp.GUI.ParcelableItem;
import com.telrodor.simplitecapp.GUI.PopupManager;
import com.telrodor.simplitecapp.GUI.PopupManager.PopupPart;
import com.telrodor.simplitecapp.GUI.TelrodorApp;
import com.telrodor.simplitecapp.GUI.TileFragmentManager.FragmentType;
import com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner.AppUninstallManager;
import com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner.StorageCleaner;
import com.telrodor.simplitecapp.Tiles.CleanerController;
import com.telrodor.simplitecapp.Tiles.CleanerController.CleanProgressEvent;
import com.telrodor.simplitecapp.Tiles.CleanerController.CleanerCategory;
import com.telrodor.simplitecapp.Tiles.CleanerController.CleanerItemResult;
import com.telrodor.simplitecapp.Tiles.TileContainerFragment.TileState;
import com.telrodor.simplitecapp.util.AppSettings;
import com.telrodor.simplitecapp.util.DatabaseHelper;

import java.util.ArrayList;
import java.util.Arrays;

import telrodor.com.app.CleanStats;
import telrodor.com.app.ItemData;
import telrodor.com.app.StoragePaths;

/**
 * The adapter rows follow a fixed layout that the whole class relies on: index 0 is the call row,
 * index 1 the GPS row, and indexes 2 and up are browser rows, which is why many loops start at 2.
 */
public class PrivacyCleanerFragment extends BaseListFragment {

    /**
     * Stays null until setCleanerManager is called; every scan, clean and summary path checks it
     * first, so the list can be shown before a controller exists.
     */
    protected CleanerController cleanerManager = null;
    /**
     * Sum of PrivacyGroup counts over the selected call-log items, set by updateCallSummary; reset
     * to 0 when a call scan starts or the call row is opened.
     */
    private int callCount = 0;
    /**
     * Total item count over all browser categories, set by updateBrowserSummary; together with
     * callCount it decides whether clean-all does anything.
     */
    private int browserCount = 0;
    /**
     * Number of selected GPS items rather than a sum of counts; it affects the health level but is
     * left out of the clean-all total and the footer button count.
     */
    private int gpsCount = 0;
    /**
     * True only during a clean-all run started by isCleanMode; it switches onResultReceived and
     * onData from single-category progress to progress summed across rows, and is cleared on
     * "AnimationFinished" or when nothing was started.
     */
    private boolean cleaning2 = false;
    /**
     * Running sum of result counts from onData during a clean-all run; shown as the final result
     * once every participating row has reported.
     */
    private int progressDone = 0;
    /**
     * Number of rows taking part in a clean-all run; onResultReceived divides the summed row
     * percents by it and onData compares the count of finished rows against it.
     */
    private int progressTotal = 0;
    /**
     * Reference to this fragment, passed to AppUninstallManager.openAppDetails when a browser row
     * with no items is opened.
     */
    private Fragment fragment = null;

    private PopupManager chromePopup = null;
    private PopupManager permissionPopup = null;

    private DatabaseHelper privacySettings = null;
    /**
     * Set when a Chrome row with items is cleaned; consumed on "ProgressAnimationFinished" to show
     * the Chrome popup once the cleaning animation ends.
     */
    private boolean chromeOpenPending = false;
    /**
     * Set in onResume when call-log or contacts permissions are missing and a request is shown;
     * the next onResume reads the outcome, tracks it and clears the flag.
     */
    private boolean callPermissionPending = false;
    /**
     * Storage counterpart of callPermissionPending, set and cleared in the same two onResume
     * passes.
     */
    private boolean storagePermissionPending = false;
    /**
     * Keeps the storage permission popup to at most one appearance per fragment instance.
     */
    private boolean permissionPromptShown = false;
    /**
     * Set by the popup's request button so that the following onResume reports whether the user
     * allowed or denied the storage access.
     */
    private boolean storagePermissionRequested = false;
    /**
     * Refreshed at the start of each onResume; onPageKindSet shows the permission popup only while
     * it is false.
     */
    private boolean storagePermissionGranted = false;

	/*
     * Contructor with basic settings
	 */

    public PrivacyCleanerFragment() {

        super();
        // The captured reference is what openAppDetails receives, instead of whatever this means
        // inside an anonymous listener.
        fragment = this;
        this.pageKind = FragmentType.PRIVACYCLEANERLIST;
        layoutResId = R.layout.fragment_segmentlist;
        fragmentName = "PrivacyCleaner";

        this.parentName = "PrivacyCleaner";

    }

	/*
     * OnCreateView-method with overhead handling
	 */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Base setup runs before rootView is read by addListHeader and the popups and returned at
        // the end.
        super.onCreateView(inflater, container, savedInstanceState);

        // A recreated view never carries over aggregate clean-all progress mode.
        cleaning2 = false;
        // With a controller already present the view is being rebuilt, so any category still
        // scanning or cleaning has its row set back to a zero count until new results arrive.
        if (cleanerManager != null) {
            if (cleanerManager.isStarted(CleanerCategory.CALLLIST) || cleanerManager.isCleaning(CleanerCategory.CALLLIST) || cleanerManager.isRequested(CleanerCategory.CALLLIST)) {
                callCount = 0;
                if (adapter != null) {
                    ((AppListAdapter) adapter).updateItem(0, TelrodorApp.getAppContext().getResources().getString(R.string.android_privacy_cleanerlist_header2), "0", "", "", true, true);
                }
            }
            if (cleanerManager.isStarted(CleanerCategory.BROWSERLIST) || cleanerManager.isCleaning(CleanerCategory.BROWSERLIST) || cleanerManager.isRequested(CleanerCategory.BROWSERLIST)) {
                browserCount = 0;
                if (adapter != null) {
                    // Browser rows start at index 2; above API level 22 their count text is left
                    // blank, below it they show the header text and "0".
                    for (int i = 2; i < adapter.getCount(); i++) {
                        if (Build.VERSION.SDK_INT > 22) {
                            ((AppListAdapter) adapter).updateItem(i, "", "", "", "", true, true);
                        } else {
                            ((AppListAdapter) adapter).updateItem(i, TelrodorApp.getAppContext().getResources().getString(R.string.android_privacy_cleanerlist_header2), "0", "", "", true, true);
                        }

                    }
                }
            }
            if (cleanerManager.isStarted(CleanerCategory.GPSDATALIST) || cleanerManager.isCleaning(CleanerCategory.GPSDATALIST) || cleanerManager.isRequested(CleanerCategory.GPSDATALIST)) {
                gpsCount = 0;
                if (adapter != null) {
                    ((AppListAdapter) adapter).updateItem(1, TelrodorApp.getAppContext().getResources().getString(R.string.android_privacy_cleanerlist_header2), "0", "", "", true, true);
                }
            }
        } else {
            // Rows are created only when the list is empty, so rebuilding the view never
            // duplicates them; exactly two are added, which setCleanerManager checks before adding
            // browser rows.
            if (items.size() == 0) {
                // Add items in defined order

                items.add(new ParcelableItem(
                        "call",
                        String.valueOf(R.drawable.icon_telephone),
                        TelrodorApp
                                .getAppContext()
                                .getResources()
                                .getString(
                                        R.string.android_privacy_cleanerlist_header1),
                        getResources()
                                .getString(
                                        R.string.android_privacy_cleanerlist_item_description1),
                        TelrodorApp
                                .getAppContext()
                                .getResources()
                                .getString(
                                        R.string.android_privacy_cleanerlist_header2),
                        "0", "", "",
                        true, true));

                // The GPS row must be second because index 1 is treated as GPS throughout, for
                // example skipped in clean-all progress and ignored by onListItemSelected.
                items.add(new ParcelableItem(
                        "GPS",
                        String.valueOf(R.drawable.icon_gps_cleaner),
                        TelrodorApp
                                .getAppContext()
                                .getResources()
                                .getString(
                                        R.string.android_privacy_cleanerlist_header3),
                        getResources()
                                .getString(
                                        R.string.android_privacy_cleanerlist_item_description5),
                        TelrodorApp
                                .getAppContext()
                                .getResources()
                                .getString(
                                        R.string.android_privacy_cleanerlist_header2),
                        "0", "", "",
                        true, true));
            }
        }

        // Maps each row to the segment list item layout: icon, two header and two description text
        // views, an action button with its progress bar, and a details image.
        ItemViewConfig config = new ItemViewConfig(R.layout.listitem_segmentlist,
                R.id.relLayout_listitem, R.id.imageView_listitem_image, -1,
                new Integer[]{R.id.textView_listitem_contentheader1, R.id.textView_listitem_contentheader2, 0}, new Integer[]{
                R.id.textView_listitem_contentdescription1, R.id.textView_listitem_contentdescription2, 0}, null,
                R.id.relLayout_listitem_action,
                R.id.imageButton_listitem_actionimage,
                R.id.progressBar_listitem_actionprogress,
                R.id.imageView_listitem_details);

        // Declared final because the permission request button's listener captures it.
        final Activity activity = getActivity();
        if (activity != null) {

            // This local list copies the field, so rows added to the field later only reach the
            // adapter through adapter.setItems, as setCleanerManager does.
            ArrayList<ItemData> items = new ArrayList<ItemData>(
                    this.items);
            adapter = new AppListAdapter(activity, config, items,
                    itemClickListener);
            adapter.setColumnWidths(getResources().getDimensionPixelOffset(R.dimen.listitem_min_width1_3), getResources().getDimensionPixelOffset(R.dimen.listitem_min_width2_5), 0);

            // The header is added before setListAdapter, which older Android ListView versions
            // require; it shifts click positions by one, which onListItemClick accounts for.
            addListHeader(R.layout.listview_segmentheader);

            setListAdapter(adapter);

            // setup chrome popup
            ArrayList<PopupPart> partIds = new ArrayList<PopupPart>(
                    Arrays.asList(PopupPart.POPUP_HEADERLEFT,
                            PopupPart.POPUP_HEADERMIDDLE,
                            PopupPart.POPUP_HEADERRIGHT,
                            PopupPart.POPUP_CONTENTTOP,
                            PopupPart.POPUP_CONTENTTOPMIDDLE,
                            PopupPart.POPUP_CONTENTBOTTOM1));

            // Both popups attach to the same container id and get callbackForwarder so their
            // events can reach this fragment.
            chromePopup = new PopupManager(activity, R.id.relLayout_popup_container, R.layout.popup_chromemanual_dialog,
                    callbackForwarder, partIds);
            chromePopup.setPartText(PopupPart.POPUP_HEADERMIDDLE, R.string.privacy_cleaner_chromepopup_header);
            chromePopup.setPartText(PopupPart.POPUP_CONTENTTOPMIDDLE, R.string.chrome_manual_clean);

            View popupView = chromePopup.getView();
            if (popupView != null) {
                ButtonView chromeButton = (ButtonView) popupView.findViewById(R.id.buttonview_popup_chromebutton);
                if (chromeButton != null) {
                    // Hides the popup, opens the Chrome history screen and records the tap.
                    chromeButton.setClickListener(new ButtonClickListener() {

                        @Override
                        public void onClick() {
                            setChromePopupVisible(false);

                            PrivacyCleaner.openChromeHistory(getActivity(), statusSource);

                            BaseActivity.trackEvent(true, parentName, "Start_Open_ChromeHistory", fragmentName + "_PopUpButton");
                        }
                    });
                }

                ButtonView disableButton = (ButtonView) popupView.findViewById(R.id.buttonview_disablechrome_btn);
                if (disableButton != null) {
                    // Hides the popup and turns the notify setting off in AppSettings.
                    disableButton.setClickListener(new ButtonClickListener() {

                        @Override
                        public void onClick() {
                            setChromePopupVisible(false);

                            AppSettings.getInstance().setNotify(false);

                            BaseActivity.trackEvent(true, parentName, "CloseAndDisable_ChromeManuel_PopUp", fragmentName + "_PopUpButton");
                        }
                    });
                }
            }
        }

        // setup runtime permissions popup
        ArrayList<PopupPart> partIds = new ArrayList<PopupPart>(
                Arrays.asList(PopupPart.POPUP_HEADERLEFT,
                        PopupPart.POPUP_HEADERMIDDLE,
                        PopupPart.POPUP_HEADERRIGHT,
                        PopupPart.POPUP_CONTENTTOP,
                        PopupPart.POPUP_CONTENTTOPMIDDLE,
                        PopupPart.POPUP_CONTENTBOTTOM1));

        // Built with the same six popup parts as the Chrome popup; its content text is set each
        // time it is shown by setPermissionPopupVisible.
        permissionPopup = new PopupManager(activity, R.id.relLayout_popup_container, R.layout.popup_permissionrequest_dialog,
                callbackForwarder, partIds);
        permissionPopup.setPartText(PopupPart.POPUP_HEADERMIDDLE, R.string.permissionrequest_header3);

        View permissionView = permissionPopup.getView();
        if (permissionView != null) {
            ButtonView requestButton = (ButtonView) permissionView.findViewById(R.id.buttonview_startpermissionrequest_btn);
            requestButton.setText(getResources().getString(R.string.permissionrequest_button));
            if (requestButton != null) {
                // storagePermissionRequested is set before the system request so that onResume,
                // which runs after the system dialog closes, can report the result.
                requestButton.setClickListener(new ButtonClickListener() {

                    @Override
                    public void onClick() {
                        storagePermissionRequested = true;

                        BaseActivity.trackEvent(true, parentName, "Open_SystemSDCardPermission_Dialog", fragmentName + "_PopUpButton");

                        setPermissionPopupVisible(false);

                        StorageCleaner.requestStoragePermission(activity);
                    }
                });
            }

            ButtonView cancelButton = (ButtonView) permissionView.findViewById(R.id.buttonview_cancelpermissionrequest_btn);
            if (cancelButton != null) {
                // Cancel leaves storagePermissionRequested false, so no allow or deny event is
                // tracked for this case.
                cancelButton.setClickListener(new ButtonClickListener() {

                    @Override
                    public void onClick() {

                        BaseActivity.trackEvent(true, parentName, "Cancel_Open_SDCardPermission_Dialog", fragmentName + "_PopUpButton");

                        setPermissionPopupVisible(false);
                    }
                });
            }
        }

        return rootView;
    }

    @Override
    public void onResume() {

        // Read first because both the outcome report below and onPageKindSet depend on the current
        // state.
        storagePermissionGranted = StorageCleaner.hasStoragePermission(getActivity());

        // check if storage permission request finished
        if (storagePermissionRequested) {
            // Cleared at once so the outcome is reported a single time per request.
            storagePermissionRequested = false;
            if (storagePermissionGranted) {
                BaseActivity.trackEvent(true, parentName, "Allow_Write_SDCard", null);
            } else {
                BaseActivity.trackEvent(true, parentName, "Deny_Write_SDCard", null);
            }
        }

        // no permission request is currently running => check if we need some permissions
        if (!callPermissionPending && !storagePermissionPending) {
            if (host != null) {
                // Check if we have all permissions needed
                String[] permissions = {Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS};
                if (!host.requestPermissions(permissions, false)) {
                    callPermissionPending = true;
                }
                permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if (!host.requestPermissions(permissions, false)) {
                    storagePermissionPending = true;
                }

                // Merging both sets gives the user a single system dialog; for example, with
                // nothing granted all four permissions are requested together.
                if (callPermissionPending && storagePermissionPending) {
                    // Both permissions missing
                    permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS};
                    host.requestPermissions(permissions, true);
                } else if (storagePermissionPending) {
                    permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    host.requestPermissions(permissions, true);
                } else if (callPermissionPending) {
                    permissions = new String[]{Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS};
                    host.requestPermissions(permissions, true);
                }
            }
        } else {
            // Second pass: re-checks without prompting, tracks the result and clears the flag so
            // the next resume starts a fresh first pass.
            if (callPermissionPending) {
                callPermissionPending = false;

                // The grant decision looks at WRITE_CALL_LOG and READ_CONTACTS only.
                boolean callLogGranted = host.requestPermissions(new String[]{Manifest.permission.WRITE_CALL_LOG}, false);
                boolean contactsGranted = host.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, false);
                if (callLogGranted && contactsGranted) {
                    BaseActivity.trackEvent(true, parentName, "Allow_Write_Calllog_And_Read_Contacts", null);
                } else {
                    BaseActivity.trackEvent(true, parentName, "Deny_Write_Calllog_And_Read_Contacts", null);
                }
            }

            if (storagePermissionPending) {
                storagePermissionPending = false;

                if (host.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, false)) {
                    // Permission granted
                    host.setTitleAndType(Manifest.permission.WRITE_EXTERNAL_STORAGE, pageKind);

                    BaseActivity.trackEvent(true, parentName, "Allow_Write_ExternalStorage", null);
                } else {
                    BaseActivity.trackEvent(true, parentName, "Deny_Write_ExternalStorage", null);
                }
            }

            // update data
            isRefreshable();
        }

        // The base resume runs last, after the permission state and flags above are settled.
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // disable all events of cleaner for pause time to reduce workload
        if (cleanerManager != null) {
            // All three categories are deselected while paused; cleaning later selects the needed
            // category again through selectCategory.
            cleanerManager.deselectCategory(CleanerCategory.CALLLIST);
            cleanerManager.deselectCategory(CleanerCategory.GPSDATALIST);
            cleanerManager.deselectCategory(CleanerCategory.BROWSERLIST);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Both popups are hidden when the fragment is destroyed.
        if (chromePopup != null) {
            chromePopup.setShown(false);
        }

        if (permissionPopup != null) {
            permissionPopup.setShown(false);
        }
    }

    @Override
    public void onPageKindSet(FragmentType pageKind) {
        // Shows the storage popup at most once, only on Lollipop or newer, after the entry
        // animation, when storage access is missing, storage volumes exist and no permission
        // request is in flight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && animationFinished && !permissionPromptShown && !storagePermissionGranted &&
                StoragePaths.getInstance().hasVolumes() && !callPermissionPending && !storagePermissionPending) {
            permissionPromptShown = true;

            setPermissionPopupVisible(true);
        }

        // Summaries are recomputed per category only when it is scanned and idle and its count is
        // still 0; since starting a scan resets the count to 0, each finished scan refreshes its
        // row once.
        if (cleanerManager != null && animationFinished) {
            if (cleanerManager.isScanned(CleanerCategory.CALLLIST) && !cleanerManager.isStarted(CleanerCategory.CALLLIST) && !cleanerManager.isRequested(CleanerCategory.CALLLIST) && !cleanerManager.isCleaning(CleanerCategory.CALLLIST) && callCount == 0) {
                updateCallSummary();
            }
            if (cleanerManager.isScanned(CleanerCategory.GPSDATALIST) && !cleanerManager.isStarted(CleanerCategory.GPSDATALIST) && !cleanerManager.isRequested(CleanerCategory.GPSDATALIST) && !cleanerManager.isCleaning(CleanerCategory.GPSDATALIST) && gpsCount == 0) {
                updateGpsSummary();
            }
            if (cleanerManager.isScanned(CleanerCategory.BROWSERLIST) && !cleanerManager.isStarted(CleanerCategory.BROWSERLIST) && !cleanerManager.isRequested(CleanerCategory.BROWSERLIST) && !cleanerManager.isCleaning(CleanerCategory.BROWSERLIST) && browserCount == 0) {
                updateBrowserSummary();
            }

            // The tile is updated after the summaries, so it receives the health level they just
            // computed.
            if (statusSource != null) {
                statusSource.updateTile(FragmentType.PRIVACYCLEANERLIST, healthLevel);
            }
            if (animationFinished) {
                updateOverheadView();
            }
            // if refresh finished, make sure that refresh flag is set to false
            if (!cleanerManager.isRequested(CleanerCategory.CALLLIST) && !cleanerManager.isRequested(CleanerCategory.BROWSERLIST) && !cleanerManager.isRequested(CleanerCategory.GPSDATALIST)) {
                refreshing = false;
            }
            // The footer button is refreshed even when no summary changed, so its text matches the
            // current counts.
            updateActionButton();
        }
    }

    //
    // List item handling
    // /

    @Override
    public void onResultReceived(Object data) {

        // Progress events arrive here; without an overhead view there is nothing to update, so the
        // event is dropped.
        CleanProgressEvent event = (CleanProgressEvent) data;

        if (event == null || overheadView == null) {
            return;
        }

        int progress = 0;

        // In clean-all mode each row's sort order holds that row's percent done, and the progress
        // shown is the sum over participating rows divided by progressTotal. Example:
        // progressTotal 3, call 100, browsers 50 and 0 gives 150 / 3 = 50.
        if (cleaning2) {

            int allProgress = 0;
            if (event.getCategory() == CleanerCategory.CALLLIST) {

                // Row 0 is always the call row. Its progress is updated only when the event belongs
                // to CALLLIST, and its stored value is added below for every event, because the
                // loop below starts at the browser rows.
                ParcelableItem item = (ParcelableItem) adapter.getItem(0);
                item.setSortOrder(event.getPercent());
            }
            ParcelableItem callItem = (ParcelableItem) adapter.getItem(0);
            if (callItem.getSortOrder() > 0) {
                allProgress += callItem.getSortOrder();
            }

            // Browser rows are matched to the event by name; a row's percent only rises, so a late
            // event with a lower percent never moves the bar back. Row 1 is skipped because GPS is
            // not part of clean-all.
            for (int i = 2; i < adapter.getCount(); i++) {
                ParcelableItem item = (ParcelableItem) adapter.getItem(i);
                if (item.getName().equals(event.getTarget())
                        && item.getSortOrder() < event.getPercent()) {
                    item.setSortOrder(event.getPercent());
                }
                if (item.getSortOrder() > 0) {
                    allProgress += item.getSortOrder();
                }
            }
            progress = Math.round(allProgress / progressTotal);
        } else {
            // A single-row clean reports its own percent directly.
            progress = event.getPercent();
        }

        overheadView.setProgress(progress);
    }

    @Override
    public void onData(Object data) {

        // Result events; during clean-all each result marks its row 100 and adds its count, and
        // the overall result is shown when the number of rows at 100 reaches progressTotal.
        CleanerItemResult result = (CleanerItemResult) data;
        if (result == null) {
            return;
        }

        if (cleaning2) {
            // Counts are summed so the final message shows the total removed across all rows, not
            // just the last one.
            progressDone += result.getCount();

            int done = 0;
            for (int i = 0; i < adapter.getCount(); i++) {
                ParcelableItem item = (ParcelableItem) adapter.getItem(i);
                // cleanCallData cleans with target "call", which matches row 0's name; browser
                // targets match browser row names.
                if (item.getName().equals(result.getTarget())) {
                    item.setSortOrder(100);
                }
                if (item.getSortOrder() == 100) {
                    done++;
                }
            }

            // Example: a call row plus two browser rows with items gives progressTotal 3, so the
            // result appears after the third row reports.
            if (done == progressTotal) {
                showOverheadResult(progressDone);
            }
        } else {
            // Outside clean-all the result count is shown as soon as it arrives.
            showOverheadResult(result.getCount());
        }

        // With no clean running, results refresh the summaries, health and footer through
        // onPageKindSet.
        if (!loading && !cleaning2) {
            onPageKindSet(FragmentType.NONE);
        }
    }

    @Override
    public void onMessage(String message, Object data) {
        // After the cleaning animation, all three summaries are recomputed from the controller's
        // current items.
        if (message.equals("ProgressAnimationFinished")) {
            // clean up
            updateCallSummary();
            updateGpsSummary();
            updateBrowserSummary();

            // The Chrome popup waits for this point, so it appears after the cleaning animation;
            // it also needs the stored settings to be present and visible.
            if (chromeOpenPending) {
                chromeOpenPending = false;

                CleanStats cleanStats = AppSettings.getInstance().getSettings();
                if (cleanStats != null && cleanStats.getVisible()) {
                    setChromePopupVisible(true);
                }
            }
        } else if (message.equals("ColorAnimationFinished")) {
            // nothing to do
        } else if (message.equals("AnimationFinished")) {
            // Releases the locks set by isCleanMode and onListItemSelected, allowing the next
            // clean to start.
            loading = false;
            cleaning2 = false;
        } else if (message.equals("ClickPopUpItem")) {
            if (data.equals("2130903113_2131624222")) {
                // Chrome popup
                setChromePopupVisible(false);
                BaseActivity.trackEvent(true, parentName, "Close_ChromeManuel_PopUp", fragmentName + "_XPopUpButton");
            } else if (data.equals("2130903116_2131624222")) {
                // close permission popup
                setPermissionPopupVisible(false);
                BaseActivity.trackEvent(true, parentName, "Close_SDCardPermission_PopUp", fragmentName + "_XPopUpButton");
            }
        }
    }

    @Override
    public void setupRefreshButton() {

        // Configures the overhead view before the base method runs; onResultReceived and onData
        // rely on overheadView being set here.
        overheadView = (OverheadActionView) this.rootView
                .findViewById(R.id.overHeadAction_state);
        if (overheadView != null) {
            overheadView.setTitle(this.rootView.getResources().getString(R.string.overhead_action_type3));
            overheadView.setMessages(this.rootView.getResources().getString(R.string.overhead_state7), this.rootView.getResources().getString(R.string.overhead_state8), this.rootView.getResources().getString(R.string.overhead_state9));
            overheadView.setStatusListener(this.host);
            overheadView.setEventListener(callbackForwarder);
            // Starts the overhead view in state 1.
            overheadView.setState(1);
        }
        super.setupRefreshButton();
    }

    /**
     * Requests a scan for each category; a true return from requestScan means that scan started,
     * and only those categories have their counts and rows reset.
     */
    @Override
    public boolean isRefreshable() {

        boolean started = false;

        // A rescan hides the Chrome popup so it does not stay over rows being reset.
        setChromePopupVisible(false);

        BaseActivity.trackEvent(true, parentName, "Refresh_PrivacyListFragment", "Button");

        if (cleanerManager != null) {
            if (cleanerManager.requestScan(CleanerCategory.CALLLIST)) {
                started = true;
                callCount = 0;
                if (adapter != null) {
                    ((AppListAdapter) adapter).updateItem(0, TelrodorApp.getAppContext().getResources().getString(R.string.android_privacy_cleanerlist_header2), "0", "", "", true, true);
                }
            }

            if (cleanerManager.requestScan(CleanerCategory.BROWSERLIST)) {
                started = true;
                browserCount = 0;

                // Resets every browser row with the same per-API text as onCreateView.
                for (int i = 2; i < adapter.getCount(); i++) {
                    if (Build.VERSION.SDK_INT > 22) {
                        ((AppListAdapter) adapter).updateItem(i, "", "", "", "", true, true);
                    } else {
                        ((AppListAdapter) adapter).updateItem(i, TelrodorApp.getAppContext().getResources().getString(R.string.android_privacy_cleanerlist_header2), "0", "", "", true, true);
                    }

                }

            }

            if (cleanerManager.requestScan(CleanerCategory.GPSDATALIST)) {
                started = true;
                gpsCount = 0;
                if (adapter != null) {
                    ((AppListAdapter) adapter).updateItem(1, TelrodorApp.getAppContext().getResources().getString(R.string.android_privacy_cleanerlist_header2), "0", "", "", true, true);
                }
            }

            // update summary
            if (started) {
                // forward health level to next level
                if (statusSource != null) {
                    statusSource.setTileState(FragmentType.CALLLIST, healthLevel);
                    statusSource.setTileState(FragmentType.GPSDATALIST, healthLevel);
                    statusSource.setTileState(FragmentType.ABSTRACTBROWSERLIST, healthLevel);

                    // display health messages
                    statusSource.updateTile(FragmentType.PRIVACYCLEANERLIST, healthLevel);
                }

                updateOverheadView();

                updateActionButton();
            }
        }

        // True when at least one scan started, false when the controller is missing or refused all
        // three.
        return started;
    }

    /**
     * Starts cleaning of all call and browser data; GPS data is never cleaned here, since only
     * callCount and browserCount are checked.
     */
    @Override
    public boolean isCleanMode() {
        boolean done = false;

        // lock user to multiple starts of clean process
        if (!loading && !refreshing) {
            loading = true;
            cleaning2 = true;
            progressDone = 0;
            progressTotal = 0;

            if (overheadView != null) {
                overheadView.resetResultTexts();
            }

            if (cleanerManager != null) {
                if (callCount > 0 || browserCount > 0) {
                    BaseActivity.trackEvent(true, parentName, "Clean_All_PrivacyCleanerData", "FooterButton");

                    // Every row except GPS is reset to 0 percent and counted, then rows without
                    // data are subtracted. Example: call, GPS and two browsers with callCount 5
                    // and browserCount 0 gives 3, minus 2 browser rows, so progressTotal is 1.
                    for (int i = 0; i < adapter.getCount(); i++) {
                        if (i != 1) {
                            ((ParcelableItem) adapter.getItem(i)).setSortOrder(0);
                            progressTotal++;
                        }
                    }

                    if (callCount > 0) {
                        if (cleanerManager.selectCategory(CleanerCategory.CALLLIST)) {
                            done = true;
                            cleanCallData();
                        }
                    } else {
                        // The call row takes no part when it has no data, so it must not count
                        // toward the finish check in onData.
                        progressTotal--;
                    }

                    if (browserCount > 0) {
                        if (cleanerManager.selectCategory(CleanerCategory.BROWSERLIST)) {
                            done = true;
                            // -1 means all browsers; cleanBrowserData also subtracts each browser
                            // row that has no items, so only rows that will report remain in
                            // progressTotal.
                            cleanBrowserData(-1);
                        }
                    } else {
                        // With no browser data at all, each browser row is removed from
                        // progressTotal.
                        for (int i = 2; i < adapter.getCount(); i++) {
                            progressTotal--;
                        }
                    }
                }

            }

            // If nothing started, both locks are released so the user can try again.
            if (!done) {
                loading = false;
                cleaning2 = false;
            }

        }

        return done;

    }

    /**
     * Reads a row index from the clicked view's tag and starts a single-row clean through
     * onListItemSelected; views without a tag are ignored.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            String tag = (String) v.getTag();
            if (tag != null && !tag.isEmpty()) {
                int itemIndex = Integer.parseInt(tag);

                onListItemSelected(v, itemIndex);
            }
        }
    };

    /**
     * Opens the detail view of a row rather than cleaning it; it is blocked while a clean is
     * running, and the header position 0 does nothing.
     */
    @Override
    public void onListItemClick(View view, int position) {
        // lock user to multiple starts of button process
        if (!loading) {
            // Rows are 1 2 3, item array is 0 1 2 because header is not
            // contained here

            if (position == 1) {
                callCount = 0;
                BaseActivity.trackEvent(true, parentName, "Open_CallFragment", "Button");
                // Open call application
                if (actionMenu != null) {
                    actionMenu.onTypeChanged(pageKind,
                            FragmentType.CALLLIST);
                }
            } else if (position == 2) {
                gpsCount = 0;
                BaseActivity.trackEvent(true, parentName, "Open_GPSFragment", "Button");
                // Open gps application
                if (actionMenu != null) {
                    actionMenu.onTypeChanged(pageKind,
                            FragmentType.GPSDATALIST);
                }
            } else if (position >= 3) {
                // The header offset is removed here to get the adapter index of the browser row.
                ParcelableItem item = (ParcelableItem) adapter.getItem(position - 1);

                // Open browser fragment
                String packageName = item.getName();
                BrowserCategory category = cleanerManager.getCategory(packageName);
                if (category != null) {
                    int count = category.getItemCount();

                    // With the browser scan idle and items present, the active browser list opens
                    // with its search text set to this browser's name.
                    if (cleanerManager.isScanned(CleanerCategory.BROWSERLIST) && !cleanerManager.isStarted(CleanerCategory.BROWSERLIST) && !cleanerManager.isRequested(CleanerCategory.BROWSERLIST) && !cleanerManager.isCleaning(CleanerCategory.BROWSERLIST) && count > 0) {

                        browserCount = 0;

                        BaseActivity.trackEvent(true, parentName, "Open_BrowserFragment", "Button");

                        if (cleanerManager != null) {
                            cleanerManager.setSearchText(item.getName());
                        }
                        if (actionMenu != null) {
                            actionMenu.onTypeChanged(pageKind, FragmentType.ACTIVEBROWSERLIST);
                        }
                    } else if (cleanerManager.isScanned(CleanerCategory.BROWSERLIST) && !cleanerManager.isStarted(CleanerCategory.BROWSERLIST) && !cleanerManager.isRequested(CleanerCategory.BROWSERLIST) && !cleanerManager.isCleaning(CleanerCategory.BROWSERLIST) && count == 0) {
                        if (packageName.equals("com.android.chrome")) {
                            PrivacyCleaner.openChromeHistory(getActivity(), statusSource);
                        } else {
                            AppUninstallManager.openAppDetails(fragment, packageName);
                        }

                    }
                }
            }
        }
    }

    /**
     * position is an adapter index with no header offset, as delivered by itemClickListener;
     * cleaning2 is not set, so progress and results are handled in single-row mode.
     */
    @Override
    public void onListItemSelected(View view, int position) {

        // lock user to multiple starts of clean process
        if (!loading && !refreshing) {
            // done becomes true only when a category was selected and cleaning started, and it
            // decides whether loading is released below.
            boolean done = false;

            loading = true;

            if (cleanerManager != null) {
                if (position == 0) {
                    BaseActivity.trackEvent(true, parentName, "Clean_Call_Data", "Button");

                    if (callCount > 0) {
                        if (cleanerManager.selectCategory(CleanerCategory.CALLLIST)) {
                            done = true;
                            cleanCallData();
                        }
                    }

                } else if (position == 1) {
                    // GPS
                } else {
                    BaseActivity.trackEvent(true, parentName, "Clean_Browser_Data", "Button");

                    String browserName = ((ParcelableItem) adapter.getItem(position)).getName();
                    ArrayList<ItemData> items = cleanerManager.getCategoryItems(browserName);
                    // A browser with items is cleaned; with the browser scan idle and no items,
                    // the same fallback as onListItemClick opens Chrome history or the app
                    // details.
                    if (items.size() > 0) {
                        if (cleanerManager.selectCategory(CleanerCategory.BROWSERLIST)) {
                            done = true;
                            cleanBrowserData(position);
                        }
                    } else if (cleanerManager.isScanned(CleanerCategory.BROWSERLIST) && !cleanerManager.isStarted(CleanerCategory.BROWSERLIST) && !cleanerManager.isRequested(CleanerCategory.BROWSERLIST) && !cleanerManager.isCleaning(CleanerCategory.BROWSERLIST) && items.size() == 0) {
                        if (browserName.equals("com.android.chrome")) {
                            PrivacyCleaner.openChromeHistory(getActivity(), statusSource);
                        } else {
                            AppUninstallManager.openAppDetails(fragment, browserName);
                        }
                    }
                }
            }

            if (!done) {
                loading = false;
            }
            // Result texts are cleared even when nothing started, so an old result is not left on
            // screen.
            if (overheadView != null) {
                overheadView.resetResultTexts();
            }

        }
    }

    //
    // Privacy data
    // /

    public void setCleanerManager(CleanerController manager) {
        // Browser rows are added only when exactly the two fixed rows exist, so calling this again
        // does not add them twice, and calling it before onCreateView adds none.
        cleanerManager = manager;
        if (cleanerManager != null && items.size() == 2) {
            for (BrowserCategory category : cleanerManager.getCategories()) {
                // Above API level 22 browser rows get blank count text, matching the resets in
                // onCreateView and isRefreshable.
                if (Build.VERSION.SDK_INT > 22) {
                    items.add(new ParcelableItem(category.getDescription(),
                            category.getDescription(), TelrodorApp.getAppContext().getResources().getString(R.string.android_privacy_cleanerlist_header1), category.getName(), "", "", "", "", true, true));
                } else {
                    items.add(new ParcelableItem(category
                            .getDescription(), category.getDescription(),
                            TelrodorApp
                                    .getAppContext()
                                    .getResources()
                                    .getString(
                                            R.string.android_privacy_cleanerlist_header1),
                            category.getName(),
                            TelrodorApp
                                    .getAppContext()
                                    .getResources()
                                    .getString(
                                            R.string.android_privacy_cleanerlist_header2),
                            "0", "", "", true, true));
                }

            }
            if (adapter != null) {
                // The adapter holds its own copy of the rows, so the new list has to be passed in
                // explicitly.
                adapter.setItems(items);
            }

        }
    }

	/*
     * Overrides and helper methods
	 */

    // Helper methods

    private void updateCallSummary() {
        // Recomputes callCount, health and row 0; a null item list from the controller leaves them
        // unchanged, but the footer is still refreshed.
        if (cleanerManager != null) {
            ArrayList<ItemData> privacyItems = cleanerManager.getSelectedItems(CleanerCategory.CALLLIST);
            if (privacyItems != null) {
                callCount = 0;
                for (ItemData item : privacyItems) {
                    callCount += ((PrivacyGroup) item).getCount();
                }

                // update status levels
                if (callCount > 0) {
                    // at minimum NORMAL
                    if (healthLevel == TileState.GOOD) {
                        healthLevel = TileState.NORMAL;
                    }

                    // show health
                    if (statusSource != null) {
                        statusSource.setTileState(FragmentType.CALLLIST,
                                TileState.NORMAL);
                    }
                } else {
                    // Without call data the level is rebuilt from the other counts: any browser
                    // data gives BAD, otherwise GPS data gives NORMAL, otherwise GOOD.
                    if (gpsCount == 0 && browserCount == 0) {
                        healthLevel = TileState.GOOD;
                    } else if (browserCount > 0) {
                        healthLevel = TileState.BAD;
                    } else if (gpsCount > 0) {
                        healthLevel = TileState.NORMAL;
                    } else if (browserCount == 0) {
                        healthLevel = TileState.GOOD;
                    }

                    // show health
                    if (statusSource != null) {
                        statusSource.setTileState(FragmentType.CALLLIST,
                                TileState.GOOD);
                    }
                }

                // update summary view
                if (adapter != null) {
                    ((AppListAdapter) adapter).updateItem(0, TelrodorApp.getAppContext().getResources().getString(R.string.android_privacy_cleanerlist_header2), Integer.toString(callCount), "", "", false, true);
                }
            }
            updateActionButton();
        }
    }

    /**
     * Sums item counts over every browser row and updates each one; rows with no items have their
     * texts cleared.
     */
    private void updateBrowserSummary() {
        if (cleanerManager != null) {
            browserCount = 0;

            // update summary
            for (int i = 2; i < adapter.getCount(); i++) {

                String packageName = ((ParcelableItem) adapter.getItem(i)).getName();
                BrowserCategory category = cleanerManager.getCategory(packageName);

                int browserItemCount = category.getItemCount();

                browserCount += browserItemCount;

                if (browserItemCount == 0) {
                    ((AppListAdapter) adapter).updateItem(i, "", "", "", "", false, false);
                } else {
                    ((AppListAdapter) adapter).updateItem(i, TelrodorApp.getAppContext().getResources().getString(R.string.android_privacy_cleanerlist_header2), Integer.toString(category.getItemCount()), "", "", false, true);

                }

                // Health is recomputed inside the loop from the running total, so the last row
                // decides. Example: counts 0 then 4 give BAD, and the browser tile gets BAD.
                if (browserCount > 0) {
                    if (healthLevel != TileState.BAD) {
                        healthLevel = TileState.BAD;
                    }
                    // show health
                    if (statusSource != null) {
                        statusSource.setTileState(
                                FragmentType.ABSTRACTBROWSERLIST,
                                healthLevel);
                    }
                } else {

                    // Without browser data, call or GPS data keeps the level at NORMAL, and no
                    // data at all gives GOOD.
                    if (callCount == 0 && gpsCount == 0) {
                        healthLevel = TileState.GOOD;
                    } else if (callCount > 0 || gpsCount > 0) {
                        healthLevel = TileState.NORMAL;
                    }
                    // show health
                    if (statusSource != null) {
                        statusSource.setTileState(
                                FragmentType.ABSTRACTBROWSERLIST,
                                TileState.GOOD);
                    }
                }
            }
            updateActionButton();
        }
    }

    /**
     * Like updateCallSummary, but gpsCount is the number of selected items rather than a sum of
     * their counts.
     */
    private void updateGpsSummary() {
        if (cleanerManager != null) {
            ArrayList<ItemData> privacyItems = cleanerManager.getSelectedItems(CleanerCategory.GPSDATALIST);

            if (privacyItems != null) {
                gpsCount = privacyItems.size();

                // update status levels
                if (gpsCount > 0) {
                    // at minimum NORMAL
                    if (healthLevel == TileState.GOOD) {
                        healthLevel = TileState.NORMAL;
                    }

                    // show health
                    if (statusSource != null) {
                        statusSource.setTileState(
                                FragmentType.GPSDATALIST,
                                TileState.NORMAL);
                    }
                } else {

                    // Without GPS data, browser data gives BAD, call data gives NORMAL and no data
                    // gives GOOD.
                    if (callCount == 0 && browserCount == 0) {
                        healthLevel = TileState.GOOD;
                    } else if (browserCount > 0) {
                        healthLevel = TileState.BAD;
                    } else if (callCount > 0) {
                        healthLevel = TileState.NORMAL;
                    }

                    // show health
                    if (statusSource != null) {
                        statusSource.setTileState(
                                FragmentType.GPSDATALIST,
                                TileState.GOOD);
                    }
                }

                // update summary view
                if (adapter != null) {
                    ((AppListAdapter) adapter).updateItem(1, TelrodorApp.getAppContext().getResources().getString(R.string.android_privacy_cleanerlist_header2), Integer.toString(gpsCount), "", "", false, false);
                }
            }
            updateActionButton();
        }
    }

    private void updateActionButton() {
        // Update clean all button
        ButtonView button = (ButtonView) rootView.findViewById(R.id.buttonview_action_button);
        if (button != null) {
            // GPS is left out because clean-all does not clean it. Example: 3 call entries and 4
            // browser items give a total of 7 in the detail text.
            int totalCount = callCount + browserCount;
            if (totalCount > 0) {
                button.setText(rootView.getResources().getString(R.string.android_cleaner_cleanall));
                button.setDetailText(String.format(rootView.getResources().getString(R.string.android_cleaner_cleanall2), Integer.toString(totalCount)));

            } else {
                // A total of 0 puts the default footer texts back.
                setupFooterButtons();
            }
        }
    }

    /**
     * Shows a removed-item message on the overhead view: the singular text for exactly 1,
     * otherwise the plural text formatted with the count, including 0.
     */
    private void showOverheadResult(int count) {

        String resultText = "";
        if (count == 1) {
            resultText = rootView
                    .getResources()
                    .getString(
                            R.string.overhead_result4);
        } else {
            resultText = String
                    .format(rootView
                                    .getResources()
                                    .getString(
                                            R.string.overhead_result5),
                            Integer.toString(count));
        }
        if (overheadView != null) {
            overheadView.setResult(resultText, "", 0, 0);
            // Progress is set to full together with the result text.
            overheadView.setProgress(100.0);
        }
    }

    private void setChromePopupVisible(boolean visible) {
        // show chrome popup if needed
        if (chromePopup != null) {
            chromePopup.setShown(visible);
        }
    }

    private void setPermissionPopupVisible(boolean visible) {
        // show permission popup if needed
        if (permissionPopup != null) {
            // The content text is set on every call, so the popup always shows the storage request
            // text.
            permissionPopup.setPartText(PopupPart.POPUP_CONTENTTOPMIDDLE, R.string.permissionrequest_content3);

            permissionPopup.setShown(visible);
        }
    }

    private void cleanCallData() {
        // Cleaning sets the level to NORMAL; the summaries recomputed on
        // "ProgressAnimationFinished" set the final level.
        healthLevel = TileState.NORMAL;

        showOverheadItem(2);

        ArrayList<ItemData> items = cleanerManager.getSelectedItems(CleanerCategory.CALLLIST);
        // Every selected call item is marked visible before the controller is asked to clean the
        // category.
        for (ItemData item : items) {
            item.setVisible(true);
        }

        // The target "call" is what onData matches against row 0's name.
        cleanerManager.cleanCategory(CleanerCategory.CALLLIST, true, "call");
    }

    private void cleanBrowserData(int itemPos) {
        healthLevel = TileState.NORMAL;

        showOverheadItem(2);

        // A row index cleans one browser by name; -1 cleans every browser row with "all" as the
        // target.
        if (itemPos != -1) {
            // delete selected browser
            String browserName = ((ParcelableItem) adapter.getItem(itemPos)).getName();
            ArrayList<ItemData> items = cleanerManager.getCategoryItems(browserName);
            for (ItemData item : items) {
                item.setVisible(true);
            }

            // Chrome history is cleaned manually, so the Chrome popup is queued for after the
            // animation.
            if (browserName.equals("com.android.chrome") && items.size() > 0) {
                chromeOpenPending = true;
            }

            cleanerManager.cleanCategory(CleanerCategory.BROWSERLIST, true, browserName);
        } else {
            // delete all browsers
            for (int i = 2; i < adapter.getCount(); i++) {
                String browserName = ((ParcelableItem) adapter.getItem(i)).getName();
                ArrayList<ItemData> items = cleanerManager.getCategoryItems(browserName);
                if (items.size() > 0) {
                    for (ItemData item : items) {
                        item.setVisible(true);
                    }

                    if (browserName.equals("com.android.chrome") && items.size() > 0) {
                        chromeOpenPending = true;
                    }
                } else {
                    // Browsers with no items do not report a result, so they are removed from
                    // progressTotal so the finish check in onData can be reached.
                    progressTotal--;
                }
            }

            cleanerManager.cleanCategory(CleanerCategory.BROWSERLIST, true, "all");
        }
    }

    /**
     * Adds a header view to the list, but only for the segment header layout; any other id leaves
     * headerView null.
     */
    private void addListHeader(int resId) {
        Activity activity = getActivity();
        ListView listView = (ListView) rootView.findViewById(R.id.listView_content);
        if (activity != null && listView != null && resId != -1) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View headerView = null;

            if (resId == R.layout.listview_segmentheader) {
                headerView = inflater.inflate(R.layout.listview_segmentheader,
                        null);
            }

            listView.addHeaderView(headerView);
        }
    }
}
