/*
 * Shows the storage state on a tile. Once the controller reports the storage summary as loaded,
 * the tile grades the used share as GOOD, NORMAL or BAD, sets the matching icon, passes the state
 * on to appInfo and shows how many bytes could be freed. The calls run refreshViews, then
 * findViews, then updateTile, then getCleanableBytes. Until setStorageController has been called,
 * the tile shows only the default icon. A click switches to the storage cleaner list through the
 * layout helper.
 */
package com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner;

import android.content.Context;
import android.util.AttributeSet;

import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.GUI.BaseActivity;
import com.telrodor.simplitecapp.GUI.TelrodorApp;
import com.telrodor.simplitecapp.GUI.TileFragmentManager;
import com.telrodor.simplitecapp.GUI.TileView;
import com.telrodor.simplitecapp.Tiles.StorageCleanController;
import com.telrodor.simplitecapp.Tiles.TileContainerFragment;

import java.util.ArrayList;

import telrodor.com.app.ItemData;
import telrodor.com.app.SizeFormatter;

/**
 * Tile that rates the storage use of its StorageCleanController and shows how many bytes the
 * waste, cache and download lists could free.
 */
public class StorageCleanerTileView extends TileView {
    /**
     * Stays null until setStorageController; while it is null, findViews does nothing.
     */
    protected StorageCleanController controller = null;

    public StorageCleanerTileView(Context context) {
        super(context, null, TileFragmentManager.FragmentType.STORAGECLEANERTILE, "StorageCleaner");
        checkPermissions = true;
    }

    public StorageCleanerTileView(Context context, AttributeSet attrs) {
        super(context, attrs, TileFragmentManager.FragmentType.STORAGECLEANERTILE, "StorageCleaner");
        checkPermissions = true;
    }

    public StorageCleanerTileView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, TileFragmentManager.FragmentType.STORAGECLEANERTILE, "StorageCleaner");
        checkPermissions = true;
    }

    @Override
    public boolean allowsTileClick() {
        // Returns false, so the click is not handled, when no layout helper is set.
        boolean allow = true;
        if (layoutHelper != null) {
            // The event is tracked only when a helper is there, just before the view switches to
            // STORAGECLEANERLIST.
            BaseActivity.trackEvent(true, key, "Open_StorageCleanerFragment", "Fragment");
            layoutHelper.onTypeChanged(model, TileFragmentManager.FragmentType.STORAGECLEANERLIST);
        } else {
            allow = false;
        }
        return allow;
    }

    @Override
    public void refreshViews() {
        super.refreshViews();
        // Puts back the default icon first; findViews replaces it only once the summary has
        // loaded.
        setIcon(R.drawable.tile_storage_icon_01);
        findViews();
    }

    public void setStorageController(StorageCleanController controller) {
        this.controller = controller;
    }

    public void findViews() {
        // The tile keeps its previous content until the storage summary has loaded.
        if (controller != null && controller.isLoaded(StorageCleanController.ListType.STORAGEINFO)) {
            updateTile();
        }
    }

    private void updateTile() {
        // Same bands as the storage page: up to 70 % used is GOOD, up to 90 % NORMAL, above BAD.
        long storageUsed = 100 - controller.getStorageFree();
        // Example: getStorageFree returns 25, so storageUsed is 75, which is above 70 and within
        // 90, giving NORMAL; a value of 5 gives 95, which is BAD.
        if (storageUsed <= 70L) {
            status = TileContainerFragment.TileState.GOOD;
        } else if (storageUsed <= 90L) {
            status = TileContainerFragment.TileState.NORMAL;
        } else {
            status = TileContainerFragment.TileState.BAD;
        }

        // When appInfo is null, the grade is kept only in status and used for the icon below.
        if (appInfo != null) {
            appInfo.setTileState(TileFragmentManager.FragmentType.STORAGECLEANERLIST, status);
            appInfo.updateTile(TileFragmentManager.FragmentType.STORAGECLEANERTILE, status);
        }

        int iconId = R.drawable.tile_storage_icon_01;
        if (status == TileContainerFragment.TileState.BAD) {
            iconId = R.drawable.tile_storage_icon_02;
        } else if (status == TileContainerFragment.TileState.NORMAL) {
            iconId = R.drawable.tile_storage_icon_03;
        }
        // Checked after the grade, so the cleaning icon wins over all three bands.
        if (controller.isCleaning()) {
            iconId = R.drawable.tile_storage_icon_00;
        }
        setIcon(iconId);

        // The three unit strings come from resources; the byte total is then formatted with base
        // 1024.
        SizeFormatter formatter = new SizeFormatter(
                TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_unit1),
                TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_unit2),
                TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_unit3));
        setContent(formatter.formatWithBase(getCleanableBytes(), 0, 1024));

        // The description is set and busy is cleared only on an update that finds the tile busy;
        // later updates leave the description as it is.
        if (isBusy()) {
            setDescription(TelrodorApp.getAppContext().getResources().getString(R
                    .string.android_storage_cleaner_fragment_description));
            setBusy(false);
        }
    }

    /**
     * Waste total plus the cache and download lists that have loaded; a list still loading adds
     * nothing.
     */
    private long getCleanableBytes() {
        long bytes = controller.getWasteSize();

        ArrayList<ItemData> cacheItems = controller.getItems(StorageCleanController.ListType.CACHELIST);
        if (cacheItems != null) {
            // Walks a copy rather than the controller's own list. Example: waste 1000, cache
            // totals 200 and null, and one download of 300 give 1000 + 200 + 300 = 1500.
            for (ItemData item : new ArrayList<>(cacheItems)) {
                // Every cache item is cast to StorageCleanerItem, and a null grand total adds
                // nothing.
                Long total = ((StorageCleanerItem) item).getGrandTotal();
                if (total != null) {
                    bytes += total;
                }
            }
        }

        ArrayList<ItemData> downloadItems = controller.getItems(StorageCleanController.ListType.DOWNLOADLIST);
        if (downloadItems != null) {
            for (ItemData item : new ArrayList<>(downloadItems)) {
                // Every download item is cast to WasteItem, and its size is added with no null
                // check.
                bytes += ((WasteItem) item).getSize();
            }
        }
        return bytes;
    }
}
