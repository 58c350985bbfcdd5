/*
 * Shows the storage-cleaner overview: a seven-row list of scan totals (waste, cache, downloads and
 * four more lists) above a circular storage gauge, and starts cleans for the first three rows. A
 * StorageCleanController, handed in through setStatusSource, owns the scans and cleans. This
 * fragment asks it for item lists, sums their sizes into per-row fields and writes them into the
 * AppListAdapter by fixed row indices 0 to 6. Control comes back through callbacks: onPageKindSet
 * recounts rows and health, onData reacts to a finished clean, onResultReceived forwards progress,
 * and onMessage handles animation-end and popup-close events. The loading flag blocks new cleans
 * until the clean's animation ends or a popup cancels it.
 */
package com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.GUI.AppListAdapter;
import com.telrodor.simplitecapp.GUI.BaseActivity;
import com.telrodor.simplitecapp.GUI.BaseListFragment;
import com.telrodor.simplitecapp.GUI.ButtonClickListener;
import com.telrodor.simplitecapp.GUI.ButtonView;
import com.telrodor.simplitecapp.GUI.CircularProgressBar;
import com.telrodor.simplitecapp.GUI.ItemViewConfig;
import com.telrodor.simplitecapp.GUI.OverheadActionView;
import com.telrodor.simplitecapp.GUI.ParcelableItem;
import com.telrodor.simplitecapp.GUI.PopupManager;
import com.telrodor.simplitecapp.GUI.TelrodorApp;
import com.telrodor.simplitecapp.GUI.TileFragmentManager;
import com.telrodor.simplitecapp.Tiles.StorageCleanController;
import com.telrodor.simplitecapp.Tiles.StorageCleanController.CleanResult;
import com.telrodor.simplitecapp.Tiles.StorageCleanController.ProgressUpdate;
import com.telrodor.simplitecapp.Tiles.TileContainerFragment.TileState;
import com.telrodor.simplitecapp.util.RatingUtils;
import com.telrodor.simplitecapp.util.ScanTotals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import telrodor.com.app.CleanStats.StatCategory;
import telrodor.com.app.ItemData;
import telrodor.com.app.SizeFormatter;
import telrodor.com.app.StoragePaths;
import telrodor.com.dispatch.EventDispatcher;
import telrodor.com.storage.StorageStats;

import static com.telrodor.simplitecapp.GUI.PopupManager.PopupPart.POPUP_CONTENTBOTTOM1;
import static com.telrodor.simplitecapp.GUI.PopupManager.PopupPart.POPUP_CONTENTTOP;
import static com.telrodor.simplitecapp.GUI.PopupManager.PopupPart.POPUP_CONTENTTOPMIDDLE;
import static com.telrodor.simplitecapp.GUI.PopupManager.PopupPart.POPUP_HEADERLEFT;
import static com.telrodor.simplitecapp.GUI.PopupManager.PopupPart.POPUP_HEADERMIDDLE;
import static com.telrodor.simplitecapp.GUI.PopupManager.PopupPart.POPUP_HEADERRIGHT;

public class StorageCleanerFragment extends BaseListFragment {
    /**
     * Controller that owns every scan and clean. It stays null until setStatusSource is called;
     * while it is null, most methods below skip their work and onCreateView only builds the
     * default rows.
     */
    protected StorageCleanController tileManager = null;

    /**
     * Byte totals for rows 0 to 2 and 4 to 6, summed by the calculate methods. A value of 0 also
     * means "not counted yet": onPageKindSet recounts any row still at 0 once its list is idle,
     * and opening a row's list zeroes the total so it is recounted on return.
     */
    private long cacheSize = 0;
    private long downloadSize = 0;
    private long wasteSize = 0;
    /**
     * Totals for row 3, holding both byte count and file count. For this row, null plays the role
     * that 0 plays for the other size fields.
     */
    private ScanTotals whatsAppStats = null;
    private long largeFileSize = 0;
    private long shrinkFileSize = 0;
    private long uninstallSize = 0;
    /**
     * Start values handed to the gauge's two ring animations. Every assignment in this class sets
     * 100, and animateStorageProgress starts the free-space ring whenever freeProgressTarget holds
     * 100.
     */
    private int cleanProgressTarget = 100;
    private int freeProgressTarget = 100;
    /**
     * Four dialogs that onCreateView builds over a shared popup container. The set...PopupVisible
     * helpers check each one for null, so they are safe to call before the view exists.
     */
    private PopupManager cachePopup = null;
    private PopupManager downloadPopup = null;
    private PopupManager ratingPopup = null;
    private PopupManager permissionPopup = null;
    /**
     * List type of the most recently finished clean. onData sets it, and the AnimationFinished
     * handler in onMessage reads it: CACHE raises the cache hint popup, and the value is also
     * passed to RatingUtils.
     */
    private StatCategory popupCategory = StatCategory.UNKNOWN;
    /**
     * Set in onResume when the host reports the write permission as missing. The next onResume
     * then checks the answer, logs it and rescans, instead of asking again.
     */
    private boolean waitingStoragePermission = false;
    /**
     * Set the first time onPageKindSet raises the permission popup. Nothing in this class clears
     * it, so the popup is shown at most once per fragment instance.
     */
    private boolean permissionPopupShown = false;
    /**
     * Set when the user opens the system permission dialog from the popup. The next onResume logs
     * the outcome once and clears it.
     */
    private boolean sdCardPermissionRequested = false;
    /**
     * Re-read on every onResume; onPageKindSet only offers the permission popup while it is false.
     */
    private boolean sdCardPermissionGranted = false;
    /**
     * True once refreshStorageInfo has found storage stats. onResume and isRefreshable clear it,
     * so the next onPageKindSet redraws the gauge and texts.
     */
    private boolean storageInfoShown = false;
    /**
     * Guards against starting a second animation on the same gauge ring. They are cleared by the
     * ring's onProgressEnd callback, by onPause, and by onResume after a cancelled animation.
     */
    private boolean progress1Running = false;
    private boolean progress3Running = false;
    /**
     * Formatter shared by all rows and texts. A call to format() also leaves a unit and value
     * behind, read through getUnit and getValue, so those reads must follow directly after
     * formatting the value they belong to.
     */
    private SizeFormatter sizeFormatter = null;

    /**
     * The unit strings are read from the application context when the fragment is constructed,
     * before it is attached. They seed the formatter, and toUnitLabel compares the formatter's
     * units against the same string resources.
     */
    private String unitLabelBytes = TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_unit1);
    private String unitLabelKilo = TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_unit2);
    private String unitLabelMega = TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_unit3);

    // the list item position is stored as tag of the clicked view
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String tag = (String) view.getTag();
            // A null or empty tag is ignored. A tag that is not a number would make parseInt throw
            // NumberFormatException.
            if (tag != null && !tag.isEmpty()) {
                int position = Integer.parseInt(tag);
                StorageCleanerFragment.this.onListItemSelected(view, position);
            }
        }
    };

    /**
     * Sets the identity fields the base fragment reads (page kind, layout, names used as tracking
     * labels) and builds the formatter once for the lifetime of the fragment.
     */
    public StorageCleanerFragment() {
        this.pageKind = TileFragmentManager.FragmentType.STORAGECLEANERLIST;
        this.layoutResId = R.layout.fragment_segmentlist;
        this.fragmentName = "StorageCleaner";
        this.parentName = "StorageCleaner";

        // create formatter using the base 1024
        this.sizeFormatter = new SizeFormatter(this.unitLabelBytes, this.unitLabelKilo, this.unitLabelMega);
        this.sizeFormatter.formatWithBase(0.0f, 1, 1024);
    }

    /**
     * Builds the list, gauge and popups each time the view is created. With an activity and a
     * controller present, it zeroes every row whose list is loading, cleaning or requested, so old
     * totals are not shown during a scan. Otherwise it fills the seven default rows once. In both
     * cases a new adapter is then built from items, the header is added and all four popups are
     * rebuilt.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String useUnit;
        AppListAdapter appAdapter;
        super.onCreateView(inflater, container, savedInstanceState);

        // getActivity() returns null when the fragment is detached; without an activity or
        // controller, the else branch runs instead of the busy-row checks.
        Activity activity = this.getActivity();
        if (activity != null && this.tileManager != null) {
            // get the unit we are using
            useUnit = this.toUnitLabel(sizeFormatter.getUnit());

            // get the data within the task
            if (this.tileManager.isLoadingList(StorageCleanController.ListType.WASTELIST) ||
                    this.tileManager.isCleaningList(StorageCleanController.ListType.WASTELIST) ||
                    this.tileManager.isRequested(StorageCleanController.ListType.WASTELIST)) {

                // Zeroing marks the row as not counted, so onPageKindSet recounts it when the scan
                // is finished. The adapter reached here is the one kept from an earlier view
                // creation; on the first creation it is null and the row update is skipped.
                this.wasteSize = 0;

                if (this.adapter != null) {
                    appAdapter = (AppListAdapter) this.adapter;
                    // Arguments are row index, unit, value text, two extra texts, then two flags.
                    // Row 0 is waste because that is the first item added below; the first flag is
                    // true in every zeroing call and false in every recount.
                    appAdapter.updateItem(0, useUnit, "0", "", "", true, true);
                }
            }

            if (this.tileManager.isLoadingList(StorageCleanController.ListType.CACHELIST) ||
                    this.tileManager.isCleaningList(StorageCleanController.ListType.CACHELIST) ||
                    this.tileManager.isRequested(StorageCleanController.ListType.CACHELIST)) {
                // get data from the active task

                this.cacheSize = 0;

                if (this.adapter != null) {
                    appAdapter = (AppListAdapter) this.adapter;
                    appAdapter.updateItem(1, useUnit, "0", "", "", true, true);
                }
            }

            // get data from the active task
            if (this.tileManager.isLoadingList(StorageCleanController.ListType.DOWNLOADLIST) ||
                    this.tileManager.isCleaningList(StorageCleanController.ListType.DOWNLOADLIST) ||
                    this.tileManager.isRequested(StorageCleanController.ListType.DOWNLOADLIST)) {

                this.downloadSize = 0;

                if (this.adapter != null) {
                    appAdapter = (AppListAdapter) this.adapter;
                    appAdapter.updateItem(2, useUnit, "0", "", "", true, true);
                }
            }

            // get data from the active task
            if (this.tileManager.isLoadingList(StorageCleanController.ListType.WHATSAPPLIST) ||
                    this.tileManager.isCleaningList(StorageCleanController.ListType.WHATSAPPLIST) ||
                    this.tileManager.isRequested(StorageCleanController.ListType.WHATSAPPLIST)) {

                // Row 3 uses null rather than 0 as its "not counted" marker, matching the check in
                // onPageKindSet.
                this.whatsAppStats = null;

                if (this.adapter != null) {
                    appAdapter = (AppListAdapter) this.adapter;
                    appAdapter.updateItem(3, useUnit, "0", "", "", true, true);
                }
            }

            // get data from the active task
            if (this.tileManager.isLoadingList(StorageCleanController.ListType.LARGEFILELIST) ||
                    this.tileManager.isCleaningList(StorageCleanController.ListType.LARGEFILELIST) ||
                    this.tileManager.isRequested(StorageCleanController.ListType.LARGEFILELIST)) {

                this.largeFileSize = 0;

                if (this.adapter != null) {
                    appAdapter = (AppListAdapter) this.adapter;
                    appAdapter.updateItem(4, useUnit, "0", "", "", true, true);
                }
            }

            // get data from the active task
            if (this.tileManager.isLoadingList(StorageCleanController.ListType.SHRINKFILELIST) ||
                    this.tileManager.isCleaningList(StorageCleanController.ListType.SHRINKFILELIST) ||
                    this.tileManager.isRequested(StorageCleanController.ListType.SHRINKFILELIST)) {

                this.shrinkFileSize = 0;

                if (this.adapter != null) {
                    appAdapter = (AppListAdapter) this.adapter;
                    appAdapter.updateItem(5, useUnit, "0", "", "", true, true);
                }
            }

            // get data from the active task
            if (this.tileManager.isLoadingList(StorageCleanController.ListType.UNINSTALLLIST) ||
                    this.tileManager.isCleaningList(StorageCleanController.ListType.UNINSTALLLIST) ||
                    this.tileManager.isRequested(StorageCleanController.ListType.UNINSTALLLIST)) {

                this.uninstallSize = 0;

                if (this.adapter != null) {
                    appAdapter = (AppListAdapter) this.adapter;
                    appAdapter.updateItem(6, useUnit, "0", "", "", true, true);
                }
            }
        } else {
            // add list items
            if (this.items.size() == 0) {
                // The order of these seven adds fixes row indices 0 to 6 used by every updateItem
                // call, and the positions handled in onListItemSelected and onListItemClick. The
                // final flag is true only for the first three rows, the ones onListItemSelected
                // can clean, and each calculate method keeps the same flag for its row.
                this.items.add(new ParcelableItem("waste", String.valueOf(R.drawable.icon_waste_file), this.getResources().getString(R.string.android_storage_cleanerlist_header7),
                        this.getResources().getString(R.string.android_storage_cleanerlist_item_description6),
                        this.getResources().getString(R.string.android_storage_cleanerlist_unit1), "0", "", "", true, true));

                this.items.add(new ParcelableItem("cache", String.valueOf(R.drawable.icon_appcache), this.getResources().getString(R.string.android_storage_cleanerlist_header1),
                        this.getResources().getString(R.string.android_storage_cleanerlist_item_description1),
                        this.getResources().getString(R.string.android_storage_cleanerlist_unit1), "0", "", "", true, true));

                this.items.add(new ParcelableItem("download", String.valueOf(R.drawable.icon_download), this.getResources().getString(R.string.android_storage_cleanerlist_header2),
                        this.getResources().getString(R.string.android_storage_cleanerlist_item_description2),
                        this.getResources().getString(R.string.android_storage_cleanerlist_unit1), "0", "", "", true, true));

                // This row passes a package-name string as its image, where the other rows pass a
                // drawable id converted to a string.
                this.items.add(new ParcelableItem("whatsapp", "com.whatsapp", this.getResources().getString(R.string.android_storage_cleanerlist_header6),
                        this.getResources().getString(R.string.android_storage_cleanerlist_item_description5),
                        this.getResources().getString(R.string.android_storage_cleanerlist_unit1), "0", "", "", true, false));

                this.items.add(new ParcelableItem("largefile", String.valueOf(R.drawable.icon_hugefile), this.getResources().getString(R.string.android_storage_cleanerlist_header5),
                        this.getResources().getString(R.string.android_storage_cleanerlist_item_description4),
                        this.getResources().getString(R.string.android_storage_cleanerlist_unit1), "0", "", "", true, false));

                this.items.add(new ParcelableItem("shrinkfile", String.valueOf(R.drawable.icon_shrinker), this.getResources().getString(R.string.android_storage_cleanerlist_header8),
                        this.getResources().getString(R.string.module_name1),
                        this.getResources().getString(R.string.android_storage_cleanerlist_unit1), "0", "", "", true, false));

                // Only the uninstall row starts with an extra label (header4).
                // calculateUninstallSize later pairs that label with the app count.
                this.items.add(new ParcelableItem("uninstall", String.valueOf(R.drawable.icon_uninstaller), this.getResources().getString(R.string.android_storage_cleanerlist_header3),
                        this.getResources().getString(R.string.android_storage_cleanerlist_item_description3),
                        this.getResources().getString(R.string.android_storage_cleanerlist_unit1), "0", this.getResources().getString(R.string.android_storage_cleanerlist_header4), "", true, false));
            }
        }

        // create view configuration
        ItemViewConfig viewConfig = new ItemViewConfig(R.layout.listitem_segmentlist, R.id.relLayout_listitem,
                                                        R.id.imageView_listitem_image, -1, new Integer[]{ R.id.textView_listitem_contentheader1, R.id.textView_listitem_contentheader2, R.id.textView_listitem_contentheader3 },
                                                        new Integer[]{ R.id.textView_listitem_contentdescription1, R.id.textView_listitem_contentdescription2, R.id.textView_listitem_contentdescription3 },
                                                        null, R.id.relLayout_listitem_action, R.id.imageButton_listitem_actionimage,
                                                        R.id.progressBar_listitem_actionprogress, R.id.imageView_listitem_details);

        // create list adapter
        ArrayList items = new ArrayList<>(this.items);
        // The adapter gets a fresh ArrayList copy, so adding to or removing from one list does not
        // change the other, though both hold the same item objects. It also receives
        // itemClickListener, whose tags drive onListItemSelected.
        this.adapter = new AppListAdapter(activity, viewConfig, items, this.itemClickListener);

        // Minimum column widths come from dimension resources as pixel offsets.
        this.adapter.setColumnWidths(this.getResources().getDimensionPixelOffset(R.dimen.listitem_min_width1_6),
                this.getResources().getDimensionPixelOffset(R.dimen.listitem_min_width2_4),
                this.getResources().getDimensionPixelOffset(R.dimen.listitem_min_width3_4));

        // add list header
        this.addListHeader(R.layout.listview_segmentheader);

        // set the adapter
        this.setListAdapter(this.adapter);

        // Both targets go back to 100 for the new view's gauge; animateStorageProgress depends on
        // freeProgressTarget being 100 to start the free-space ring.
        this.cleanProgressTarget = 100;
        this.freeProgressTarget = 100;

        // init storage views
        this.initStorageViews();

        // Cache hint popup. onData fills its content text after a cache clean, and onMessage shows
        // it when the result animation ends. Its manual button opens the cache list and its OK
        // button only closes it.
        this.cachePopup = new PopupManager(activity, R.id.relLayout_popup_container,
                                                           R.layout.popup_cachecleaner_dialog, this.callbackForwarder,
                                                           new ArrayList<>(Arrays.asList(POPUP_HEADERLEFT, POPUP_HEADERMIDDLE, POPUP_HEADERRIGHT, POPUP_CONTENTTOP, POPUP_CONTENTTOPMIDDLE, POPUP_CONTENTBOTTOM1)));
        this.cachePopup.setPartText(POPUP_HEADERMIDDLE, R.string.cache_cleaner_popup_header);

        View cachePopupView = this.cachePopup.getView();
        if (cachePopupView != null) {
            ButtonView openCache = (ButtonView) cachePopupView.findViewById(R.id.buttonview_manual_btn);
            if (openCache != null) {
                openCache.setClickListener(new ButtonClickListener() {
                    @Override
                    public void onClick() {
                        BaseActivity.trackEvent(true, parentName, "Open_CacheFragment", "PopUpButton");

                        // The popup is hidden before the page switch so it does not stay over the
                        // cache list.
                        setCachePopupVisible(false);
                        if (actionMenu != null) {
                            // set pending result
                            if (tileManager != null) {
                                // Marks a result as pending before switching to the cache list.
                                // onListItemClick does the reverse on its own paths by setting the
                                // pending code to -1.
                                tileManager.setResultPending(true);
                            }

                            // open the cache list
                            actionMenu.onTypeChanged(pageKind, TileFragmentManager.FragmentType.CACHELIST);
                        }
                    }
                });
            }

            ButtonView okBtn = (ButtonView) cachePopupView.findViewById(R.id.buttonview_popup_okbtn);
            if (okBtn != null) {
                okBtn.setClickListener(new ButtonClickListener() {
                    @Override
                    public void onClick() {
                        // The OK button only hides the popup and logs the event; no clean or page
                        // change follows.
                        BaseActivity.trackEvent(true, parentName, "Cancel_Open_CacheFragment", "PopUpButton");
                        setCachePopupVisible(false);
                    }
                });
            }
        }

        // Rating popup. Its texts are set only in onMessage, when RatingUtils reports that a
        // rating prompt should appear.
        this.ratingPopup = new PopupManager(activity, R.id.relLayout_popup_container,
                                        R.layout.popup_rating_dialog, this.callbackForwarder,
                                        new ArrayList<>(Arrays.asList(POPUP_HEADERLEFT, POPUP_HEADERMIDDLE, POPUP_HEADERRIGHT, POPUP_CONTENTTOP, POPUP_CONTENTTOPMIDDLE, POPUP_CONTENTBOTTOM1)));

        // Download confirmation popup. onListItemSelected opens it with loading still true, so
        // this popup's confirm button, its cancel button or its close tag in onMessage must end
        // that state.
        this.downloadPopup = new PopupManager(activity, R.id.relLayout_popup_container,
                                                R.layout.popup_deletedownloads_dialog, this.callbackForwarder,
                                                new ArrayList<>(Arrays.asList(POPUP_HEADERLEFT, POPUP_HEADERMIDDLE, POPUP_HEADERRIGHT, POPUP_CONTENTTOP, POPUP_CONTENTTOPMIDDLE, POPUP_CONTENTBOTTOM1)));

        this.downloadPopup.setPartText(POPUP_HEADERMIDDLE, R.string.privacy_cleaner_popup_header);
        this.downloadPopup.setPartText(POPUP_CONTENTTOPMIDDLE, R.string.delete_downloadspopup_content);

        View popupView = this.downloadPopup.getView();
        if (popupView != null) {
            ButtonView openDownload = (ButtonView) popupView.findViewById(R.id.buttonview_popup_deldownloadsbutton);
            if (openDownload != null) {
                openDownload.setClickListener(new ButtonClickListener() {
                    @Override
                    public void onClick() {
                        BaseActivity.trackEvent(true, parentName, "Start_Cleaning_Downloads", fragmentName + "_PopUpButton");

                        // The popup closes first; the clean then runs with loading still true, and
                        // the AnimationFinished handler in onMessage clears it afterwards.
                        setDownloadPopupVisible(false);

                        if (tileManager != null) {
                            List<ItemData> varList;

                            // This loop needs getItems to return a list here. Every download item
                            // is marked visible before the clean, the same step cleanCache and
                            // cleanWaste take for their lists.
                            varList = tileManager.getItems(StorageCleanController.ListType.DOWNLOADLIST);
                            for (ItemData varEntry : varList) {
                                varEntry.setVisible(true);
                            }

                            // set the clean health level
                            healthLevel = TileState.NORMAL;

                            // show the overhead item
                            showOverheadItem(2);

                            // Same startClean arguments as cleanCache and cleanWaste, differing
                            // only in the list type.
                            tileManager.startClean(StorageCleanController.ListType.DOWNLOADLIST, true,"");
                        }
                    }
                });
            }

            ButtonView cancelClean = (ButtonView) popupView.findViewById(R.id.buttonview_canceldownloads_btn);
            if (cancelClean != null) {
                cancelClean.setClickListener(new ButtonClickListener() {
                    @Override
                    public void onClick() {
                        BaseActivity.trackEvent(true, parentName, "Cancel_Clean_Download", fragmentName + "_PopUpButton");

                        // loading must be cleared here because onListItemSelected left it true
                        // when it opened this popup; otherwise no later clean or row open would be
                        // accepted. deselectItems undoes the selectItems call made there.
                        StorageCleanerFragment.this.loading = false;
                        if (tileManager != null) {
                            tileManager.deselectItems(StorageCleanController.ListType.DOWNLOADLIST);
                        }

                        setDownloadPopupVisible(false);
                    }
                });
            }
        }

        // Storage permission popup, raised at most once by onPageKindSet. Its request button opens
        // the system dialog and its cancel button only hides it.
        this.permissionPopup = new PopupManager(activity, R.id.relLayout_popup_container,
                                                R.layout.popup_permissionrequest_dialog, this.callbackForwarder,
                                                new ArrayList<>(Arrays.asList(POPUP_HEADERLEFT, POPUP_HEADERMIDDLE, POPUP_HEADERRIGHT, POPUP_CONTENTTOP, POPUP_CONTENTTOPMIDDLE, POPUP_CONTENTBOTTOM1)));
        this.permissionPopup.setPartText(POPUP_HEADERMIDDLE, R.string.permissionrequest_header2);

        popupView = this.permissionPopup.getView();
        if (popupView != null) {
            ButtonView openPermission = (ButtonView) popupView.findViewById(R.id.buttonview_startpermissionrequest_btn);
            if (openPermission != null) {
                openPermission.setText(this.getResources().getString(R.string.permissionrequest_button));
                openPermission.setClickListener(new ButtonClickListener() {
                    @Override
                    public void onClick() {
                        // activity is the value captured when the view was built; if it was null
                        // then, this button does nothing.
                        if (activity != null) {
                            // Set before the request so the next onResume logs whether the
                            // permission was granted, exactly once.
                            sdCardPermissionRequested = true;

                            BaseActivity.trackEvent(true, parentName, "Open_SystemSDCardPermission_Dialog", fragmentName + "_PopUpButton");

                            StorageCleaner.requestStoragePermission(activity);
                            setPermissionPopupVisible(false);
                        }
                    }
                });
            }

            ButtonView cancelPermission = (ButtonView) popupView.findViewById(R.id.buttonview_cancelpermissionrequest_btn);
            if (cancelPermission != null) {
                cancelPermission.setClickListener(new ButtonClickListener() {
                    @Override
                    public void onClick() {
                        BaseActivity.trackEvent(true, parentName, "Cancel_Open_SDCardPermission_Dialog", fragmentName + "_PopUpButton");
                        setPermissionPopupVisible(false);
                    }
                });
            }
        }

        // rootView is the view the base class set up in its onCreateView call at the top of this
        // method.
        return this.rootView;
    }

    /**
     * Restores what onPause cancelled and rechecks permissions. The storage-info flag is cleared
     * so the next onPageKindSet redraws the gauge. A gauge animation cancelled in onPause is
     * resumed with the fragment's running flags cleared. The SD-card permission state is re-read
     * and logged, and the two-step write-permission check in the host runs.
     */
    @Override
    public void onResume() {
        // reset storage info shown state
        this.storageInfoShown = false;

        // reset circle if its animation has been cancelled
        View storageView = this.rootView.findViewById(R.id.internal_circularprogressbar);
        if (storageView != null) {
            CircularProgressBar storageBar = (CircularProgressBar) storageView;
            // getCancelState() reports the cancel done in onPause; the running flags are cleared
            // first so animateStorageProgress can start the rings again.
            if (storageBar != null && storageBar.getCancelState()) {
                // reset running progress states
                this.progress3Running = false;
                this.progress1Running = false;

                // reset animation
                storageBar.resumeAnimations();
            }
        }

        // check new permission state
        this.sdCardPermissionGranted = StorageCleaner.hasStoragePermission(this.getActivity());

        // track new permission state
        if (this.sdCardPermissionRequested) {
            // reset permission request state
            this.sdCardPermissionRequested = false;

            // track internal permission change
            if (this.sdCardPermissionGranted) {
                BaseActivity.trackEvent(true, parentName, "Allow_Write_SDCard", null);
            } else {
                BaseActivity.trackEvent(true, parentName, "Deny_Write_SDCard", null);
            }
        }

        // Two-step check: on a resume where the host reports the permission missing (call with
        // true), the flag is set. On the following resume the host is asked again (call with
        // false), the answer is logged, and on success the title and type are set. In both
        // outcomes isRefreshable rescans every list and its return value is ignored.
        if (this.waitingStoragePermission) {
            this.waitingStoragePermission = false;

            // track new permission state
            if (this.host.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, false)) {
                this.host.setTitleAndType("android.permission.WRITE_EXTERNAL_STORAGE", this.pageKind);
                BaseActivity.trackEvent(true, parentName, "Allow_Write_ExternalStorage", null);
            } else {
                BaseActivity.trackEvent(true, parentName, "Deny_Write_ExternalStorage", null);
            }

            // refresh the list
            this.isRefreshable();
        } else if (this.host != null && !this.host.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, true)) {
            this.waitingStoragePermission = true;
        }

        // The base onResume runs after the flags above have been updated.
        super.onResume();
    }

    /**
     * Cancels the gauge animation, leaving the cancel state that onResume checks. It also clears
     * the running flags and targets, and deselects the cache, download and waste lists, the three
     * lists onListItemSelected can select.
     */
    @Override
    public void onPause() {
        super.onPause();

        // stop animation if still running
        View storageView = this.rootView.findViewById(R.id.internal_circularprogressbar);
        if (storageView != null) {
            ((CircularProgressBar) storageView).cancelAnimations();
        }

        // stop running flag
        this.progress1Running = false;
        this.progress3Running = false;

        // reset progress targets for storage circle
        this.cleanProgressTarget = 100;
        this.freeProgressTarget = 100;

        // stop periodic status update active within storage cleaner tasks
        if (this.tileManager != null) {
            this.tileManager.deselectItems(StorageCleanController.ListType.CACHELIST);
            this.tileManager.deselectItems(StorageCleanController.ListType.DOWNLOADLIST);
            this.tileManager.deselectItems(StorageCleanController.ListType.WASTELIST);
        }
    }

    /**
     * Hides all four popups through their managers when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // hide popups if open
        this.setCachePopupVisible(false);
        this.setDownloadPopupVisible(false);
        this.setRatingPopupVisible(false);
        this.setPermissionPopupVisible(false);
    }

    /**
     * Main recount path, run on page changes and after cleans through onData. It may raise the
     * permission popup, then needs a controller and a finished animation to continue. It derives a
     * health level from free storage and pushes it to every segment and the tile. It recounts each
     * idle list whose total is still at 0, updates the overhead view, clears refreshing once no
     * list is requested, and draws storage info if that has not happened since the last reset.
     */
    @Override
    public void onPageKindSet(TileFragmentManager.FragmentType kind) {
        long storageUsed;

        // Offered only on API 21 (LOLLIPOP) and above, after the page animation, once per
        // instance, while SD-card permission is missing, storage volumes exist and no
        // write-permission check is pending.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                this.animationFinished && !this.permissionPopupShown && !this.sdCardPermissionGranted &&
                StoragePaths.getInstance().hasVolumes() && !this.waitingStoragePermission) {

            // show permission popup
            this.permissionPopupShown = true;
            this.setPermissionPopupVisible(true);
        }

        // check if we have the tile manager
        if (this.tileManager == null || !this.animationFinished) {
            return;
        }

        // get storage health
        storageUsed = 100 - this.tileManager.getStorageFree();
        if (storageUsed <= 70L) {
            this.healthLevel = TileState.GOOD;
        } else if (storageUsed <= 90L) {
            this.healthLevel = TileState.NORMAL;
        } else {
            this.healthLevel = TileState.BAD;
        }

        // The same level goes to all seven list segments and the overview segment, and then
        // updateTile pushes it to the storage-cleaner tile.
        if (this.statusSource != null) {
            this.statusSource.setTileState(TileFragmentManager.FragmentType.CACHELIST, this.healthLevel);
            this.statusSource.setTileState(TileFragmentManager.FragmentType.DOWNLOADLIST, this.healthLevel);
            this.statusSource.setTileState(TileFragmentManager.FragmentType.WASTELIST, this.healthLevel);
            this.statusSource.setTileState(TileFragmentManager.FragmentType.WHATSAPPLIST, this.healthLevel);
            this.statusSource.setTileState(TileFragmentManager.FragmentType.LARGEFILELIST, this.healthLevel);
            this.statusSource.setTileState(TileFragmentManager.FragmentType.SHRINKFILELIST, this.healthLevel);
            this.statusSource.setTileState(TileFragmentManager.FragmentType.UNINSTALLLIST, this.healthLevel);
            this.statusSource.setTileState(TileFragmentManager.FragmentType.STORAGECLEANERLIST, this.healthLevel);
            this.statusSource.updateTile(TileFragmentManager.FragmentType.STORAGECLEANERTILE, this.healthLevel);
        }

        // calculate cache size
        if (this.tileManager.isLoaded(StorageCleanController.ListType.CACHELIST) &&
            !this.tileManager.isLoadingList(StorageCleanController.ListType.CACHELIST) &&
            !this.tileManager.isRequested(StorageCleanController.ListType.CACHELIST) &&
            !this.tileManager.isCleaningList(StorageCleanController.ListType.CACHELIST)) {

            if (this.cacheSize == 0) {
                this.calculateCacheSize();
            }
        }

        // calculate download size
        if (this.tileManager.isLoaded(StorageCleanController.ListType.DOWNLOADLIST) &&
                !this.tileManager.isLoadingList(StorageCleanController.ListType.DOWNLOADLIST) &&
                !this.tileManager.isRequested(StorageCleanController.ListType.DOWNLOADLIST) &&
                !this.tileManager.isCleaningList(StorageCleanController.ListType.DOWNLOADLIST)) {

            if (this.downloadSize == 0) {
                this.calculateDownloadSize();
            }
        }

        // calculate waste size
        if (this.tileManager.isLoaded(StorageCleanController.ListType.WASTELIST) &&
                !this.tileManager.isLoadingList(StorageCleanController.ListType.WASTELIST) &&
                !this.tileManager.isRequested(StorageCleanController.ListType.WASTELIST) &&
                !this.tileManager.isCleaningList(StorageCleanController.ListType.WASTELIST)) {

            if (this.wasteSize == 0) {
                this.calculateWasteSize();
            }
        }

        // calculate whatsapp size
        if (this.tileManager.isLoaded(StorageCleanController.ListType.WHATSAPPLIST) &&
                !this.tileManager.isLoadingList(StorageCleanController.ListType.WHATSAPPLIST) &&
                !this.tileManager.isRequested(StorageCleanController.ListType.WHATSAPPLIST) &&
                !this.tileManager.isCleaningList(StorageCleanController.ListType.WHATSAPPLIST)) {

            // Row 3 is recounted while whatsAppStats is null, its "not counted" marker.
            if (this.whatsAppStats == null) {
                this.calculateWhatsAppSize();
            }
        }

        // calculate large file size
        if (this.tileManager.isLoaded(StorageCleanController.ListType.LARGEFILELIST) &&
                !this.tileManager.isLoadingList(StorageCleanController.ListType.LARGEFILELIST) &&
                !this.tileManager.isRequested(StorageCleanController.ListType.LARGEFILELIST) &&
                !this.tileManager.isCleaningList(StorageCleanController.ListType.LARGEFILELIST)) {

            if (this.largeFileSize == 0) {
                this.calculateLargeFileSize();
            }
        }

        // calculate shrink file size
        if (this.tileManager.isLoaded(StorageCleanController.ListType.SHRINKFILELIST) &&
                !this.tileManager.isLoadingList(StorageCleanController.ListType.SHRINKFILELIST) &&
                !this.tileManager.isRequested(StorageCleanController.ListType.SHRINKFILELIST) &&
                !this.tileManager.isCleaningList(StorageCleanController.ListType.SHRINKFILELIST)) {

            if (this.shrinkFileSize == 0) {
                this.calculateShrinkFileSize();
            }
        }

        // calculate uninstall size
        if (this.tileManager.isLoaded(StorageCleanController.ListType.UNINSTALLLIST) &&
                !this.tileManager.isLoadingList(StorageCleanController.ListType.UNINSTALLLIST) &&
                !this.tileManager.isRequested(StorageCleanController.ListType.UNINSTALLLIST) &&
                !this.tileManager.isCleaningList(StorageCleanController.ListType.UNINSTALLLIST)) {

            if (this.uninstallSize == 0) {
                this.calculateUninstallSize();
            }
        }

        // update overhead view
        if (this.animationFinished) {
            this.updateOverheadView();
        }

        // refreshing is cleared only after every list has left the requested state; until then
        // onListItemSelected refuses to start cleans.
        if (!this.tileManager.isRequested(StorageCleanController.ListType.CACHELIST) &&
                !this.tileManager.isRequested(StorageCleanController.ListType.DOWNLOADLIST) &&
                !this.tileManager.isRequested(StorageCleanController.ListType.WASTELIST) &&
                !this.tileManager.isRequested(StorageCleanController.ListType.WHATSAPPLIST) &&
                !this.tileManager.isRequested(StorageCleanController.ListType.LARGEFILELIST) &&
                !this.tileManager.isRequested(StorageCleanController.ListType.SHRINKFILELIST) &&
                !this.tileManager.isRequested(StorageCleanController.ListType.UNINSTALLLIST)) {

            this.refreshing = false;
        }

        // If refreshStorageInfo finds no stats, the flag stays false and the next call tries
        // again.
        if (!this.storageInfoShown) {
            this.refreshStorageInfo();
        }
    }

    /**
     * Forwards clean progress to the overhead view. result must be a ProgressUpdate or null; any
     * other type makes the cast throw ClassCastException, and null is ignored.
     */
    @Override
    public void onResultReceived(Object result) {
        ProgressUpdate update = (ProgressUpdate) result;

        if (update != null) {
            if (this.overheadView != null) {
                this.overheadView.setProgress((double) update.getPercent());
            }
        }
    }

    /**
     * Handles a finished clean. For cache, download and waste results it recounts that row, takes
     * the freed bytes and sets popupCategory; for cache it also writes freed and remaining sizes
     * into the cache popup. It then shows the freed amount in the overhead view, and either
     * recounts everything through onPageKindSet or only redraws storage info.
     */
    @Override
    public void onData(Object result) {

        CleanResult actionResult = (CleanResult) result;
        if (actionResult != null) {
            long cleaned = 0;
            if (actionResult.getListType() == StorageCleanController.ListType.CACHELIST) {
                // The row is recounted before formatting, so the popup's second value shows the
                // cache total left after the clean.
                this.calculateCacheSize();

                // update cache data
                cleaned = actionResult.getFreedBytes();
                this.popupCategory = StatCategory.CACHE;

                // update cache popup text
                String cleanedFormatted = this.sizeFormatter.format(cleaned);
                String cacheFormatted = this.sizeFormatter.format(this.cacheSize);
                // The content resource takes the freed size first and the remaining cache size
                // second.
                String popupContent = String.format(this.getResources().getString(R.string.cache_cleaner_popup_content), cleanedFormatted, cacheFormatted);
                this.cachePopup.setPartText(POPUP_CONTENTTOPMIDDLE, popupContent);
            } else if (actionResult.getListType() == StorageCleanController.ListType.DOWNLOADLIST) {
                this.calculateDownloadSize();

                // update cleaned download and set popup content type
                cleaned = actionResult.getFreedBytes();
                this.popupCategory = StatCategory.DOWNLOAD;
            } else if (actionResult.getListType() == StorageCleanController.ListType.WASTELIST) {
                this.calculateWasteSize();

                // update cleaned waste and set popup content type
                cleaned = actionResult.getFreedBytes();
                this.popupCategory = StatCategory.WASTE;
            }

            // For any other list type, cleaned stays 0 and popupCategory keeps its earlier value,
            // so the overhead view shows a zero result.
            this.showResultText(cleaned, R.string.overhead_result3);

            // While loading is still true (the lock from onListItemSelected), only the gauge and
            // texts are redrawn; once it is clear, onPageKindSet recounts rows at 0 and redraws
            // everything.
            if (!this.loading) {
                // update fragment after clean
                this.onPageKindSet(TileFragmentManager.FragmentType.NONE);
            } else {
                // refresh storage info
                this.refreshStorageInfo();
            }
        }
    }

    /**
     * Only "AnimationFinished" and "ClickPopUpItem" are acted on; the progress and colour
     * animation messages are dropped at the outer check.
     */
    @Override
    public void onMessage(String message, Object arg) {
        if (!message.equals("ProgressAnimationFinished") && !message.equals("ColorAnimationFinished")) {
            if (message.equals("AnimationFinished")) {
                // show result and send callback to initialize pending results
                RatingUtils.shouldShowRating(new EventDispatcher() {
                    @Override
                    public void onMessage(String name, Object arg) {
                        boolean showRatingInfo = (boolean) arg;
                        // The cache hint appears only when no rating prompt is due and the last
                        // clean was a cache clean.
                        if (!showRatingInfo && popupCategory == StatCategory.CACHE) {
                            // show cache popup
                            StorageCleanerFragment.this.setCachePopupVisible(true);
                        } else if (showRatingInfo) {
                            Activity activity = StorageCleanerFragment.this.getActivity();
                            if (activity != null) {

                                BaseActivity.trackEvent(true, parentName, "Start_Show_RatingPopUp", fragmentName + "_Fragment");

                                ratingPopup.setPartText(POPUP_HEADERMIDDLE, R.string.processlist_popup_header);
                                ratingPopup.setPartText(POPUP_CONTENTTOPMIDDLE, R.string.processlist_popup_content2);

                                // RatingUtils receives the application instance, the activity and
                                // the rating popup for its button setup.
                                RatingUtils.setupPlayStoreButton(TelrodorApp.getApplicationInstance(), activity, ratingPopup);
                            }
                        }

                        // loading is cleared in every branch of the callback; after a clean, this
                        // is where the lock taken in onListItemSelected ends.
                        StorageCleanerFragment.this.loading = false;
                    }
                }, TelrodorApp.getApplicationInstance(), popupCategory);
            } else if (message.equals("ClickPopUpItem")) {
                // Each fixed tag string matches the close control of one popup; the branch bodies
                // show which popup: download, then cache, rating and permission. Closing the
                // download popup this way does the same as its cancel button: loading is cleared
                // and the selection undone.
                if (arg.equals("2130903114_2131624222")) {
                    this.loading = false;
                    if (this.tileManager != null) {
                        this.tileManager.deselectItems(StorageCleanController.ListType.DOWNLOADLIST);
                    }
                    this.setDownloadPopupVisible(false);

                    BaseActivity.trackEvent(true, parentName, "Close_ChromeManuel_PopUp", fragmentName + "_XPopUpButton");
                } else if (arg.equals("2130903111_2131624222")) {

                    this.setCachePopupVisible(false);

                    BaseActivity.trackEvent(true, parentName, "Close_StorageCleaner_CachePopUp", "XPopUpButton");
                } else if (arg.equals("2130903117_2131624222")) {

                    this.setRatingPopupVisible(false);

                    BaseActivity.trackEvent(true, parentName, "Close_Rating_PopUp", fragmentName + "_XPopUpButton");
                } else if (arg.equals("2130903116_2131624222")) {

                    this.setPermissionPopupVisible(false);

                    BaseActivity.trackEvent(true, parentName, "Close_SDCardPermission_PopUp", fragmentName + "_XPopUpButton");
                }
            }
        }
    }

    /**
     * Configures the overhead action view with its title, three state messages and listeners, and
     * puts it in state 1 before the base class finishes setting up the refresh button. A missing
     * view skips straight to the base call.
     */
    @Override
    public void setupRefreshButton() {
        // configure refresh button
        this.overheadView = (OverheadActionView) this.rootView.findViewById(R.id.overHeadAction_state);
        if (this.overheadView != null) {
            this.overheadView.setTitle(this.rootView.getResources().getString(R.string.overhead_action_type2));

            this.overheadView.setMessages(this.rootView.getResources().getString(R.string.overhead_state4),
                    this.rootView.getResources().getString(R.string.overhead_state5),
                    this.rootView.getResources().getString(R.string.overhead_state6));
            this.overheadView.setStatusListener(this.host);
            this.overheadView.setEventListener(this.callbackForwarder);
            this.overheadView.setState(1);
        }

        // call base implementation to configure refresh button
        super.setupRefreshButton();
    }

    /**
     * Starts a rescan of every list. Each list the controller actually starts is zeroed in its
     * row, with an empty unit, so the total is counted fresh when onPageKindSet next sees the list
     * idle. It also clears the storage-info flag and hides the cache and download popups. Returns
     * true when at least one list was started.
     */
    @Override
    public boolean isRefreshable() {
        boolean updatePerformed = false;

        // reset storage refresh state
        this.storageInfoShown = false;

        // hide tool tip popups
        this.setCachePopupVisible(false);
        this.setDownloadPopupVisible(false);

        // track event
        BaseActivity.trackEvent(true, parentName, "Refresh_StorageListFragment", "Button");

        if (this.tileManager != null) {

            // requestList returns false when nothing was started for that list; the row then keeps its
            // current values.
            if (this.tileManager.requestList(StorageCleanController.ListType.WASTELIST)) {
                this.wasteSize = 0;
                if (this.adapter != null) {
                    AppListAdapter appAdapter = (AppListAdapter) this.adapter;
                    appAdapter.updateItem(0, "", "0", "", "", true, true);
                }

                updatePerformed = true;
            }

            if (this.tileManager.requestList(StorageCleanController.ListType.CACHELIST)) {
                this.cacheSize = 0;
                if (this.adapter != null) {
                    AppListAdapter appAdapter = (AppListAdapter) this.adapter;
                    appAdapter.updateItem(1, "", "0", "", "", true, true);
                }

                updatePerformed = true;
            }

            if (this.tileManager.requestList(StorageCleanController.ListType.DOWNLOADLIST)) {
                this.downloadSize = 0;
                if (this.adapter != null) {
                    AppListAdapter appAdapter = (AppListAdapter) this.adapter;
                    appAdapter.updateItem(2, "", "0", "", "", true, true);
                }

                updatePerformed = true;
            }

            if (this.tileManager.requestList(StorageCleanController.ListType.WHATSAPPLIST)) {
                this.whatsAppStats = null;
                if (this.adapter != null) {
                    AppListAdapter appAdapter = (AppListAdapter) this.adapter;
                    appAdapter.updateItem(3, "", "0", "", "", true, true);
                }

                updatePerformed = true;
            }

            if (this.tileManager.requestList(StorageCleanController.ListType.LARGEFILELIST)) {
                this.largeFileSize = 0;
                if (this.adapter != null) {
                    AppListAdapter appAdapter = (AppListAdapter) this.adapter;
                    appAdapter.updateItem(4, "", "0", "", "", true, true);
                }

                updatePerformed = true;
            }

            if (this.tileManager.requestList(StorageCleanController.ListType.SHRINKFILELIST)) {
                this.shrinkFileSize = 0;
                if (this.adapter != null) {
                    AppListAdapter appAdapter = (AppListAdapter) this.adapter;
                    appAdapter.updateItem(5, "", "0", "", "", true, true);
                }

                updatePerformed = true;
            }

            if (this.tileManager.requestList(StorageCleanController.ListType.UNINSTALLLIST)) {
                this.uninstallSize = 0;
                if (this.adapter != null) {
                    AppListAdapter appAdapter = (AppListAdapter) this.adapter;
                    appAdapter.updateItem(6, "", "0", "", "", true, true);
                }

                updatePerformed = true;
            }

            // check if a refresh has been started for at least one item
            if (updatePerformed) {
                // set the segment states
                if (this.statusSource != null) {
                    this.statusSource.setTileState(TileFragmentManager.FragmentType.CACHELIST, this.healthLevel);
                    this.statusSource.setTileState(TileFragmentManager.FragmentType.DOWNLOADLIST, this.healthLevel);
                    this.statusSource.setTileState(TileFragmentManager.FragmentType.WASTELIST, this.healthLevel);
                    this.statusSource.setTileState(TileFragmentManager.FragmentType.WHATSAPPLIST, this.healthLevel);
                    this.statusSource.setTileState(TileFragmentManager.FragmentType.LARGEFILELIST, this.healthLevel);
                    this.statusSource.setTileState(TileFragmentManager.FragmentType.SHRINKFILELIST, this.healthLevel);
                    this.statusSource.setTileState(TileFragmentManager.FragmentType.UNINSTALLLIST, this.healthLevel);
                    this.statusSource.setTileState(TileFragmentManager.FragmentType.STORAGECLEANERLIST, this.healthLevel);

                    // set tile state
                    this.statusSource.updateTile(TileFragmentManager.FragmentType.STORAGECLEANERTILE, this.healthLevel);
                }

                // update overhead view
                this.updateOverheadView();
            }
        }

        // onResume ignores this value; base-class callers may read it.
        return updatePerformed;
    }

    /**
     * Opens a row's detail list unless a clean is running. Each branch zeroes that row's total so
     * it is recounted when the user comes back, and logs an open event.
     */
    @Override
    public void onListItemClick(View view, int position) {
        // check if we are already busy
        if (!this.loading) {
            // Positions run one above the adapter row index: 1 opens waste (row 0), 2 cache, 3
            // downloads, 4 row 3's list, 5 large files, 6 shrink, 7 uninstall (row 6). Position 0
            // and any other value do nothing.
            if (position == 1) {
                this.wasteSize = 0;

                // track event
                BaseActivity.trackEvent(true, parentName, "Open_WasteCleanerFragment", "Button");

                if (this.tileManager != null) {
                    // clear pending result code
                    this.tileManager.setPendingCode(-1);
                }

                // open the list
                if (this.actionMenu != null) {
                    this.actionMenu.onTypeChanged(this.pageKind, TileFragmentManager.FragmentType.WASTELIST);
                }
            } else if (position == 2) {
                this.cacheSize = 0;

                // track event
                BaseActivity.trackEvent(true, parentName, "Open_CacheFragment", "Button");

                if (this.tileManager != null) {
                    // clear pending result code
                    this.tileManager.setPendingCode(-1);
                }

                // open the list
                if (this.actionMenu != null) {
                    this.actionMenu.onTypeChanged(this.pageKind, TileFragmentManager.FragmentType.CACHELIST);
                }
            } else if (position == 3) {
                this.downloadSize = 0;

                // track event
                BaseActivity.trackEvent(true, parentName, "Open_DownloadFragment", "Button");

                if (this.tileManager != null) {
                    // clear pending result code
                    this.tileManager.setPendingCode(-1);
                }

                // open the list
                if (this.actionMenu != null) {
                    this.actionMenu.onTypeChanged(this.pageKind, TileFragmentManager.FragmentType.DOWNLOADLIST);
                }
            } else if (position == 4) {
                this.whatsAppStats = null;

                // track event
                BaseActivity.trackEvent(true, parentName, "Open_WhatsAppFragment", "Button");

                if (this.tileManager != null) {
                    // clear pending result code
                    this.tileManager.setPendingCode(-1);
                }

                // open the list
                if (this.actionMenu != null) {
                    this.actionMenu.onTypeChanged(this.pageKind, TileFragmentManager.FragmentType.WHATSAPPLIST);
                }
            } else if (position == 5) {
                this.largeFileSize = 0;

                // track event
                BaseActivity.trackEvent(true, parentName, "Open_LargeFileFragment", "Button");

                if (this.tileManager != null) {
                    // clear pending result code
                    this.tileManager.setPendingCode(-1);
                }

                // open the list
                if (this.actionMenu != null) {
                    this.actionMenu.onTypeChanged(this.pageKind, TileFragmentManager.FragmentType.LARGEFILELIST);
                }
            } else if (position == 6) {
                this.shrinkFileSize = 0;

                // track event
                BaseActivity.trackEvent(true, parentName, "Open_ShrinkerFragment", "Button");

                if (this.tileManager != null) {
                    // clear pending result code
                    this.tileManager.setPendingCode(-1);
                }

                // open the list
                if (this.actionMenu != null) {
                    this.actionMenu.onTypeChanged(this.pageKind, TileFragmentManager.FragmentType.SHRINKFILELIST);
                }
            } else if (position == 7) {
                // The uninstall branch does not touch the pending code, unlike the other six.
                this.uninstallSize = 0;

                // track event
                BaseActivity.trackEvent(true, parentName, "Open_UninstallFragment", "Button");

                // open the list
                if (this.actionMenu != null) {
                    this.actionMenu.onTypeChanged(this.pageKind, TileFragmentManager.FragmentType.UNINSTALLLIST);
                }
            }
        }
    }

    /**
     * Starts the clean behind a row's action, reached through the row tag listener. Row 0 cleans
     * waste directly, row 1 cleans cache, and row 2 asks for confirmation first. loading is set
     * before anything starts so repeated taps are ignored, and it is released again if nothing
     * started.
     */
    @Override
    public void onListItemSelected(View view, int position) {
        boolean loadingStart = false;

        // check if we are already busy
        if (!this.loading && !this.refreshing) {

            // close active popups
            this.setCachePopupVisible(false);
            this.setDownloadPopupVisible(false);

            // set loading state
            this.loading = true;

            // start the clean of the selected item
            if (this.tileManager != null) {
                // Positions here equal adapter row indices 0 to 2; rows 3 to 6 have no clean
                // action and fall through to the release of loading below.
                if (position == 0) {
                    // track event
                    BaseActivity.trackEvent(true, parentName, "Clean_Waste_Data", "Button");
                    // For waste, the result of selectItems alone decides whether the clean starts.
                    loadingStart = tileManager.selectItems(StorageCleanController.ListType.WASTELIST);
                    if (loadingStart) {
                        this.cleanWaste();
                    }
                } else if (position == 1) {
                    BaseActivity.trackEvent(true, parentName, "Clean_Cache_Data", "Button");
                    // Cache and download only start when their counted size is above 0; waste
                    // relies on selectItems alone.
                    if (this.cacheSize > 0 && tileManager.selectItems(StorageCleanController.ListType.CACHELIST)) {
                        loadingStart = true;
                        this.cleanCache();
                    }
                } else if (position == 2) {
                    BaseActivity.trackEvent(true, parentName, "Clean_Download_Data", "Button");
                    if (this.downloadSize > 0 && tileManager.selectItems(StorageCleanController.ListType.DOWNLOADLIST)) {
                        loadingStart = true;
                        // loadingStart is true although nothing is cleaned yet; the download
                        // popup's buttons or its close tag now decide, and loading stays true
                        // until then.
                        this.showDownloadPopup();
                    }
                }
            }

            // Nothing was started, so the lock is released at once and the next tap can try again.
            if (!loadingStart) {
                this.loading = false;
            }

            // reset result texts
            if (this.overheadView != null) {
                // Result texts are cleared even when no clean started.
                this.overheadView.resetResultTexts();
            }
        }
    }

    /**
     * Stores the controller. onCreateView only takes its busy-row branch when this has been called
     * before it.
     */
    public void setStatusSource(StorageCleanController controller) {
        this.tileManager = controller;
    }

    /**
     * Sums the sizes of every waste item into wasteSize and shows the total in row 0. Items 300
     * and 700 bytes long give 1000. A null list leaves the old total and row unchanged; a list
     * item that is not a WasteItem makes the cast throw ClassCastException.
     */
    private void calculateWasteSize() {
        if (this.tileManager != null) {
            List<ItemData> varList;

            // update size count from waste scanner
            varList = this.tileManager.getItems(StorageCleanController.ListType.WASTELIST);
            if (varList != null) {
                AppListAdapter appAdapter;
                WasteItem varItem;
                String wasteUnit;

                // update waste size
                this.wasteSize = 0;
                for (ItemData itemData: varList) {
                    varItem = (WasteItem) itemData;
                    this.wasteSize += varItem.getSize();
                }

                // update statistics
                if (this.adapter != null) {
                    // Formatting comes first so that getUnit and getValue describe this total;
                    // toUnitLabel turns the unit into the list's own label.
                    this.sizeFormatter.format(this.wasteSize);
                    wasteUnit = this.toUnitLabel(this.sizeFormatter.getUnit());
                    appAdapter = (AppListAdapter) this.adapter;
                    appAdapter.updateItem(0, wasteUnit, Float.toString(this.sizeFormatter.getValue()), "", "", false, true);
                }
            }
        }
    }

    /**
     * Same as calculateWasteSize, but for row 1, summing getGrandTotal() of each
     * StorageCleanerItem.
     */
    private void calculateCacheSize() {
        if (this.tileManager != null) {
            List<ItemData> varList;

            // update size count from cache scanner
            varList = this.tileManager.getItems(StorageCleanController.ListType.CACHELIST);
            if (varList != null) {
                AppListAdapter appAdapter;
                StorageCleanerItem varItem;
                String cacheUnit;

                // update cache size
                this.cacheSize = 0;
                for (ItemData itemData: varList) {
                    varItem = (StorageCleanerItem) itemData;
                    this.cacheSize += varItem.getGrandTotal();
                }

                // update statistics
                if (this.adapter != null) {
                    this.sizeFormatter.format(this.cacheSize);
                    cacheUnit = this.toUnitLabel(this.sizeFormatter.getUnit());
                    appAdapter = (AppListAdapter) this.adapter;
                    appAdapter.updateItem(1, cacheUnit, Float.toString(this.sizeFormatter.getValue()), "", "", false, true);
                }
            }
        }
    }

    /**
     * Same as calculateWasteSize, but for row 2, summing the download list.
     */
    private void calculateDownloadSize() {
        if (this.tileManager != null){
            List<ItemData> varList;

            // update size count from download scanner
            varList = this.tileManager.getItems(StorageCleanController.ListType.DOWNLOADLIST);
            if (varList != null) {
                AppListAdapter appAdapter;
                WasteItem varItem;
                String downloadUnit;

                // update download size
                this.downloadSize = 0;
                for (ItemData itemData: varList) {
                    varItem = (WasteItem) itemData;
                    this.downloadSize += varItem.getSize();
                }

                // update statistics
                if (this.adapter != null) {
                    this.sizeFormatter.format(this.downloadSize);
                    downloadUnit = this.toUnitLabel(this.sizeFormatter.getUnit());
                    appAdapter = (AppListAdapter) this.adapter;
                    appAdapter.updateItem(2, downloadUnit, Float.toString(this.sizeFormatter.getValue()), "", "", false, true);
                }
            }
        }
    }

    /**
     * Sums the row 3 list into a ScanTotals object, created once and then reused, that keeps both
     * bytes and file count. Items of 10, 20 and 30 bytes give totalBytes 60 and fileCount 3. The
     * row's final flag is false.
     */
    private void calculateWhatsAppSize() {
        if (this.tileManager != null) {
            List<ItemData> varList;

            // update size count from whatsapp scanner
            varList = this.tileManager.getItems(StorageCleanController.ListType.WHATSAPPLIST);
            if (varList != null) {
                AppListAdapter appAdapter;
                WasteItem varItem;
                String whatsappUnit;

                // update whatsapp size
                long whatsappSize = 0;
                for (ItemData itemData: varList) {
                    varItem = (WasteItem) itemData;
                    whatsappSize += varItem.getSize();
                }

                if (this.whatsAppStats == null) {
                    this.whatsAppStats = new ScanTotals();
                }
                this.whatsAppStats.totalBytes = whatsappSize;
                // fileCount is the number of list items, whatever their sizes.
                this.whatsAppStats.fileCount = varList.size();

                // update statistics
                if (this.adapter != null) {
                    this.sizeFormatter.format(this.whatsAppStats.totalBytes);
                    whatsappUnit = this.toUnitLabel(this.sizeFormatter.getUnit());
                    appAdapter = (AppListAdapter) this.adapter;
                    appAdapter.updateItem(3, whatsappUnit, Float.toString(this.sizeFormatter.getValue()), "", "", false, false);
                }
            }
        }
    }

    /**
     * Same as calculateWasteSize, but for row 4 with its final flag false.
     */
    private void calculateLargeFileSize() {
        if (this.tileManager != null) {
            List<ItemData> varList;

            // update size count from large file scanner
            varList = this.tileManager.getItems(StorageCleanController.ListType.LARGEFILELIST);
            if (varList != null) {
                AppListAdapter appAdapter;
                WasteItem varItem;
                String largeFileUnit;

                // update large file size
                this.largeFileSize = 0;
                for (ItemData itemData: varList) {
                    varItem = (WasteItem) itemData;
                    this.largeFileSize += varItem.getSize();
                }

                // update statistics
                if (this.adapter != null) {
                    this.sizeFormatter.format(this.largeFileSize);
                    largeFileUnit = this.toUnitLabel(this.sizeFormatter.getUnit());
                    appAdapter = (AppListAdapter) this.adapter;
                    appAdapter.updateItem(4, largeFileUnit, Float.toString(this.sizeFormatter.getValue()), "", "", false, false);
                }
            }
        }
    }

    /**
     * Same as calculateWasteSize, but for row 5 with its final flag false.
     */
    private void calculateShrinkFileSize() {
        if (this.tileManager != null) {
            List<ItemData> varList;

            // update size count from shrink file scanner
            varList = this.tileManager.getItems(StorageCleanController.ListType.SHRINKFILELIST);
            if (varList != null) {
                AppListAdapter appAdapter;
                WasteItem varItem;
                String shrinkFileUnit;

                // update shrink file size
                this.shrinkFileSize = 0;
                for (ItemData itemData: varList) {
                    varItem = (WasteItem) itemData;
                    this.shrinkFileSize += varItem.getSize();
                }

                // update statistics
                if (this.adapter != null) {
                    this.sizeFormatter.format(this.shrinkFileSize);
                    shrinkFileUnit = this.toUnitLabel(this.sizeFormatter.getUnit());
                    appAdapter = (AppListAdapter) this.adapter;
                    appAdapter.updateItem(5, shrinkFileUnit, Float.toString(this.sizeFormatter.getValue()), "", "", false, false);
                }
            }
        }
    }

    /**
     * Sums app sizes for row 6, counting only positive values. Sizes 500, -1 and 200 give 700. The
     * row also shows the number of list items, including those whose size was skipped.
     */
    private void calculateUninstallSize() {
        if (this.tileManager != null) {
            List<ItemData> varList;

            // update size count from uninstall scanner
            varList = this.tileManager.getItems(StorageCleanController.ListType.UNINSTALLLIST);
            if (varList != null) {
                AppListAdapter appAdapter;
                AppStorageItem varItem;
                String uninstallUnit;

                // update uninstall size
                this.uninstallSize = 0;
                for (ItemData itemData: varList) {
                    varItem = (AppStorageItem) itemData;

                    // check if the app storage is available
                    if (varItem.getSize() > 0) {
                        this.uninstallSize += varItem.getSize();
                    }
                }

                // update statistics
                if (this.adapter != null) {
                    this.sizeFormatter.format(this.uninstallSize);
                    uninstallUnit = this.toUnitLabel(this.sizeFormatter.getUnit());
                    appAdapter = (AppListAdapter) this.adapter;
                    // The extra texts are the header4 label and the item count as a string.
                    appAdapter.updateItem(6, uninstallUnit, Float.toString(this.sizeFormatter.getValue()),
                            this.getResources().getString(R.string.android_storage_cleanerlist_header4), Integer.toString(varList.size()), false, false);
                }
            }
        }
    }

    /**
     * Writes the freed amount into the overhead view and drives its progress to 100. A negative
     * byte count is shown as 0; a resId of 0 or less sets only the progress. onData passes
     * R.string.overhead_result3.
     */
    private void showResultText(long cleaned, int resId) {
        // check value
        if (cleaned < 0) {
            cleaned = 0;
        }

        // set result text
        if (resId > 0) {
            String text = String.format(this.getResources().getString(resId), this.sizeFormatter.format(cleaned));
            if (this.overheadView != null) {
                this.overheadView.setResult(text, "", 0, 0);
                this.overheadView.setProgress(100.0);
            }
        } else {
            this.overheadView.setProgress(100.0);
        }
    }

    /**
     * Precondition: tileManager is not null and selectItems for the cache list has returned true.
     */
    private void cleanCache() {
        List<ItemData> varList;

        // set the clean health level
        this.healthLevel = TileState.NORMAL;

        // show the overhead item
        this.showOverheadItem(2);

        // Every cache item is marked visible before the clean starts, the same step the download
        // popup's confirm button takes.
        varList = this.tileManager.getItems(StorageCleanController.ListType.CACHELIST);
        for (ItemData varEntry : varList) {
            varEntry.setVisible(true);
        }

        // clean cache
        this.tileManager.startClean(StorageCleanController.ListType.CACHELIST, true, "");
    }

    /**
     * Only shows the confirmation popup; the download clean itself starts from that popup's
     * confirm button.
     */
    private void showDownloadPopup() {
        // show popup to confirm download delete
        this.setDownloadPopupVisible(true);
    }

    /**
     * Precondition: tileManager is not null and selectItems for the waste list has returned true.
     */
    private void cleanWaste() {
        // Mirrors cleanCache for the waste list; it is called only after selectItems for that list
        // returned true.
        List<ItemData> varList;

        // set the clean health level
        this.healthLevel = TileState.NORMAL;

        // show the overhead item
        this.showOverheadItem(2);

        // getItems must return a list here; each item is marked visible before the clean.
        varList = this.tileManager.getItems(StorageCleanController.ListType.WASTELIST);
        for (ItemData varEntry : varList) {
            varEntry.setVisible(true);
        }

        // clean waste
        this.tileManager.startClean(StorageCleanController.ListType.WASTELIST, true, "");
    }

    /**
     * Maps a formatter unit to this list's unit label by comparing with the same string resources
     * the formatter was built from. The kilo unit string gives unit2 and the mega unit string
     * gives unit3; anything else, including the bytes unit, gives unit1. unit must not be null, or
     * equals would throw.
     */
    private String toUnitLabel(String unit) {
        String unitLabel = this.getResources().getString(R.string.android_storage_cleanerlist_unit1);

        if (unit.equals(this.getResources().getString(R.string.android_cleaner_unit2))) {
            unitLabel = this.getResources().getString(R.string.android_storage_cleanerlist_unit2);
        } else if (unit.equals(this.getResources().getString(R.string.android_cleaner_unit3))) {
            unitLabel = this.getResources().getString(R.string.android_storage_cleanerlist_unit3);
        }

        return unitLabel;
    }

    /**
     * Sets up the gauge (fonts, stroke, round caps, percentage display, title "0") and shows
     * placeholder texts before any storage stats exist. It also shows the free-storage container
     * and hides the action button. Views missing from the layout are skipped.
     */
    private void initStorageViews() {
        View storageView = this.rootView.findViewById(R.id.internal_circularprogressbar);
        if (storageView != null) {
            float fontSize = this.getResources().getDimension(R.dimen.font_storage_title);
            float fontSize2 = this.getResources().getDimension(R.dimen.font_storage_subtitle);

            ((CircularProgressBar)storageView).setVisibility(View.VISIBLE);
            ((CircularProgressBar)storageView).setSubtitleTextSize((int) fontSize2);
            ((CircularProgressBar)storageView).setTitleTextSize((int) fontSize);
            ((CircularProgressBar)storageView).setTitleTypeFace(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            ((CircularProgressBar)storageView).setSubtitleTypeFace(Typeface.create("sans-serif-light", Typeface.NORMAL));
            ((CircularProgressBar)storageView).setCapStyle(Paint.Cap.ROUND);
            ((CircularProgressBar)storageView).setShowDisplayPercentage(true);
            ((CircularProgressBar)storageView).setStrokeWidth(this.getResources().getDimensionPixelSize(R.dimen.storage_stroke_width));

            // set loading title
            ((CircularProgressBar)storageView).setTitle("0");
        }


        View textView = this.rootView.findViewById(R.id.linLayout_free_storage_container);
        if (textView != null) {
            textView.setVisibility(View.VISIBLE);
        }

        // hide action button on start
        View actionButton = rootView.findViewById(R.id.buttonview_action_button);
        // INVISIBLE rather than GONE, so the button keeps its space in the layout.
        if (actionButton != null) {
            actionButton.setVisibility(View.INVISIBLE);
        }

        // The "-" placeholders stay until refreshStorageInfo finds stats and replaces them.
        textView = this.rootView.findViewById(R.id.textView_free_storage1);
        if (textView != null) {
            // update text
            ((TextView)textView).setText(String.format(this.getResources().getString(R.string.android_storage_cleaner_free_storage), "-"));
        }

        textView = this.rootView.findViewById(R.id.textView_free_storage2);
        if (textView != null) {
            // update text
            ((TextView)textView).setText(String.format(this.getResources().getString(R.string.android_storage_cleaner_free_storage3), "-"));
        }

        textView = this.rootView.findViewById(R.id.textView_free_storage3);
        if (textView != null) {
            // update text
            ((TextView)textView).setText(String.format(this.getResources().getString(R.string.android_storage_cleaner_free_storage2), "-"));
        }
    }

    /**
     * Reads clean state, storage stats and the session and last cleaned byte counts from the
     * controller, then animates the gauge and fills the three storage texts. Without a controller
     * or stats it changes nothing and storageInfoShown stays false, so onPageKindSet retries.
     */
    private void refreshStorageInfo() {
        // get free space
        StorageStats freeStorage = null;
        long lastCleanedBytes = 0;
        long sessionCleanedBytes = 0;
        boolean cleanRunning = false;

        if (this.tileManager != null) {
            // get the status of the cleaner
            cleanRunning = this.tileManager.isCleaning();

            // get the storage stats
            freeStorage = this.tileManager.getStorageInfo();

            // get the total freed bytes within the session
            sessionCleanedBytes = this.tileManager.getTotalCleanedBytes();

            // get the stored byte count of the last update
            lastCleanedBytes = this.tileManager.getLastCleanedBytes();
        }

        // check if storage info has been found
        if (freeStorage != null) {
            // remember we have updated the info
            this.storageInfoShown = true;

            // animate storage circles
            this.animateStorageProgress(freeStorage.primaryTotalBytes, freeStorage.primaryAvailableBytes, lastCleanedBytes, R.id.internal_circularprogressbar, cleanRunning);

            // update text
            View freeTextView = this.rootView.findViewById(R.id.textView_free_storage1);
            if (freeTextView != null) {
                // update text
                ((TextView)freeTextView).setText(String.format(this.getResources().getString(R.string.android_storage_cleaner_free_storage), this.sizeFormatter.format(freeStorage.primaryAvailableBytes)));
            }

            // update text with total cleaned storage
            freeTextView = this.rootView.findViewById(R.id.textView_free_storage2);
            if (freeTextView != null) {
                long sessionSaved = sessionCleanedBytes;
                // A negative session total is shown as 0.
                if (sessionSaved < 0) {
                    // no space has been saved yet
                    sessionSaved = 0;
                }

                // update text
                ((TextView)freeTextView).setText(String.format(this.getResources().getString(R.string.android_storage_cleaner_free_storage3), this.sizeFormatter.format(sessionSaved)));
            }

            // update text
            freeTextView = this.rootView.findViewById(R.id.textView_free_storage3);
            // The third text shows available bytes on the secondary volume.
            if (freeTextView != null) {
                // update text
                ((TextView)freeTextView).setText(String.format(this.getResources().getString(R.string.android_storage_cleaner_free_storage2), this.sizeFormatter.format(freeStorage.secondaryAvailableBytes)));
            }
        }
    }

    /**
     * Drives the gauge's two rings. Ring 3 runs while a clean is in progress; ring 1 shows the
     * free or stored percentage. Nothing starts while the bar itself reports either ring as
     * running, and the fragment's own flags keep each ring from being started twice.
     */
    private void animateStorageProgress(long total, long free, long cleaned, int viewId, boolean cleanRunning) {

        View storageView = this.rootView.findViewById(viewId);
        if (storageView != null) {
            CircularProgressBar storageBar = (CircularProgressBar) storageView;
            if (storageBar != null && !storageBar.getIsProgress1Running() && !storageBar.getIsProgress3Running()) {
                int percent = 0;

                // get free percent
                if (free > 0 && total > 0) {
                    // Long division truncates before rounding: total 64,000,000,000 and free
                    // 30,000,000,000 give 3,000,000,000,000 / 64,000,000,000 = 46, not 47. A free
                    // or total of 0 or less leaves the percentage at 0.
                    percent = Math.round(100L * free / total);
                }

                // animate the clean progress while a clean is running
                if (!this.progress3Running && cleanRunning) {

                    // set progress running flag for animation
                    this.progress3Running = true;

                    // set animation duration
                    storageBar.setProgress3AnimationDuration(2000);
                    // Ring 3 shows its title during a clean and runs over 2000 ms from
                    // cleanProgressTarget with the free percentage.
                    storageBar.setShowProgress3Title(true);
                    storageBar.animateProgress3(this.cleanProgressTarget, percent, new CircularProgressBar.ProgressListener() {
                        @Override
                        public void onProgressStart() {
                        }

                        @Override
                        public void onProgressEnd() {
                            // reset progress flag
                            progress3Running = false;
                        }

                        @Override
                        public void onProgressUpdate(int percent) {
                        }
                    });
                }

                // With total 100,000,000,000, free 25,000,000,000 and cleaned 20,000,000,000, free
                // < cleaned fails and cleaned is nonzero, so the percentage becomes 20 from
                // cleaned instead of 25 from free. With cleaned 0, it stays 25 and free is stored
                // through setLastCleanedBytes.
                if (!this.progress1Running && (free < cleaned || this.freeProgressTarget == 100)) {
                    // set progress running flag for animation
                    this.progress1Running = true;

                    // get target value
                    if (this.tileManager != null && (free < cleaned || cleaned == 0)) {
                        this.tileManager.setLastCleanedBytes(free);
                    } else if (cleaned != 0 && total > 0) {
                        // get progress from the stored value
                        percent = Math.round(100L * cleaned / total);
                    }

                    // set animation duration
                    storageBar.setProgress1AnimationDuration(2000);

                    // only animate if clean is not running
                    if (cleanRunning) {
                        // Ring 1 hides its title while a clean runs, leaving ring 3's title
                        // visible.
                        storageBar.setShowProgress1Title(false);
                    } else {
                        storageBar.setShowProgress1Title(true);
                    }

                    // animate progress
                    storageBar.animateProgress1(this.freeProgressTarget, percent, new CircularProgressBar.ProgressListener() {
                        @Override
                        public void onProgressStart() {
                        }

                        @Override
                        public void onProgressEnd() {
                            // reset progress flag
                            progress1Running = false;
                        }

                        @Override
                        public void onProgressUpdate(int percent) {
                        }
                    });
                }
            }
        }
    }

    /**
     * Shows or hides the cache hint popup; nothing happens before onCreateView has built it.
     */
    private void setCachePopupVisible(boolean visible) {
        if (this.cachePopup != null) {
            this.cachePopup.setShown(visible);
        }
    }

    private void setDownloadPopupVisible(boolean visible) {
        if (this.downloadPopup != null) {
            this.downloadPopup.setShown(visible);
        }
    }

    private void setRatingPopupVisible(boolean visible) {
        if (this.ratingPopup != null) {
            this.ratingPopup.setShown(visible);
        }
    }

    /**
     * The content text is reset on every call, including calls that hide the popup.
     */
    private void setPermissionPopupVisible(boolean visible) {
        if (this.permissionPopup != null) {
            this.permissionPopup.setPartText(POPUP_CONTENTTOPMIDDLE, R.string.permissionrequest_content2);
            this.permissionPopup.setShown(visible);
        }
    }

    /**
     * Adds a header view to the content list and is called once per onCreateView. A resId of -1, a
     * missing list view or a missing activity skips it; only the segment header layout is
     * inflated.
     */
    private void addListHeader(int resId) {
        Activity activity = this.getActivity();
        ListView listView = (ListView) this.rootView.findViewById(R.id.listView_content);
        if (activity != null && listView != null && resId != -1) {
            // get inflater
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // add header to list
            View viewHeader = (resId == R.layout.listview_segmentheader) ? inflater.inflate(R.layout.listview_segmentheader, null) : null;
            listView.addHeaderView(viewHeader);
        }
    }
}
