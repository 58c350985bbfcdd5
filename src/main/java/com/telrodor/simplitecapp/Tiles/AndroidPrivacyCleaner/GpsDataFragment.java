/*
 * Shows the items the privacy cleaner found for its GPS category as a sortable, selectable list
 * above a Google map, and lets the user delete the selected ones. Each item has a file path, a
 * thumbnail, coordinates, an address and a date. After a scan, shouldRefresh builds the list in
 * loadDetailList and then startMapLoading runs a MarkerTask that loads thumbnails. MarkerListener
 * turns each thumbnail into a numbered map marker and groups the points into tracks by time gaps.
 * When the pass finishes, the tracks are drawn. List taps and marker taps share one selection
 * state through the adapter and each item's visible flag, and cleaning goes through a confirmation
 * popup that calls the CleanerController.
 */
package com.telrodor.simplitecapp.Tiles.AndroidPrivacyCleaner;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.galtalor.Tiles.MobileSync.NetworkChecker;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.GUI.BaseActivity;
import com.telrodor.simplitecapp.GUI.ButtonClickListener;
import com.telrodor.simplitecapp.GUI.ButtonView;
import com.telrodor.simplitecapp.GUI.OverheadActionView;
import com.telrodor.simplitecapp.GUI.PopupManager;
import com.telrodor.simplitecapp.GUI.ResultListAdapter;
import com.telrodor.simplitecapp.GUI.TelrodorApp;
import com.telrodor.simplitecapp.GUI.SortableListFragment;
import com.telrodor.simplitecapp.GUI.TileFragmentManager.FragmentType;
import com.telrodor.simplitecapp.Tiles.CleanerController;
import com.telrodor.simplitecapp.Tiles.CleanerController.CleanProgressEvent;
import com.telrodor.simplitecapp.Tiles.CleanerController.CleanerItemResult;
import com.telrodor.simplitecapp.Tiles.StorageCleanController;
import com.telrodor.simplitecapp.Tiles.TileContainerFragment.TileState;
import com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner.WasteItem;
import com.telrodor.simplitecapp.util.ImageUtils;
import com.telrodor.simplitecapp.util.ThumbnailLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import telrodor.com.app.BackgroundTask;
import telrodor.com.app.ItemData;
import telrodor.com.dispatch.EventDispatcher;

/**
 * Passes itself to getMapAsync in registerMapCallback, so onMapReady runs only after the view
 * exists and the map fragment has been found.
 */
public class GpsDataFragment extends SortableListFragment implements OnMapReadyCallback {
    /**
     * Set from outside through setTileController. It supplies scanning, items, sort order and
     * cleaning; most paths here stop or return false while it is null.
     */
    protected CleanerController tileController = null;
    /**
     * Set through setStorageController. It only receives the item that itemClickListener opens in
     * the media viewer.
     */
    protected StorageCleanController storageController = null;

    /**
     * Found lazily in onMapReady. It toggles the map height and is shown or hidden together with
     * the map.
     */
    ImageView changeMapSizeView = null;
    /**
     * Null until onMapReady; every drawing and camera call checks it first.
     */
    private GoogleMap googleMap = null;
    /**
     * The current full map pass. A running MarkerTask compares itself with this field to learn
     * whether it was replaced, and volatile makes a new assignment visible to whatever thread runs
     * that check.
     */
    private volatile BackgroundTask mapTask = null;
    /**
     * While false, each marker of the map pass moves the camera to itself. The first list tap sets
     * it to true so the camera stops following.
     */
    private boolean mapStarted = false;

    /**
     * Track being built from consecutive markers less than seven hours apart; finished tracks move
     * into polylines.
     */
    private PolylineOptions currentPolyline = null;
    private ArrayList<PolylineOptions> polylines = new ArrayList<>();
    /**
     * Date of the marker that opened the current track; 0 means that no marker has been seen yet.
     */
    private long lastMarkerTime = 0;
    /**
     * Counts one per item that drawMarker handles with first set. MAPFINISHED compares it with
     * items.size() to see whether the whole pass reached the map.
     */
    private int polylinePointCount = 0;

    private PopupManager popup = null;

    //Listener der auf Click auf ein Icon im Liste reagiert
    public View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The row's list position is stored as the view tag; a missing tag or one outside
            // items leaves the click without effect.
            BaseActivity.trackEvent(true, parentName, "Open_Details_From_"+fragmentName, "Button");
            Integer position = (Integer) v.getTag();
            if (position != null && storageController != null && items != null && position >= 0 && position < items.size()) {
                LocationPhotoItem hItem = (LocationPhotoItem)items.get(position);
                // Copies path, label, name and extra into a WasteItem, which is the form the
                // storage controller and the media viewer take.
                WasteItem wItem = new WasteItem();
                wItem.setPath(hItem.getPath());
                wItem.setLabel(hItem.getLabel());
                wItem.setFileName(hItem.getName());
                wItem.setExtra(hItem.getExtra());
                storageController.setUserData(wItem);
                if (storageController != null)
                    statusSource.setTileState(FragmentType.MEDIAVIEWER, healthLevel);
                if (actionMenu != null) {
                    // The clicked position is handed over through setCleanedCount before the page
                    // switches, so the viewer can tell which item was opened.
                    storageController.setCleanedCount(position);
                    actionMenu.onTypeChanged(pageKind, FragmentType.MEDIAVIEWER);
                }
            }
        }
    };

    //Listener der auf Sortierung Änderung reagiert
    public AdapterView.OnItemSelectedListener sortSelectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position,
                                   long id) {
            // The cleaning flag doubles as a guard here, so a selection event that arrives during
            // a sort, load or refresh is ignored.
            if (!cleaning && !loading && !refreshing) {
                cleaning = true;
                // Sorting needs more than one row. While loadOnStart is set, the event only clears
                // that flag, so one selection passes without re-sorting.
                if(adapter != null && adapter.getCount()>1 && !loadOnStart){
                    BaseActivity.trackEvent(true, parentName, "Sort_DetailListItems_"+fragmentName, "Spinner");
                    // Spinner positions 0 to 9 are stored as a SortOrder first, and sortList then
                    // reads that order back from the controller.
                    applySortOrder(position);
                    sortList();
                    adapter.notifyDataSetChanged();
                }else if(loadOnStart){
                    loadOnStart = false;
                }
                cleaning = false;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    public GpsDataFragment() {
        // The page kind, layout and the two names set here feed the base class and every
        // trackEvent call in this class.
        pageKind = FragmentType.GPSDATALIST;
        layoutResId = R.layout.fragment_detaillist_maps;
        fragmentName = "GPSDataList";
        parentName = "PrivacyCleaner";
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        // Goes through the override below, which forwards to the base class only when a tile
        // controller is set.
        onPageKindSet(FragmentType.NONE);
        if (googleMap != null) {
            googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // Searches a copy of items for the row whose marker matches the clicked one by
                    // getId(). It then toggles that row's selection the same way a list tap does.
                    ArrayList<ItemData> itemsCopy = new ArrayList<>();
                    // The copy lets the loop run even if items is replaced while it searches; the
                    // index i still matches the adapter rows the check calls use.
                    itemsCopy.addAll(items);
                    for(int i = 0; i < itemsCopy.size(); i++){
                        LocationPhotoItem item = (LocationPhotoItem) itemsCopy.get(i);
                        Marker only = item.getMarker();
                        if(only != null && only.getId().equals(marker.getId())) {
                            if (item.getVisible()) {
                                // The visible flag acts as the selection flag: a selected item
                                // becomes unchecked with a blue marker, an unselected one becomes
                                // checked with a red marker.
                                if(adapter != null)
                                    adapter.uncheckItem(i);
                                showMarker(item, MarkerStage.BLUEMARKER);
                            } else {
                                if(adapter != null)
                                    adapter.checkItem(i);
                                showMarker(item, MarkerStage.REDMARKER);
                            }
                            updateSelectedCount(false, false);
                            break;
                        }
                    }
                    itemsCopy.clear();
                    // Returning true consumes the click, so the map does not run its default
                    // marker behaviour.
                    return true;
                }
            });
        }

        if (changeMapSizeView == null)
            changeMapSizeView = (ImageView)rootView.findViewById(R.id.imageView_change_mapsize);
        if (changeMapSizeView != null) {
            changeMapSizeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    View mapView = rootView.findViewById(R.id.mapFragment_gps);
                    if (mapView != null) {
                        ViewGroup.LayoutParams layout = mapView.getLayoutParams();
                        if (layout != null) {
                            int defHeight = TelrodorApp.getAppContext().getResources().getDimensionPixelOffset(R.dimen.listitem_map_height);
                            // The map alternates between two heights: the default dimension, and
                            // the space down to the footer. Any height other than the default
                            // counts as enlarged and is set back to the default.
                            if (layout.height == defHeight) {
                                View footer = rootView.findViewById(R.id.relLayout_footer);
                                if (footer != null) {
                                    int footTop[] = new int[2];
                                    footer.getLocationInWindow(footTop);
                                    int mapTop[] = new int[2];
                                    mapView.getLocationInWindow(mapTop);
                                    // Window positions give the gap. For example, a footer top at
                                    // y 1600, a map top at 400 and a border of 16 give a new
                                    // height of 1184 pixels.
                                    layout.height = footTop[1] - mapTop[1] - TelrodorApp.getAppContext().getResources().getDimensionPixelOffset(R.dimen.tile_border_top);

                                    ImageView iv = (ImageView) rootView.findViewById(R.id.imageView_change_mapsize);
                                    if (iv != null) {
                                        // The icon switches to pullup while the map is enlarged
                                        // and back to pulldown at the default height.
                                        Bitmap bmp = ImageUtils.decodeBitmap(null, null, R.drawable.pullup, null, null);
                                        if (bmp != null && !bmp.isRecycled())
                                            iv.setImageBitmap(bmp);
                                    }
                                } else
                                    layout.height = 500;
                            } else {
                                layout.height = defHeight;

                                ImageView iv = (ImageView) rootView.findViewById(R.id.imageView_change_mapsize);
                                if (iv != null) {
                                    Bitmap bmp = ImageUtils.decodeBitmap(null, null, R.drawable.pulldown, null, null);
                                    if (bmp != null && !bmp.isRecycled())
                                        iv.setImageBitmap(bmp);
                                }
                            }

                            // The changed height takes effect only after the params are set again
                            // on the view.
                            mapView.setLayoutParams(layout);
                        }
                    }
                }
            });
        }
    }

    /**
     * Only a status of 0 from isGooglePlayServicesAvailable counts as available. A missing instance
     * also gives false.
     */
    public boolean isPlayServicesAvailable(Context ctx) {
        boolean ok = false;

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        if (googleApiAvailability != null) {
            int status = googleApiAvailability.isGooglePlayServicesAvailable(ctx);
            if (status == 0)
                ok = true;
        }

        return ok;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates rootView, which every findViewById below reads.
        super.onCreateView(inflater, container, savedInstanceState);

        setNoResultText(R.string.gpslist_no_founds);

        registerMapCallback();
        // The parameter of setMapVisible means hide, so this keeps the map hidden until
        // loadDetailList or an AnimationFinished message shows it.
        setMapVisible(true);

        final Activity activity = getActivity();
        if (activity != null) {
            // The popup is built from the parts in this list inside the popup container; its
            // buttons are wired below.
            popup = new PopupManager(activity,
                    R.id.relLayout_popup_container, R.layout.popup_deletedownloads_dialog,
                    callbackForwarder,
                    new ArrayList(Arrays.asList(PopupManager.PopupPart.POPUP_HEADERLEFT, PopupManager.PopupPart.POPUP_HEADERMIDDLE, PopupManager.PopupPart.POPUP_HEADERRIGHT,
                            PopupManager.PopupPart.POPUP_CONTENTTOP, PopupManager.PopupPart.POPUP_CONTENTTOPMIDDLE,
                            PopupManager.PopupPart.POPUP_CONTENTBOTTOM1)));
            popup.setPartText(PopupManager.PopupPart.POPUP_HEADERMIDDLE, R.string.privacy_cleaner_popup_header);

            View popupView = popup.getView();
            if (popupView != null) {
                ButtonView button = (ButtonView)popupView.findViewById(R.id.buttonview_popup_deldownloadsbutton);
                if (button != null) {
                    button.setClickListener(new ButtonClickListener() {
                        @Override
                        public void onClick() {
                            BaseActivity.trackEvent(true, parentName, "Start_Cleaning_GPSData", fragmentName+"_PopUpButton");
                            showDeletePopup(false);
                            if (tileController != null) {
                                clearMap();
                                setMapVisible(true);
                                healthLevel = TileState.NORMAL;
                                showOverheadItem(2);
                                // If every item is selected, all items are marked visible and
                                // cleanCategory gets true; otherwise it gets false and the
                                // selection decides what is removed.
                                if(selectedCount == items.size()){
                                    for(ItemData item:items){
                                        item.setVisible(true);
                                    }
                                    tileController.cleanCategory(CleanerController.CleanerCategory.GPSDATALIST, true, "");
                                }else{
                                    tileController.cleanCategory(CleanerController.CleanerCategory.GPSDATALIST, false, "");
                                }
                            }
                        }
                    });
                }

                button = (ButtonView)popupView.findViewById(R.id.buttonview_canceldownloads_btn);
                if (button != null) {
                    button.setClickListener(new ButtonClickListener() {
                        @Override
                        public void onClick() {
                            BaseActivity.trackEvent(true, parentName, "Cancel_Clean_GPSData", fragmentName+"_PopUpButton");
                            // Clearing loading here releases the guard that isCleanMode set when
                            // it opened the popup.
                            loading = false;
                            if (tileController != null)
                                tileController.deselectCategory(CleanerController.CleanerCategory.GPSDATALIST);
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
        // Leaving the page drops the category selection, so no category stays selected for
        // cleaning while this page is not shown.
        if (tileController != null)
            tileController.deselectCategory(CleanerController.CleanerCategory.GPSDATALIST);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-sends the page kind each time the page returns; this has no effect until a tile
        // controller is set.
        onPageKindSet(FragmentType.NONE);
    }

    @Override
    public void onDestroyView() {
        // The map fragment is removed before the base class tears down the view, while the
        // fragment manager can still find it.
        removeMapFragment();
        super.onDestroyView();
    }

    @Override
    public void onPageKindSet(FragmentType newType) {
        if (tileController != null)
            super.onPageKindSet(newType);
    }

    @Override
    public boolean isBackAllowed() {
        boolean allowed = true;

        // Back navigation is allowed only after a finished scan with no clean in progress, and the
        // footer is refreshed first; otherwise it is refused.
        if (tileController != null && tileController.isScanned(CleanerController.CleanerCategory.GPSDATALIST)
                && !tileController.isCleaning(CleanerController.CleanerCategory.GPSDATALIST)) {
            onDataChanged();
        } else {
            allowed = false;
        }

        return allowed;
    }

    @Override
    public void onResultReceived(Object message) {
        // Only the percent of the progress event is used, and it drives the overhead view's
        // progress display.
        CleanProgressEvent progress = (CleanProgressEvent)message;
        if (progress != null) {
            if (overheadView != null)
                overheadView.setProgress((double) progress.getPercent());
        }
    }

    @Override
    public void onData(Object data) {
        String result = "";
        CleanerItemResult cleanResult = (CleanerItemResult)data;
        if (cleanResult != null) {
            // A count of 1 takes the singular text; any other count, including 0, takes the format
            // text with the count filled in, for example 12 gives the plural text with "12".
            if(cleanResult.getCount() == 1){
                result = rootView.getResources().getString(R.string.overhead_result4);
            }else {
                result = String.format(rootView.getResources().getString(R.string.overhead_result5), Integer.toString(cleanResult.getCount()));
            }
            cleanResult.setLabel(result);
        }

        // With no result object, updateResults still runs, with an empty label.
        updateResults(result,"", 0, 0);
    }

    @Override
    public void onMessage(String message, final Object object) {
        super.onMessage(message, object);
        // When the entry animation finishes and the adapter has rows, the map is shown and the
        // list is reloaded.
        if (message.equals("AnimationFinished")) {
            if (adapter != null && (adapter.getCount() != 0)) {
                setMapVisible(false);
                shouldRefresh();
            }
        } else if (message.equals("ClickPopUpItem") && object.equals("2130903114_2131624222")) {
            loading = false;
            if (tileController != null)
                tileController.deselectCategory(CleanerController.CleanerCategory.GPSDATALIST);
            showDeletePopup(false);
            BaseActivity.trackEvent(true, parentName, "Close_GPSData_PopUp", "XPopUpButton");
        }
    }

    @Override
    public void setupRefreshButton() {
        overheadView = (OverheadActionView) rootView.findViewById(R.id.overHeadAction_state);
        if (overheadView != null) {
            overheadView.setTitle(rootView.getResources().getString(R.string.overhead_action_type3));
            // The last two messages are the same string resource, so those two states share a
            // text.
            overheadView.setMessages(rootView.getResources().getString(R.string.overhead_state16),
                    rootView.getResources().getString(R.string.overhead_state17),
                    rootView.getResources().getString(R.string.overhead_state17));
            overheadView.setEventListener(callbackForwarder);
            overheadView.setStatusListener(host);
            overheadView.setState(1);
        }
        // The base setup runs after the overhead view is configured, so it sees the finished view.
        super.setupRefreshButton();
    }

    @Override
    public boolean isRefreshable() {
        boolean result = true;

        if (tileController != null) {
            // The old selection is dropped before a new scan is requested, so the list and the map
            // restart empty.
            clearSelection();
            if (tileController.requestScan(CleanerController.CleanerCategory.GPSDATALIST)) {
                if (statusSource != null)
                    statusSource.setTileState(FragmentType.GPSDATALIST, healthLevel);
                showOverheadItem(1);
                selectedCount = 0;
                updateVisibility(true);
                clearMap();
            } else {
                // A refused scan request leaves the list and the map as they are and reports
                // false.
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public boolean isCleanMode() {
        boolean result = true;

        // The three flags keep clean mode from starting while another operation runs. Setting
        // loading makes it the guard until the popup is cancelled or closed.
        if (loading || refreshing || cleaning) {
            result = false;
        } else {
            loading = true;
            showDeletePopup(false);
            if (tileController != null && items != null && items.size() > 0
                    && selectedCount > 0 && tileController.selectCategory(CleanerController.CleanerCategory.GPSDATALIST)) {
                showDeletePopup(true);
            } else {
                loading = false;
                result = false;
            }
        }

        return result;
    }

    @Override
    public void onListItemClick(View v, int position) {
        // A tap on any row stops the map pass from moving the camera to each new marker.
        if (!mapStarted)
            mapStarted = true;
        if (adapter != null && position > 0) {
            // Row 0 is the sort header added in loadDetailList, so the item index is position - 1.
            // A tap on the header itself selects nothing.
            LocationPhotoItem item = (LocationPhotoItem) adapter.getItem(position - 1);
            if (item != null){
                ((ResultListAdapter) adapter).setItemChecked(position - 1, v, !item.getVisible());
                updateSelectedCount(false, false);
                // After the toggle, the visible flag picks the marker: red for a selected item,
                // blue for one that is not.
                if (item.getVisible())
                    showMarker(item, MarkerStage.REDMARKER);
                else {
                    showMarker(item, MarkerStage.BLUEMARKER);
                }
            }
        }
    }

    @Override
    protected boolean shouldRefresh() {
        boolean result = true;

        // The list and the map are rebuilt only after a finished scan with no clean running. The
        // footer is refreshed in both cases.
        if (tileController.isScanned(CleanerController.CleanerCategory.GPSDATALIST)
                && !tileController.isCleaning(CleanerController.CleanerCategory.GPSDATALIST)) {
            loadDetailList();
            showOverheadItem(1);
            // The map pass starts after the list is loaded and sorted, because marker numbers come
            // from positions in items.
            startMapLoading();
        } else {
            result = false;
        }

        onDataChanged();
        return result;
    }

    public void setTileController(CleanerController s) {
        tileController = s;
    }

    public void setStorageController(StorageCleanController s) {
        storageController = s;
    }

    @Override
    protected void onDataChanged() {
        // The action button text follows selectedCount. For example, 3 of 10 selected gives the
        // plural detail with "3", 1 gives the singular detail, and 10 of 10 gives the clean-all
        // detail.
        ButtonView button = (ButtonView)rootView.findViewById(R.id.buttonview_action_button);
        if (button != null && adapter != null) {
            if (adapter.getCount() == 0) {

                // An empty list shows the no-result text and leaves the footer at its default
                // buttons, the same as when nothing is selected.
                setNoResultVisible(true);
                setupFooterButtons();
            } else if (selectedCount == 0) {
                setupFooterButtons();
            } else if (selectedCount == adapter.getCount()) {
                button.setText(rootView.getResources().getString(R.string.gpslist_cleanall));
                button.setDetailText(String.format(rootView.getResources().getString(R.string.gpslist_cleanall3), Integer.toString(selectedCount)));
            } else if(selectedCount == 1){
                button.setText(rootView.getResources().getString(R.string.gpslist_cleanall));
                button.setDetailText(rootView.getResources().getString(R.string.gpslist_cleanall1));
            } else {
                button.setText(rootView.getResources().getString(R.string.gpslist_cleanall));
                button.setDetailText(String.format(rootView.getResources().getString(R.string.gpslist_cleanall2), Integer.toString(selectedCount)));
            }
        } else {
            setupFooterButtons();
        }
    }

    private void loadDetailList() {
        if (tileController != null) {
            // Items are fetched from the controller on every load; adapter and header are built
            // only the first time.
            items = tileController.getSelectedItems(CleanerController.CleanerCategory.GPSDATALIST);
            if (items != null) {
                if (host != null) {
                    // Any found item marks the tile as NORMAL and an empty result as GOOD; this
                    // only happens when a host is set.
                    if(items.size()>0){
                        healthLevel = TileState.NORMAL;
                    }else{
                        healthLevel = TileState.GOOD;
                    }
                    if (statusSource != null)
                        statusSource.setTileState(FragmentType.GPSDATALIST, healthLevel);
                    showOverheadItem(1);
                }

                Activity activity = getActivity();
                if (activity != null && items.size() > 0) {
                    if (adapter == null) {
                        // On the first build, selectedCount is set to the full item count and each
                        // item's visible flag is cleared.
                        selectedCount = items.size();
                        for(ItemData item : items) {
                            if (item.getVisible())
                                item.setVisible(false);
                        }
                        // The connectivity check runs only while no result is pending. If the
                        // device is online and Play services report available, the map is shown
                        // and the pending flag is set. Any other answer, including a null payload,
                        // removes the map fragment.
                        if (!tileController.isResultPending()) {
                            final boolean hasPlayServices = isPlayServicesAvailable(TelrodorApp.getAppContext());
                            new NetworkChecker().checkInternet(new EventDispatcher() {
                                //Payload := {True || False}

                                @Override
                                public void onMessage(String type, Object payload) {
                                    Boolean status;
                                    if (payload != null) {
                                        status = (Boolean) payload;
                                        if (status != null && status.booleanValue() == true && hasPlayServices) {
                                            setMapVisible(false);
                                            tileController.setResultPending(true);
                                        } else {
                                            removeMapFragment();
                                        }
                                    } else {
                                        removeMapFragment();
                                    }
                                }
                            });
                        } else {
                            // With a result already pending, the map is shown without another
                            // check.
                            setMapVisible(false);
                        }

                        // The adapter gets its own list, so later changes to items reach it only
                        // through setItems in sortList.
                        ArrayList<ItemData> tempItems = new ArrayList<ItemData>(items);
                        adapter = new GpsListAdapter(activity, tempItems, itemClickListener, tileController.isGeoEnabled());

                        // The ten spinner entries must keep this order, because sortToIndex and
                        // applySortOrder both use positions 0 to 9 for the same orders.
                        List<String> sortSpinnerItems = new ArrayList<>();
                        sortSpinnerItems.add(rootView.getResources().getString(R.string.android_cleaner_popup_sortvalue11));
                        sortSpinnerItems.add(rootView.getResources().getString(R.string.android_cleaner_popup_sortvalue12));
                        sortSpinnerItems.add(rootView.getResources().getString(R.string.android_cleaner_popup_sortvalue1));
                        sortSpinnerItems.add(rootView.getResources().getString(R.string.android_cleaner_popup_sortvalue2));
                        sortSpinnerItems.add(rootView.getResources().getString(R.string.android_cleaner_popup_sortvalue36));
                        sortSpinnerItems.add(rootView.getResources().getString(R.string.android_cleaner_popup_sortvalue37));
                        sortSpinnerItems.add(rootView.getResources().getString(R.string.android_cleaner_popup_sortvalue38));
                        sortSpinnerItems.add(rootView.getResources().getString(R.string.android_cleaner_popup_sortvalue39));
                        sortSpinnerItems.add(rootView.getResources().getString(R.string.android_cleaner_popup_sortvalue40));
                        sortSpinnerItems.add(rootView.getResources().getString(R.string.android_cleaner_popup_sortvalue41));
                        // The header opens on the saved sort order, turned into a spinner position
                        // by sortToIndex.
                        addSortHeader(R.layout.listview_sortheader, sortSpinnerItems, sortToIndex(tileController.getSortOrder(CleanerController.CleanerCategory.GPSDATALIST)), sortSelectListener);
                        setListAdapter(adapter);
                    }
                    // These steps run on every load, so a reload reapplies the sort and resets the
                    // adapter.
                    sortList();
                    adapter.reset();
                    adapter.notifyDataSetChanged();
                    setHeaderVisible(true);
                }
            }
        }
    }

    /**
     * Turns a sort order into its spinner position. DATEUP and any order without a case give 0,
     * the first entry.
     */
    private int sortToIndex(SortOrder type) {
        int index = 0;

        switch (type) {
            case DATEDOWN:
                index = 1;
                break;
            case NAMEUP:
                index = 2;
                break;
            case NAMEDOWN:
                index = 3;
                break;
            case COUNTRYUP:
                index = 4;
                break;
            case COUNTRYDOWN:
                index = 5;
                break;
            case CITYUP:
                index = 6;
                break;
            case CITYDOWN:
                index = 7;
                break;
            case STREETUP:
                index = 8;
                break;
            case STREETDOWN:
                index = 9;
                break;
            case DATEUP:
            default:
                break;
        }
        return index;
    }

    /**
     * Turns a spinner position back into a sort order and stores it on the controller. Any
     * position outside 0 to 9 leaves the stored order unchanged.
     */
    private void applySortOrder(int item) {
        if (tileController != null) {
            switch (item) {
                case 0:
                    tileController.setSortOrder(CleanerController.CleanerCategory.GPSDATALIST, SortOrder.DATEUP);
                    break;
                case 1:
                    tileController.setSortOrder(CleanerController.CleanerCategory.GPSDATALIST, SortOrder.DATEDOWN);
                    break;
                case 2:
                    tileController.setSortOrder(CleanerController.CleanerCategory.GPSDATALIST, SortOrder.NAMEUP);
                    break;
                case 3:
                    tileController.setSortOrder(CleanerController.CleanerCategory.GPSDATALIST, SortOrder.NAMEDOWN);
                    break;
                case 4:
                    tileController.setSortOrder(CleanerController.CleanerCategory.GPSDATALIST, SortOrder.COUNTRYUP);
                    break;
                case 5:
                    tileController.setSortOrder(CleanerController.CleanerCategory.GPSDATALIST, SortOrder.COUNTRYDOWN);
                    break;
                case 6:
                    tileController.setSortOrder(CleanerController.CleanerCategory.GPSDATALIST, SortOrder.CITYUP);
                    break;
                case 7:
                    tileController.setSortOrder(CleanerController.CleanerCategory.GPSDATALIST, SortOrder.CITYDOWN);
                    break;
                case 8:
                    tileController.setSortOrder(CleanerController.CleanerCategory.GPSDATALIST, SortOrder.STREETUP);
                    break;
                case 9:
                    tileController.setSortOrder(CleanerController.CleanerCategory.GPSDATALIST, SortOrder.STREETDOWN);
                    break;
            }
        }
    }

    private void sortList() {
        if (tileController != null && adapter != null) {
            GpsListAdapter gpsAdapter = (GpsListAdapter) adapter;
            // Each order calls one adapter sort on items, with true for UP and false for DOWN.
            // Country orders call sortByName, city orders sortBySubtitle, street orders
            // sortByDate, name orders sortItems and date orders sortByCount.
            switch (tileController.getSortOrder(CleanerController.CleanerCategory.GPSDATALIST)) {
                case COUNTRYUP:
                    gpsAdapter.sortByName(true, items);
                    break;
                case COUNTRYDOWN:
                    gpsAdapter.sortByName(false, items);
                    break;
                case CITYUP:
                    gpsAdapter.sortBySubtitle(true, items);
                    break;
                case CITYDOWN:
                    gpsAdapter.sortBySubtitle(false, items);
                    break;
                case STREETUP:
                    gpsAdapter.sortByDate(true, items);
                    break;
                case STREETDOWN:
                    gpsAdapter.sortByDate(false, items);
                    break;
                case NAMEUP:
                    gpsAdapter.sortItems(true, items);
                    break;
                case NAMEDOWN:
                    gpsAdapter.sortItems(false, items);
                    break;
                case DATEUP:
                    gpsAdapter.sortByCount(true, items);
                    break;
                case DATEDOWN:
                    gpsAdapter.sortByCount(false, items);
                    break;
            }
            // The sorted items are handed back to the adapter, which otherwise keeps showing its
            // own copy in the old order.
            gpsAdapter.setItems((List<ItemData>)items);
        }
    }

    private void showDeletePopup(boolean show) {
        if (popup != null) {
            // The content text is set again on each call, whether the popup is shown or hidden.
            popup.setPartText(PopupManager.PopupPart.POPUP_CONTENTTOPMIDDLE, R.string.delete_gpspopup_content);
            popup.setShown(show);
        }
    }

    private void clearMap() {
        if (googleMap != null) {
            // Removes every marker and polyline. Items may still refer to their removed markers
            // until drawMarker replaces them.
            googleMap.clear();
        }
    }

    private void startMapLoading() {
        mapStarted = false;
        // Sorting first makes the marker numbers, which are pass index plus 1, match the list
        // order.
        sortList();
        // A replaced pass may have counted part of its items; the new pass starts from none.
        polylines.clear();
        polylinePointCount = 0;
        // Assigning mapTask makes any earlier pass stop at its next item, because it no longer
        // equals this field.
        mapTask = new MarkerTask(MarkerStage.MAP);
        mapTask.startWith(new MarkerListener());
    }

    private void showMarker(LocationPhotoItem item, MarkerStage type) {
        // Single-marker tasks are not stored in mapTask, so starting a new map pass does not stop
        // them.
        MarkerTask task = new MarkerTask(type);
        task.setItem(item);
        task.startWith(new MarkerListener());
    }

    private void drawMarker(LocationPhotoItem item, boolean bluemarker, boolean first) {
        Bitmap thumbnail;
        if (googleMap != null && item != null) {
            thumbnail = item.getThumbnail();
            // Nothing is drawn if the task's thumbnail is missing or recycled.
            if (thumbnail != null && !thumbnail.isRecycled()) {
                int offsetLeft = TelrodorApp.getAppContext().getResources().getDimensionPixelOffset(R.dimen.marker_left);
                int offsetTop = TelrodorApp.getAppContext().getResources().getDimensionPixelOffset(R.dimen.marker_top);
                int offsetRight = offsetLeft + TelrodorApp.getAppContext().getResources().getDimensionPixelOffset(R.dimen.marker_right);
                int offsetBottom = offsetTop + TelrodorApp.getAppContext().getResources().getDimensionPixelOffset(R.dimen.marker_bottom);
                // The marker image is the thumbnail plus margins. For example, a 100 by 75
                // thumbnail with left and top 8, right 8 and bottom 20 gives offsets 16 and 28 and
                // a 116 by 103 bitmap with the picture at (8, 8) to (108, 83).
                Bitmap bmp = Bitmap.createBitmap(thumbnail.getWidth() + offsetRight, thumbnail.getHeight() + offsetBottom, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmp);
                Paint paint = new Paint();

                int resId;
                if (bluemarker) {
                    resId = R.drawable.gps_marker;
                } else {
                    resId = R.drawable.gps_marker_redbody;
                }

                // The nine-patch body stretches over the whole marker bitmap before the thumbnail
                // is drawn on top.
                NinePatchDrawable pad = (NinePatchDrawable) ContextCompat.getDrawable(TelrodorApp.getApplicationInstance(), resId);
                pad.setBounds(new Rect(0, 0, thumbnail.getWidth() + offsetRight, thumbnail.getHeight() + offsetBottom));
                pad.draw(canvas);
                Rect destination = new Rect(offsetLeft, offsetTop, thumbnail.getWidth() + offsetLeft, thumbnail.getHeight() + offsetTop);
                canvas.drawBitmap(thumbnail, new Rect(0, 0, thumbnail.getWidth(), thumbnail.getHeight()), destination, null);

                Typeface tf = Typeface.create("sans-serif-medium", Typeface.NORMAL);
                paint.setTypeface(tf);
                paint.setAntiAlias(true);
                paint.setColor(Color.WHITE);
                paint.setTextSize(TelrodorApp.getAppContext().getResources().getDimensionPixelOffset(R.dimen.font_marker));
                String count = Integer.toString(item.getPosition());
                float width = paint.measureText(count);
                // The number is centered over the thumbnail width. For example, text 14 pixels
                // wide on a 100-pixel thumbnail gives x = 43, so it is drawn at 51 with its
                // baseline at the thumbnail height.
                int x = (int) ((thumbnail.getWidth() - width) / 2);
                canvas.drawText(count, offsetLeft + x, thumbnail.getHeight(), paint);

                // Any earlier marker of the item is removed before the new one is stored, so the
                // item holds one marker reference.
                Marker oldMarker = item.getMarker();
                if (oldMarker != null)
                    oldMarker.remove();

                String title = item.getAddress();
                LatLng position = new LatLng(item.getCoordinates()[0], item.getCoordinates()[1]);
                Marker marker = googleMap.addMarker(new MarkerOptions().title(title).icon(BitmapDescriptorFactory.fromBitmap(bmp)).position(position));
                if(!bluemarker) {
                    // Only red, that is selected, markers open their info window, which shows the
                    // address set as title.
                    marker.showInfoWindow();
                }

                item.setMarker(marker);
                // The thumbnail is recycled once the marker has its own bitmap, which is why every
                // marker task loads a new thumbnail.
                item.recycleThumbnail();

                // Only markers from the map pass feed the tracks; red and blue redraws leave them
                // alone.
                if (first) {
                    if (lastMarkerTime == 0)
                        lastMarkerTime = item.getDate();
                    // With lastMarkerTime seeded by the first item, the first item always joins a
                    // track. For example, an item 8 hours after the track start (28,800,000 ms)
                    // opens a new track and does not add its own point to it.
                    if (item.getDate() - lastMarkerTime > 25200000) { // if last away further then 7 hours away start new track
                        lastMarkerTime = item.getDate();
                        if (currentPolyline != null) {
                            List<LatLng> pointList = new ArrayList<>(currentPolyline.getPoints());
                            // A finished track is kept only with at least two points; a single
                            // point would not draw a line.
                            if (pointList.size() > 1)
                                polylines.add(currentPolyline);
                        }
                        currentPolyline = new PolylineOptions();
                        polylinePointCount++;
                    } else if (item.getDate() - lastMarkerTime <= 25200000){
                        if (currentPolyline == null)
                            currentPolyline = new PolylineOptions();
                        currentPolyline.add(position);
                        polylinePointCount++;
                    }
                }
            }
        }
    }

    private void removeMapFragment() {
        MapFragment mapFragment = getMapFragment();
        if (mapFragment != null) {
            clearMap();
            Activity activity = getActivity();
            // The removal is skipped while the activity is finishing, so no transaction is
            // committed then.
            if (activity != null && !activity.isFinishing()) {
                // Below API level 20 the map lives in the activity's fragment manager, and from 20
                // on in the child manager; this must match the lookup in getMapFragment.
                if (Build.VERSION.SDK_INT < 20) {
                    getFragmentManager().beginTransaction().remove(mapFragment).commit();
                } else {
                    getChildFragmentManager().beginTransaction().remove(mapFragment).commit();
                }

                setMapVisible(true);
            }
        }
    }

    /**
     * The parameter means hide: true hides both the map and its size toggle, false shows them.
     * Nothing changes when no map fragment is found.
     */
    private void setMapVisible(boolean hide) {
        MapFragment mapFragment = getMapFragment();
        if (mapFragment != null) {
            View mapView = mapFragment.getView();
            if (mapView != null) {
                if (hide) {
                    mapView.setVisibility(View.GONE);
                } else {
                    mapView.setVisibility(View.VISIBLE);
                }
            }

            if (changeMapSizeView != null) {
                if (hide) {
                    changeMapSizeView.setVisibility(View.GONE);
                } else {
                    changeMapSizeView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void registerMapCallback() {
        MapFragment fragment = getMapFragment();
        if (fragment != null)
            fragment.getMapAsync(this);
    }

    private MapFragment getMapFragment() {
        MapFragment fragment = null;

        // The same version split as in removeMapFragment decides which manager holds the map
        // fragment.
        if (Build.VERSION.SDK_INT < 20) {
            FragmentManager fman = getFragmentManager();
            if (fman != null)
                fragment = (MapFragment) fman.findFragmentById(R.id.mapFragment_gps);
        } else {
            FragmentManager fman = getChildFragmentManager();
            if (fman != null) {
                fragment = (MapFragment) fman.findFragmentById(R.id.mapFragment_gps);
            }
        }

        return fragment;
    }

    private Bitmap loadThumbnail(LocationPhotoItem item) {
        // The thumbnail is rotated by the orientation in the item's extra before it is scaled.
        Bitmap thumb = ThumbnailLoader.loadThumbnail(item.getPath());

        if (thumb != null && !thumb.isRecycled()) {
            thumb = ImageUtils.rotateByExifOrientation(thumb, item.getExtra());
            if (thumb != null && !thumb.isRecycled()) {
                int dim = TelrodorApp.getAppContext().getResources().getDimensionPixelOffset(R.dimen.listitem_picture_size);
                int h;
                int w;
                // The longer side becomes dim and the shorter one keeps the ratio. For example,
                // 400 by 300 with dim 100 gives a scale of 0.75, so h is 100 and w is round(300 -
                // 225) = 75. The pair goes to scaleBitmap as (h, w).
                if (thumb.getWidth() > thumb.getHeight()) {
                    float yScale = ((float) (thumb.getWidth() - dim)) / thumb.getWidth();
                    h = dim;
                    w = Math.round(thumb.getHeight() - yScale * thumb.getHeight());
                } else {
                    float xScale = ((float) (thumb.getHeight() - dim)) / thumb.getHeight();
                    w = dim;
                    h = Math.round(thumb.getWidth() - xScale * thumb.getWidth());
                }

                thumb = ImageUtils.scaleBitmap(thumb, h, w);
            }
        }

        return thumb;
    }

    /**
     * Runs marker work in the background: the stage tells whether the task loads thumbnails for
     * all items or for one item, and results go out through report to a MarkerListener.
     */
    private class MarkerTask extends BackgroundTask {
        LocationPhotoItem item = null;

        public MarkerTask(MarkerStage stage) {
            // The stage ordinal is stored as the task group, and onTaskDone turns it back into a
            // stage.
            super(stage.ordinal());
        }

        @Override
        public void onTaskDone() {
            // A stopped task reports nothing.
            if (!isStopped()) {
                MarkerStage type = MarkerStage.values()[getGroup()];

                switch (type) {
                    case MAP:
                        // The pass walks a copy of items, so replacing or changing the list during
                        // the pass does not disturb the loop.
                        if (tileController != null && items != null) {
                            ArrayList<ItemData> itemsCopy = new ArrayList<>();
                            itemsCopy.addAll(items);
                            for (int i = 0; i < itemsCopy.size(); i++) {
                                // A newer map pass replaces this one, so this pass ends here.
                                if (mapTask != this)
                                    break;
                                LocationPhotoItem item = (LocationPhotoItem)itemsCopy.get(i);
                                Bitmap tmb = loadThumbnail(item);
                                // Items whose thumbnail fails to load get no number and no marker,
                                // and then the track count stays below items.size().
                                if (tmb != null && !tmb.isRecycled()) {
                                    item.setThumbnail(tmb);
                                    // Marker numbers start at 1 and follow the sorted order of the
                                    // copy.
                                    item.setPosition(i+1);
                                    report("MAP", item);
                                }
                                // Pauses between items, so markers come in one at a time.
                                waitFor(100, 100);
                            }
                            itemsCopy.clear();
                        }
                        // Only the current pass announces its end, so a replaced pass never draws
                        // tracks.
                        if (mapTask == this)
                            report("MAPFINISHED", null);
                        break;
                    case REDMARKER:
                        // Red and blue tasks need an item from setItem; without one, or without a
                        // thumbnail, they report nothing.
                        if (item != null) {
                            Bitmap tmb = loadThumbnail(item);
                            if (tmb != null && !tmb.isRecycled()) {
                                item.setThumbnail(tmb);
                                report("REDMARKER", item);
                            }
                        }
                        break;
                    case BLUEMARKER:
                        if (item != null) {
                            Bitmap tmb = loadThumbnail(item);
                            if (tmb != null && !tmb.isRecycled()) {
                                item.setThumbnail(tmb);
                                report("BLUEMARKER", item);
                            }
                        }
                        break;
                }
            }
        }

        public void setItem(LocationPhotoItem item) {
            this.item = item;
        }
    }


    /**
     * MarkerTask stores the ordinal as its group and maps it back with values(), so the order of
     * these constants is the link between the two.
     */
    private enum MarkerStage {
        MAP,
        REDMARKER,
        BLUEMARKER
    }

    /**
     * Receives the reports of MarkerTask and does all map drawing and camera movement for them.
     */
    public class MarkerListener extends EventDispatcher {
        @Override
        public void onMessage(String type, Object message) {
            if (type.equals("MAP")) {
                if (message != null && message instanceof LocationPhotoItem) {
                    LocationPhotoItem item = (LocationPhotoItem) message;
                    drawMarker(item, true, true);
                    // Until the user taps a row, the camera jumps to each new marker, so it ends
                    // on the last one drawn.
                    if (googleMap != null && !mapStarted) {
                        LatLng latLng = new LatLng(item.getCoordinates()[0], item.getCoordinates()[1]);
                        googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
                    }
                }
            }else if(type.equals("REDMARKER")){
                if (message != null && message instanceof LocationPhotoItem) {
                    LocationPhotoItem item = (LocationPhotoItem) message;
                    if(googleMap != null) {
                        // A selected marker is redrawn red, and the camera centers 0.001 degrees
                        // of latitude north of it at zoom 16.
                        LatLng changeLatLng  = new LatLng(item.getCoordinates()[0] + 0.001, item.getCoordinates()[1]);
                        drawMarker(item, false, false);
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(changeLatLng, 16.0F));
                    }
                }
            }else if(type.equals("BLUEMARKER")){
                if (message != null && message instanceof LocationPhotoItem) {
                    LocationPhotoItem item = (LocationPhotoItem) message;
                    if(googleMap != null) {
                        LatLng latLng  = new LatLng(item.getCoordinates()[0], item.getCoordinates()[1]);
                        drawMarker(item, true, false);
                        // A deselected marker is redrawn blue and the camera zooms out to level 2
                        // around it.
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 2.0F));
                    }
                }
            }else if(type.equals("FIRSTMAPMARKER")){

            }else if(type.equals("MAPFINISHED")){
                if(googleMap != null) {
                    if (polylines != null) {
                        // The open track is drawn only when every item of the pass counted a
                        // point; stored tracks are drawn in every case.
                        if ((currentPolyline != null) && (polylinePointCount == items.size())) {
                            currentPolyline.width(6.0F);
                            currentPolyline.color(TelrodorApp.getAppContext().getResources().getColor(R.color.ORANGERED));
                            googleMap.addPolyline(currentPolyline);
                        }
                        for (int i = 0; i < polylines.size(); i++) {
                            // The loop reuses currentPolyline for each stored track, so after it
                            // the field holds the last stored track.
                            currentPolyline = polylines.get(i);
                            if (currentPolyline != null) {
                                currentPolyline.width(6.0F);
                                currentPolyline.color(TelrodorApp.getAppContext().getResources().getColor(R.color.ORANGERED));
                                googleMap.addPolyline(currentPolyline);
                            }
                        }
                        // Clearing the tracks and the count leaves the next pass starting from no
                        // stored tracks.
                        polylines.clear();
                        polylinePointCount = 0;
                    }
                }
            }
        }
    }
}
