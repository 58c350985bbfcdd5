/*
 * Hosts the tile views on a fullscreen page, wiring each one to the shared action menu, status
 * source, activity and its own controller. It also keeps the overhead banner in step with the
 * status source's overall state and message. onCreateView looks up the tiles, refreshes, and may
 * show a snapshot bitmap. onResume shows and refreshes hidden tiles, onPause hides and releases
 * them, and onDestroyView drops the references. Controllers can arrive before or after the views
 * exist: the setters store them and pass them on if the tile is already found, and initTiles
 * passes the stored ones when it looks the tiles up.
 */
package com.telrodor.simplitecapp.Tiles;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galtalor.Tiles.AffiliateAdvertise.AffiliateAdvertiseTileView;
import com.galtalor.Tiles.MobileSync.MobileSyncTileView;
import com.galtalor.Tiles.MobileSyncManager;
import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.GUI.BaseFragment;
import com.telrodor.simplitecapp.GUI.OverheadActionView;
import com.telrodor.simplitecapp.GUI.TileFragmentManager;
import com.telrodor.simplitecapp.Tiles.AndroidPrivacyCleaner.PrivacyCleanerTileView;
import com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner.StorageCleanerTileView;
import com.telrodor.simplitecapp.Tiles.AndroidSystemBooster.SystemBoosterTileView;

/**
 * <p>
 * The container for all tiles
 * </p>
 * <p>
 * All tile views are referenced from this class.
 * </p>
 */
public class TileContainerFragment extends BaseFragment {

    /**
     * Tile references stay null until initTiles finds them in rootView. They become null again in
     * onDestroyView, so the next view creation looks them up afresh.
     */
    SystemBoosterTileView systemBoosterTile = null;
    StorageCleanerTileView storageCleanerTile = null;
    PrivacyCleanerTileView privacyCleanerTile = null;
    MobileSyncTileView mobileSyncTile = null;
    AffiliateAdvertiseTileView affiliateAdvertiseTile = null;

    /**
     * Taken from the activity's layout rather than the fragment's; here it only decides whether
     * the snapshot image may be shown.
     */
    RelativeLayout fullscreenRoot = null;

    /**
     * Last message sent to the overhead view. Together with healthLevel it lets onRefresh skip
     * redrawing when nothing changed.
     */
    String lastSummary = "";

    // listeners
    ProcessCleaner systemBoosterListener = null;
    /**
     * Controllers are kept here so that tiles found later in initTiles still receive them.
     */
    StorageCleanController storageCleanerListener = null;
    CleanerController privacyCleanerListener = null;
    MobileSyncManager mobileSyncListener = null;

    /**
     * Health levels shared by the individual tiles and the overall state that onRefresh compares
     * against healthLevel.
     */
    public enum TileState {NONE, BAD, NORMAL, GOOD}

    /**
     * Simple constructor. Sets all used member variables
     */
    public TileContainerFragment() {
        // Fills in the page settings that BaseFragment uses to inflate and place this page.
        super();
        pageKind = TileFragmentManager.FragmentType.TILECONTAINER;
        layoutResId = R.layout.fragment_tilecontainer;
        navigator = BaseFragment.DisplayMode.FULLSCREEN;
        fragmentName = "TileContainer";
        parentName = "SystemTracking";
    }

    /*
     * Fragment lifecycle
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // initTiles must run before onRefresh, because onRefresh relies on the overhead view that
        // initTiles looks up.
        initTiles();
        onRefresh();
        // The snapshot is shown only when the fullscreen root exists and the bitmap is present and
        // not recycled. It appears after the first onRefresh, so it stays until the next refresh
        // hides it.
        if (statusSource != null) {
            Bitmap bitmap = statusSource.getIcon();
            if (fullscreenRoot != null && bitmap != null && !bitmap.isRecycled()) {
                ImageView snapshot = (ImageView) rootView.findViewById(R.id.imageView_snapshoot);
                if (snapshot != null) {
                    snapshot.setImageBitmap(bitmap);
                    snapshot.setVisibility(View.VISIBLE);
                }
            }
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resetting the remembered state makes the next onRefresh redraw the overhead, unless the
        // state is still NONE and the message is unchanged.
        healthLevel = TileState.NONE;
        if (systemBoosterTile != null) {
            // Only hidden tiles (the layout starts them hidden, onPause hides them) are shown and
            // refreshed here, so a tile that is still visible is not refreshed a second time.
            if (systemBoosterTile.getVisibility() != View.VISIBLE) {
                systemBoosterTile.setVisibility(View.VISIBLE);
                systemBoosterTile.refreshViews();
            }
        }
        if (storageCleanerTile != null) {
            if (storageCleanerTile.getVisibility() != View.VISIBLE) {
                storageCleanerTile.setVisibility(View.VISIBLE);
                storageCleanerTile.refreshViews();
            }
        }
        if (privacyCleanerTile != null) {
            if (privacyCleanerTile.getVisibility() != View.VISIBLE) {
                privacyCleanerTile.setVisibility(View.VISIBLE);
                privacyCleanerTile.refreshViews();
            }
        }
        if ("brandalpha".equals("brandbeta")) {
            if (mobileSyncTile != null) {
                if (mobileSyncTile.getVisibility() != View.VISIBLE) {
                    mobileSyncTile.setVisibility(View.VISIBLE);
                    mobileSyncTile.refreshViews();
                }
            }
        } else {
            if (affiliateAdvertiseTile != null) {
                if (affiliateAdvertiseTile.getVisibility() != View.VISIBLE) {
                    affiliateAdvertiseTile.setVisibility(View.VISIBLE);
                    affiliateAdvertiseTile.refreshViews();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hiding each tile here is what later tells onResume which tiles need to be shown and
        // refreshed again.
        if (systemBoosterTile != null) {
            systemBoosterTile.setVisibility(View.INVISIBLE);
            systemBoosterTile.release();
        }
        if (storageCleanerTile != null) {
            storageCleanerTile.setVisibility(View.INVISIBLE);
            storageCleanerTile.release();
        }
        if (privacyCleanerTile != null) {
            privacyCleanerTile.setVisibility(View.INVISIBLE);
            privacyCleanerTile.release();
        }
        if ("brandalpha".equals("brandbeta")) {
            if (mobileSyncTile != null) {
                mobileSyncTile.setVisibility(View.INVISIBLE);
                mobileSyncTile.release();
            }
        } else {
            if (affiliateAdvertiseTile != null) {
                affiliateAdvertiseTile.setVisibility(View.INVISIBLE);
                affiliateAdvertiseTile.release();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Tile and overhead references are cleared so initTiles and initOverheadAction look them
        // up again in the next rootView instead of keeping views from the destroyed layout.
        super.onDestroyView();
        // clean up of heap
        if (systemBoosterTile != null) {
            systemBoosterTile = null;
        }
        if (storageCleanerTile != null) {
            storageCleanerTile = null;
        }
        if (privacyCleanerTile != null) {
            privacyCleanerTile = null;
        }
        if (mobileSyncTile != null) {
            mobileSyncTile = null;
        }
        if (affiliateAdvertiseTile != null) {
            affiliateAdvertiseTile = null;
        }
        if (overheadView != null) {
            overheadView = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPageKindSet(TileFragmentManager.FragmentType pageKind) {
        Activity parent = getActivity();
        // Tiles refresh only when the action menu exists, the page animation has finished and the
        // activity is still alive. Otherwise the call is ignored and nothing is queued.
        if (actionMenu != null && animationFinished && parent != null && !(parent.isFinishing())) {
            // Only the tile whose type matches the given page kind is refreshed, so a call updates
            // at most one tile.
            if (systemBoosterTile != null && pageKind == TileFragmentManager.FragmentType.SYSTEMBOOSTERTILE) {
                systemBoosterTile.findViews();
            }
            if (storageCleanerTile != null && pageKind == TileFragmentManager.FragmentType.STORAGECLEANERTILE) {
                storageCleanerTile.findViews();
            }
            if (privacyCleanerTile != null && pageKind == TileFragmentManager.FragmentType.PRIVACYCLEANERTILE) {
                privacyCleanerTile.findViews();
            }
            if ("brandalpha".equals("brandbeta")) {
                if (mobileSyncTile != null && pageKind == TileFragmentManager.FragmentType.MOBILESYNCTILE) {
                    mobileSyncTile.findViews();
                }
            } else {
                if (affiliateAdvertiseTile != null && pageKind == TileFragmentManager.FragmentType.AFFILIATETILE) {
                    affiliateAdvertiseTile.updateContent();
                }
            }
        }
    }


    @Override
    public void onTransitionStart() {
    }

    @Override
    public void onRefresh() {
        // check for common overhead views
        if (overheadView != null && statusSource != null) {
            // Redraws the overhead only when the state or the message differs from the last ones,
            // and puts the same summary into all three message slots. getMessage must not return
            // null, because equals is called on it.
            TileState state = statusSource.getOverallState();
            final String summary = statusSource.getMessage();
            if (state != healthLevel || !summary.equals(lastSummary)) {
                healthLevel = state;
                lastSummary = summary;
                overheadView.setMessages(lastSummary, lastSummary, lastSummary);
                showOverheadItem(1);
                updateOverheadView();
            }
        }
        // Any snapshot shown at creation is hidden on every refresh; rootView must already exist
        // here.
        ImageView snapshot = (ImageView) rootView.findViewById(R.id.imageView_snapshoot);
        if (snapshot != null && snapshot.getVisibility() != View.GONE) {
            snapshot.setVisibility(View.GONE);
        }
    }

    @Override
    public void onMessage(String message, Object data) {
        // update the mobile sync tile on sync events
        if (message.equals("FilesEnumerated") || message.equals("ConnectionLost") || message
                .equals("ConnectionEstablishedLost") || message.equals("UpdateTransferState") || message
                .equals("TransferFinished") || message.equals("ServersFound")) {
            // Sync events reuse onPageKindSet with the mobile sync type, so they pass through the
            // same animation and activity guards.
            onPageKindSet(TileFragmentManager.FragmentType.MOBILESYNCTILE);
        }
    }

    /**
     * Looks up all contained tile views and hands them their dependencies.
     */
    private void initTiles() {
        // The overhead is set up only once per view, since onDestroyView clears it.
        if (overheadView == null) {
            initOverheadAction();
        }
        if (fullscreenRoot == null) {
            Activity parent = getActivity();
            if (parent != null) {
                fullscreenRoot = (RelativeLayout) parent.findViewById(R.id.relLayout_fullscreen_root);
            }
        }
        // Each tile gets the same action menu, status source and activity. Its controller may
        // still be null here and can arrive later through the matching setter.
        if (systemBoosterTile == null) {
            systemBoosterTile = (SystemBoosterTileView) rootView.findViewById(R.id.tileView_systembooser);
            if (systemBoosterTile != null) {
                systemBoosterTile.setLayoutHelper(actionMenu);
                systemBoosterTile.setAppCallback(statusSource);
                systemBoosterTile.setActivity(getActivity());
                systemBoosterTile.setScanner(systemBoosterListener);
            }
        }

        if (storageCleanerTile == null) {
            storageCleanerTile = (StorageCleanerTileView) rootView.findViewById(R.id.tileView_storagecleaner);
            if (storageCleanerTile != null) {
                storageCleanerTile.setLayoutHelper(actionMenu);
                storageCleanerTile.setAppCallback(statusSource);
                storageCleanerTile.setActivity(getActivity());
                storageCleanerTile.setStorageController(storageCleanerListener);
            }
        }

        if (privacyCleanerTile == null) {
            privacyCleanerTile = (PrivacyCleanerTileView) rootView.findViewById(R.id.tileView_privacycleaner);
            if (privacyCleanerTile != null) {
                privacyCleanerTile.setLayoutHelper(actionMenu);
                privacyCleanerTile.setAppCallback(statusSource);
                privacyCleanerTile.setActivity(getActivity());
                privacyCleanerTile.setDataManager(privacyCleanerListener);
            }
        }

        if ("brandalpha".equals("brandbeta")) {
            if (mobileSyncTile == null) {
                mobileSyncTile = (MobileSyncTileView) rootView.findViewById(R.id.tileView_mobilesync);
                if (mobileSyncTile != null) {
                    mobileSyncTile.setLayoutHelper(actionMenu);
                    mobileSyncTile.setAppCallback(statusSource);
                    mobileSyncTile.setActivity(getActivity());
                    mobileSyncTile.setTileData(mobileSyncListener);
                }
            }
        } else {
            if (affiliateAdvertiseTile == null) {
                affiliateAdvertiseTile = (AffiliateAdvertiseTileView) rootView.findViewById(R.id.tileView_affiliateadvertise);
                if (affiliateAdvertiseTile != null) {
                    affiliateAdvertiseTile.setLayoutHelper(actionMenu);
                    affiliateAdvertiseTile.setAppCallback(statusSource);
                    affiliateAdvertiseTile.setActivity(getActivity());
                }
            }
        }
    }

    /**
     * Looks up the overhead view and sets the default messages
     */
    private void initOverheadAction() {
        // These default messages stay until onRefresh sees a state or message change and replaces
        // them with the status summary.
        overheadView = (OverheadActionView) rootView.findViewById(R.id.overHeadAction_state);
        if (overheadView != null) {
            overheadView.setMessages(
                    getResources().getString(R.string.overhead_state4),
                    getResources().getString(R.string.overhead_state5),
                    getResources().getString(R.string.overhead_state6));
            overheadView.setStatusListener(host);
            overheadView.setRefreshVisible(false);
        }
        // Runs even when no overhead view was found in the layout.
        showOverheadItem(1);
    }

    public void setSystemBoosterListener(ProcessCleaner listener) {
        // Stores the controller for a tile found later and updates a tile that already exists; the
        // other setters below follow the same pattern.
        systemBoosterListener = listener;
        if (systemBoosterTile != null) {
            systemBoosterTile.setScanner(systemBoosterListener);
        }
    }

    public void setStorageCleanerListener(StorageCleanController listener) {
        storageCleanerListener = listener;
        if (storageCleanerTile != null) {
            storageCleanerTile.setStorageController(storageCleanerListener);
        }
    }

    public void setPrivacyCleanerListener(CleanerController listener) {
        privacyCleanerListener = listener;
        if (privacyCleanerTile != null)
            privacyCleanerTile.setDataManager(privacyCleanerListener);
    }

    public void setMobileSyncListener(MobileSyncManager listener) {
        mobileSyncListener = listener;
        if (mobileSyncTile != null)
            mobileSyncTile.setTileData(mobileSyncListener);
    }

}
