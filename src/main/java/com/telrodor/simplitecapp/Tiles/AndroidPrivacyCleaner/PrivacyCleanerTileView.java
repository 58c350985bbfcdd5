/*
 * Shows the privacy-cleaner tile. Once the controller reports that every category is scanned, it
 * adds up selected call-log entries, browser items and GPS entries into a number shown as the tile
 * content. Along the way it records a tile state for each category in appInfo, then picks the icon
 * from the combined privacy tile state. refreshViews drives this through findViews, and a click
 * hands over to the privacy list fragment through layoutHelper. setDataManager must be called
 * first: without a controller, findViews changes nothing.
 */
package com.telrodor.simplitecapp.Tiles.AndroidPrivacyCleaner;

import android.content.Context;
import android.util.AttributeSet;

import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.GUI.BaseActivity;
import com.telrodor.simplitecapp.GUI.TelrodorApp;
import com.telrodor.simplitecapp.GUI.TileFragmentManager;
import com.telrodor.simplitecapp.GUI.TileView;
import com.telrodor.simplitecapp.Tiles.CleanerController;
import com.telrodor.simplitecapp.Tiles.TileContainerFragment;
import telrodor.com.app.ItemData;

import java.util.ArrayList;
import java.util.Collection;

public class PrivacyCleanerTileView extends TileView {
    /**
     * Source of scan results and selections; it stays null until setDataManager is called, and
     * every count method skips its work while it is null.
     */
    protected CleanerController dataManager = null;

    // data
    protected int itemCount = 0;

    public PrivacyCleanerTileView(Context context) {
        super(context, null, TileFragmentManager.FragmentType.PRIVACYCLEANERTILE, "PrivacyCleaner");
        checkPermissions = true;
    }

    public PrivacyCleanerTileView(Context context, AttributeSet attrs) {
        super(context, attrs, TileFragmentManager.FragmentType.PRIVACYCLEANERTILE, "PrivacyCleaner");
        checkPermissions = true;
    }

    public PrivacyCleanerTileView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, TileFragmentManager.FragmentType.PRIVACYCLEANERTILE, "PrivacyCleaner");
        checkPermissions = true;
    }

    @Override
    public boolean allowsTileClick() {
        // Without a layoutHelper the click is refused and nothing opens; otherwise it shows
        // loading, records the event and switches to the privacy list fragment.
        boolean allow = true;
        if (layoutHelper != null) {
            if (listener != null) {
                listener.setLoading(true);
            }
            BaseActivity.trackEvent(true, key, "Open_PrivacyCleanerFragment",
                    "Fragment");
            layoutHelper.onTypeChanged(model, TileFragmentManager.FragmentType.PRIVACYCLEANERLIST);
        } else {
            allow = false;
        }
        return allow;
    }

    @Override
    public void refreshViews() {
        super.refreshViews();
        // Sets the default icon first; findViews may replace it once scan results are available.
        setIcon(R.drawable.tile_privacy_icon_01);
        findViews();
    }

    public void findViews() {
        // Counting waits until all categories are scanned, so a partial scan leaves the previous
        // number and icon on the tile.
        if (dataManager != null && dataManager.isAllScanned()) {
            itemCount = 0;
            updateTile();
        }
    }

    public void setDataManager(CleanerController manager) {
        dataManager = manager;
    }

    private void updateTile() {
        // The three counts run first so the per-category tile states are written before
        // getTileState reads the combined privacy state below.
        countCallLogs();
        countBrowserItems();
        countGpsData();
        if (listener != null && appInfo != null) {
            // Passes the status from the previous update, since status is only reassigned a few
            // lines further down.
            appInfo.updateTile(TileFragmentManager.FragmentType.PRIVACYCLEANERLIST, status);
            listener.onReset();
            int iconId = R.drawable.tile_privacy_icon_01;
            status = appInfo.getTileState(TileFragmentManager.FragmentType.PRIVACYCLEANERTILE);
            // BAD selects icon 02 and NORMAL selects icon 03; GOOD and NONE keep icon 01, and a
            // controller that is still loading overrides all of them with icon 00.
            if (status == TileContainerFragment.TileState.BAD) {
                iconId = R.drawable.tile_privacy_icon_02;
            } else if (status == TileContainerFragment.TileState.NORMAL) {
                iconId = R.drawable.tile_privacy_icon_03;
            }
            if (dataManager != null && dataManager.isLoading()) {
                iconId = R.drawable.tile_privacy_icon_00;
            }
            setIcon(iconId);
        }
        // The count is written even when listener or appInfo is missing, so the number still
        // updates without a state or icon change.
        setContent(Integer.toString(itemCount));
        // The first completed count on a busy tile sets the description and clears the busy flag.
        if (isBusy()) {
            setDescription(TelrodorApp.getAppContext().getResources().getString(R
                    .string.android_privacy_cleaner_fragment_description));
            setBusy(false);
        }
    }


    private void countCallLogs() {
        if (dataManager != null && appInfo != null) {
            ArrayList<ItemData> callList = dataManager.getSelectedItems(CleanerController
                    .CleanerCategory.CALLLIST);
            int callItemCount = 0;
            if (callList != null) {
                for (ItemData item : callList) {
                    // Each selected call item is a group and adds its getCount, so the total
                    // counts calls rather than groups. For example, groups of 3 and 2 calls add 5.
                    PrivacyGroup group = (PrivacyGroup) item;
                    callItemCount += group.getCount();
                }
                // Remaining call entries mark the call list NORMAL, and none mark it GOOD. A null
                // list changes neither the state nor the count.
                if(callItemCount > 0 && appInfo != null){
                    appInfo.setTileState(TileFragmentManager.FragmentType.CALLLIST, TileContainerFragment.TileState.NORMAL);
                }else if(callItemCount == 0 && appInfo != null){
                    appInfo.setTileState(TileFragmentManager.FragmentType.CALLLIST, TileContainerFragment.TileState.GOOD);
                }
                itemCount += callItemCount;
            }
        }
    }

    private void countBrowserItems() {
        if (dataManager != null) {
            // The returned collection is iterated without a null check, so getCategories must
            // return a collection, even an empty one.
            Collection<BrowserCategory> categories = dataManager
                    .getCategories();
            int browserItemCount = 0;
            for (BrowserCategory category : categories) {
                browserItemCount += category.getItemCount();
            }
            // Leftover browser items mark the browser list BAD, a stronger state than the NORMAL
            // used for calls and GPS. This count is added even when appInfo is null.
            if(browserItemCount > 0 && appInfo != null){
                appInfo.setTileState(TileFragmentManager.FragmentType.ABSTRACTBROWSERLIST, TileContainerFragment.TileState.BAD);
            }else if(browserItemCount == 0 && appInfo != null){
                appInfo.setTileState(TileFragmentManager.FragmentType.ABSTRACTBROWSERLIST, TileContainerFragment.TileState.GOOD);
            }
            itemCount += browserItemCount;
        }
    }

    private void countGpsData() {
        if (dataManager != null && appInfo != null) {
            ArrayList<ItemData> gpsDataList = dataManager.getSelectedItems(CleanerController
                    .CleanerCategory.GPSDATALIST);
            if (gpsDataList != null) {
                // GPS data counts list entries directly, one per selected item, with no group
                // counts involved.
                int gpsItemCount = gpsDataList.size();
                if(gpsItemCount > 0 && appInfo != null){
                    appInfo.setTileState(TileFragmentManager.FragmentType.GPSDATALIST, TileContainerFragment.TileState.NORMAL);
                }else if(gpsItemCount == 0 && appInfo != null){
                    appInfo.setTileState(TileFragmentManager.FragmentType.GPSDATALIST, TileContainerFragment.TileState.GOOD);
                }
                itemCount += gpsItemCount;
            }
        }
    }

}
