/*
 * Drives a dashboard tile for a mobile sync feature, moving it through searching, not-found,
 * disabled and enabled states taken from a MobileSyncManager model and its SyncOptions.
 * refreshViews and checkTileState start a search phase, then findViews either waits for a timeout
 * measured from the search start or goes straight to updateTextAndState, which derives the count
 * text and calls updateStatus. updateStatus redraws title, icon, content and the overlaid transfer
 * icon only when the private state changes. setTransferAnimation sizes and places that overlay
 * from values saved in shared preferences and starts or stops its rotation. A tile click either
 * opens the details fragment or builds a web address from stored data and hands it to the
 * listener.
 */
package com.galtalor.Tiles.MobileSync;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galtalor.Tiles.MobileSyncManager;
import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.GUI.BaseActivity;
import com.telrodor.simplitecapp.GUI.TelrodorApp;
import com.telrodor.simplitecapp.GUI.TileFragmentManager;
import com.telrodor.simplitecapp.GUI.TileView;
import com.telrodor.simplitecapp.Tiles.TileContainerFragment;
import com.telrodor.simplitecapp.util.DatabaseHelper;
import telrodor.com.app.CleanStats;
import telrodor.com.app.DeviceUtils;
import telrodor.com.dispatch.EventDispatcher;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Scanner;

public class MobileSyncTileView extends TileView {

    // ###############################################################
    //  CONST
    // ###############################################################

    private final static int TIMEOUT_VALUE = 6000; // Timeout in msec counted from the start of the search.

    // ###############################################################
    //  FIELDS
    // ###############################################################

    private Animation rotationAnimation = null;
    /**
     * True once a rotation has been started; stopRotation clears it, and startRotation clears it
     * again when the overlay has no positive size yet, so a later call can retry.
     */
    private boolean animating = false;
    /**
     * Found by id on first use in several methods; release drops it, and the next use looks it up
     * again.
     */
    private ImageView transferIcon = null;
    /**
     * Refreshed from tileData.getStatus() on each findViews call and read by updateTextAndState,
     * updateStatus and the click path.
     */
    private SyncOptions settings = null;
    /**
     * The tile icon's drawable, taken once. Its intrinsic width is the base for the scale applied
     * to the transfer overlay.
     */
    private Drawable iconDrawable = null;
    /**
     * Stays 0 until the first search starts, so the elapsed time in scheduleTimeout is then very
     * large and the model is confirmed at once instead of waiting.
     */
    private long searchStartTime = 0;
    /**
     * A non-null handler means a timeout has been scheduled at some point. Only cancelTimeout
     * clears it, so once the task has run, scheduleTimeout keeps returning false.
     */
    private Handler timeoutHandler = null;
    private TimeoutTask timeoutTask = null;
    /**
     * Shared by the click path and applySettings. Whichever creates it first initializes only the
     * table it needs.
     */
    private DatabaseHelper tableManager = null;

    // ###############################################################
    //  PUBLIC/PROTECTED FIELDS
    // ###############################################################

    protected MobileSyncManager tileData = null;
    protected long pendingCount = 0; // Number shown on the tile.
    protected String countText = ""; // Text for count indicator.
    protected boolean spinning = false; // True if the transfer icon should rotate.
    /**
     * Last state drawn by updateStatus. It is compared before redrawing so repeated refreshes with
     * the same data skip view work.
     */
    protected TileState state = TileState.UNKNOWN; // Current tile state.

    // ###############################################################
    //  CONSTRUCTORS
    // ###############################################################

    public MobileSyncTileView(Context context) {
        // Every constructor passes the same fragment type and tile name to the base class, so all
        // three inflate and register the same tile.
        super(context, null, TileFragmentManager.FragmentType.MOBILESYNCTILE, "MobileSync");
    }

    public MobileSyncTileView(Context context, AttributeSet attrs) {
        super(context, attrs, TileFragmentManager.FragmentType.MOBILESYNCTILE, "MobileSync");
    }

    public MobileSyncTileView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, TileFragmentManager.FragmentType.MOBILESYNCTILE, "MobileSync");
    }

    // ###############################################################
    //  PUBLIC METHODS
    // ###############################################################

    @Override
    public boolean allowsTileClick() {
        // Returns true only when the details fragment is opened. The not-found path shows loading
        // and sets the title asynchronously, but still returns false.
        boolean handled = false;
        // Clicks are ignored until the model is confirmed and no server search is running, so the
        // tile can't be opened mid-search.
        if(layoutHelper != null && tileData != null &&
            tileData.isConfirmed() && !tileData.isSearchingServers()) {
            if(listener != null) {
                // Loading is shown for both outcomes. In the not-found case it is cleared by
                // whatever handles the later setTitle call, not here.
                listener.setLoading(true);
            }
            if(!tileData.isServersFound()) {
                BaseActivity.trackEvent(true, key, "Start_Open_AffiliateAdvertise_Website",
                    model + "_Fragment");
                if(listener != null) {
                    // Before going to the website, enable the option and save the setting.
                    if(new NetworkChecker().hasInternetAccess()) {
                        // Only when internet access is detected is the option switched on and
                        // written to the settings table before the website is requested.
                        settings.setDeleteAfter(true);
                        applySettings(settings);
                    }
                    // The helper is created once per view and reused. The table is created, when
                    // missing, only on the call that creates the helper here.
                    if(tableManager == null) {
                        tableManager = new DatabaseHelper(TelrodorApp.getAppContext());
                        tableManager.initTable(DatabaseHelper.TableType.MAINTABLE, 5);
                    }
                    // The callback runs once the rows are loaded. The id comes from the first
                    // stored row's message; an empty or null list leaves it empty.
                    tableManager.loadAllObjects(new EventDispatcher() {
                        @Override
                        public void onMessage(final String name, final Object data) {
                            String id = "";
                            // Unchecked cast: the dispatcher delivers the loaded rows as a plain
                            // Object.
                            ArrayList<CleanStats> items = (ArrayList<CleanStats>)data;
                            if(items != null && !items.isEmpty()) {
                                CleanStats cleanstat = items.get(0);
                                if(cleanstat != null) {
                                    id = cleanstat.getMessage();
                                }
                            }
                            // Version name up to the first underscore.
                            String version = "";
                            PackageInfo packageInfo = null;
                            PackageManager manager = TelrodorApp.getApplicationInstance().getPackageManager();
                            try {
                                // A missing package only prints the stack trace; the version then
                                // stays empty and the address is still built.
                                packageInfo = manager.getPackageInfo(TelrodorApp.getApplicationInstance().
                                    getPackageName(), 0);
                            } catch (PackageManager.NameNotFoundException ex) {
                                ex.printStackTrace();
                            }
                            if(packageInfo != null) {
                                // The version name is split at underscores and only the first
                                // token is kept. For example, a name "a_b" yields "a", and a name
                                // with no underscore is used whole.
                                Scanner s = DeviceUtils.scannerWithEscapedDelimiter(packageInfo.versionName, "_");
                                if(s.hasNext()) {
                                    version = s.next();
                                }
                                s.close();
                            }
                            // Use the provided strings (if any).
                            if(id == null) {
                                id = "";
                            }
                            if(version == null) {
                                version = "";
                            }
                            String language = Locale.getDefault().toString();
                            // The address is the product website resource followed by three query
                            // parameters: cmp from the stored id, language from the default locale
                            // (for example en_US), and the trimmed version.
                            listener.setTitle(getResources().getString(R.string.product_website_http_advertise) +
                                    "?cmp=" + id + "&language=" + language +
                                    "&version=" + version);
                            BaseActivity.trackEvent(true, key, "Open_AffiliateAdvertise_Website",
                                    model + "_Fragment");
                        }
                    }, DatabaseHelper.TableType.MAINTABLE, 5);
                }
            } else {
                BaseActivity.trackEvent(true, key, "Open_MobileSyncFragment", "Fragment");
                // Switching the layout helper to the details type replaces the tile with the
                // details fragment for this model.
                layoutHelper.onTypeChanged(model, TileFragmentManager.FragmentType.MOBILESYNCDETAILS);
                handled = true;
            }
        }
        return handled;
    }

    @Override
    public void refreshViews() {
        super.refreshViews();
        // The icon is reset to the searching image before the state check, so the tile shows it
        // until updateStatus picks a state-specific one.
        setIcon(R.drawable.tile_mobilesync_icon_03);
        checkTileState();
    }

    @Override
    public void release()
    {
        // Clearing the animation before dropping the overlay reference stops the rotation on the
        // view itself. Resetting state to UNKNOWN makes the next updateStatus redraw fully.
        stopRotation();
        if(transferIcon != null)
        {
            transferIcon = null;
        }
        state = TileState.UNKNOWN;
        // Removes any pending TimeoutTask so it can't call findViews on a released view.
        cancelTimeout();
        super.release();
    }

    /**
     * Updates the contents of the tile from the tileData MobileSyncManager instance.
     */
    public void findViews() {
        if(tileData != null) {
            settings = tileData.getStatus();
            // Both checks are needed: the model must report ready and the tile's root view must
            // exist before any view is touched.
            if(tileData.isReady() && hasRoot()) {
                // The tile data is now ready, use the data to update the views.
                if(!scheduleTimeout()) {
                    updateTextAndState();
                }
            }
        }
    }

    /**
     * Set the model object for the tile.
     *
     * @param data Model object to use.
     */
    public void setTileData(final MobileSyncManager data) {
        tileData = data;
    }

    // ###############################################################
    //  PRIVATE METHODS
    // ###############################################################

    private void checkTileState() {
        // Runs on every refresh. An unconfirmed model puts the tile into SEARCHING, which also
        // records the search start that later bounds the timeout.
        if(tileData != null) {
            if(!tileData.isConfirmed()) {
                // Tile data object has not yet been confirmed; the tile starts in a "Searching for servers" state.
                updateStatus(true);
            }
            findViews();
        }
    }

    private void updateTextAndState() {
        // Skips all work once the hosting activity is gone or finishing, because resources and
        // views may no longer be valid.
        if(activity != null && !activity.isFinishing()) {
            // There is new information. Update the state.
            if (tileData != null && tileData.isConfirmed()) {
                // Handle count display on tile.
                countText = "";
                // Precedence of count text: servers not found, then enabled and running, then
                // enabled and idle, then disabled. Only the running case can leave pendingCount
                // above zero.
                if(!tileData.isServersFound()) {
                    pendingCount = 0;
                    countText = getResources().getString(R.string.mobilesync_fragment_improvements3);
                } else if (settings != null && settings.isEnabled()) {
                    if (tileData.isMobileSyncRunning()) {
                        // The count comes from getSyncTimestamp. The "0" text below is kept only
                        // when that value is 0; any positive value replaces it in the next block.
                        pendingCount = tileData.getSyncTimestamp();
                        countText = "0";
                    } else {
                        pendingCount = 0;
                        countText = getResources().getString(R.string.mobilesync_fragment_improvements2); // Enabled.
                    }
                } else {
                    pendingCount = 0;
                    countText = getResources().getString(R.string.mobilesync_fragment_improvements); // Disabled.
                }
                // Worked example: pendingCount 42 gives "42", 1000 or 1500 gives "999+", and 0
                // keeps the text chosen above.
                if (pendingCount > 0 && pendingCount < 1000) {
                    countText = Long.toString(pendingCount);
                } else if (pendingCount >= 1000) {
                    countText = "999+";
                }
                // Only controls whether the overlay spins in the enabled-with-count state in
                // updateStatus.
                spinning = tileData.isConnected();
                // Update component state.
                updateStatus(false);
            }
            // Replace the stored tile status.
            if(appInfo != null) {
                // The details type only stores the status; the tile type also rebuilds the
                // dashboard message and overall state.
                appInfo.setTileState(TileFragmentManager.FragmentType.MOBILESYNCDETAILS, status);
                // Both calls get the status just set by updateStatus, so it must run first. When
                // the model is not confirmed, the status from the last update is stored again.
                appInfo.updateTile(TileFragmentManager.FragmentType.MOBILESYNCTILE, status);
            }
        }
    }

    /**
     * Work is posted to the icon's message queue, so it runs later on the UI thread, not during
     * this call. The two flags are captured as final for the Runnable.
     */
    private void setTransferAnimation(final boolean rotate, final boolean visible) {
        if(icon != null) {
            icon.post(new Runnable() {
                @Override
                public void run() {
                    if (!visible) {
                        // Icon should be hidden.
                        if(transferIcon == null) {
                            // Hiding only needs the view. Layout values are left in preferences
                            // for the next time the overlay is shown.
                            transferIcon = (ImageView) findViewById(R.id.imageView_mobilesync_transfer);
                        }
                        transferIcon.setVisibility(View.GONE);
                    } else {
                        // Remember the tile icon's drawable to scale the transfer icon by it.
                        if (iconDrawable == null && icon != null) {
                            try {
                                iconDrawable = icon.getDrawable();
                            } catch (OutOfMemoryError ex) {
                                ex.printStackTrace();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        if (transferIcon == null) {
                            transferIcon = (ImageView) findViewById(R.id.imageView_mobilesync_transfer);
                        }
                        if (activity != null && !activity.isFinishing()) {
                            if (transferIcon != null) {
                                // Fresh parameters are built on every call. Their size and margins
                                // are applied only when stored or computed values are positive;
                                // otherwise the overlay keeps its current visibility.
                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                                );
                                if (params != null) {
                                    int paramheight = 0;
                                    int paramwidth = 0;
                                    int paramleftmargin = 0;
                                    int paramtopmargin = 0;

                                    // The computed size and position are cached in private
                                    // preferences, so the measurement below happens only while no
                                    // positive height or width is stored yet.
                                    SharedPreferences prefs = activity.getSharedPreferences("mobilesynclayout",
                                        Context.MODE_PRIVATE);
                                    if(prefs != null) {
                                        paramheight = prefs.getInt("paramheight", 0);
                                        paramwidth = prefs.getInt("paramwidth", 0);
                                        paramleftmargin = prefs.getInt("paramleftmargin", 0);
                                        paramtopmargin = prefs.getInt("paramtopmargin", 0);

                                        if (transferIcon != null) {
                                            if(transferIcon.getDrawable() != null) {
                                                if (iconDrawable != null && icon != null) {
                                                    // Measurement uses the icon's current bounds within
                                                    // its parent, so it needs the icon to have been laid
                                                    // out. Zero bounds give a zero size, which is not
                                                    // applied.
                                                    if (paramheight <= 0 && paramwidth <= 0) {
                                                        // Set transfer icon layout details.
                                                        int iconW = icon.getLeft();
                                                        int iconE = icon.getRight();
                                                        int iconN = icon.getTop();
                                                        int iconS = icon.getBottom();
                                                        int iconWE = (iconE - iconW);
                                                        int iconNS = (iconS - iconN);

                                                        // Get ratio between scaled and reported drawable size.
                                                        int sizePercentage = (iconWE * 100) / iconDrawable.getIntrinsicWidth();

                                                        // Calculate position and size.
                                                        int resultSize = (int) ((double) iconWE / 1.5);
                                                        // Worked example: for an icon 120 by 120 px whose
                                                        // drawable is 96 px wide, sizePercentage is 125,
                                                        // resultSize is 80 and newLeft is 31. newTop would
                                                        // be 21, but 80 differs from 120, so it becomes 26.
                                                        int newLeft = (26 * iconWE) / 100;
                                                        int newTop = (18 * iconNS) / 100;
                                                        if (resultSize != iconNS) {
                                                            newTop = (33 * resultSize) / 100;
                                                        }

                                                        // Scale the transfer icon like the tile icon and store the layout.
                                                        final int resultW = (transferIcon.getDrawable().getIntrinsicWidth() * sizePercentage) / 100;
                                                        final int resultH = resultW;
                                                        paramleftmargin = iconW + newLeft;
                                                        paramtopmargin = iconN + newTop;
                                                        SharedPreferences.Editor editor = prefs.edit();
                                                        editor.putInt("paramheight", resultH);
                                                        editor.putInt("paramwidth", resultW);
                                                        editor.putInt("paramleftmargin", paramleftmargin);
                                                        editor.putInt("paramtopmargin", paramtopmargin);
                                                        // apply writes the preferences asynchronously. The
                                                        // local values are set directly below so this call
                                                        // can use them at once.
                                                        editor.apply();
                                                        paramheight = resultH;
                                                        paramwidth = resultW;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if(paramheight > 0 && paramwidth > 0) {
                                        // Update transfer icon size and view position.
                                        params.height = paramheight;
                                        params.width = paramwidth;
                                        params.leftMargin = paramleftmargin;
                                        params.topMargin = paramtopmargin;
                                        transferIcon.setLayoutParams(params);

                                        // The overlay becomes visible only once it has a positive
                                        // size, so startRotation below finds usable layout
                                        // parameters.
                                        transferIcon.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }
                    }
                    // Rotation is decided after the layout work inside the same posted task, so
                    // startRotation sees the sizes just applied.
                    if(rotate) {
                        startRotation();
                    } else {
                        stopRotation();
                    }
                }
            });
        }
    }

    private void startRotation() {
        if(transferIcon == null) {
            // The overlay may be looked up here because this can run before updateStatus has found
            // it.
            transferIcon = (ImageView) findViewById(R.id.imageView_mobilesync_transfer);
        }
        if(!animating) {
            animating = true;

            // The animation is loaded lazily from resources. stopRotation discards it, so each new
            // start after a stop loads it again.
            if (activity != null && rotationAnimation == null) {
                rotationAnimation = AnimationUtils.loadAnimation(activity,
                    R.anim.mobilesync_animation_transfer_rotation);
            }
            if (transferIcon != null) {
                ViewGroup.LayoutParams params = transferIcon.getLayoutParams();
                // WRAP_CONTENT and MATCH_PARENT are negative constants, so an overlay not yet
                // given explicit pixel sizes is not animated. animating is reset so a later call
                // tries again.
                if (params.height <= 0 || params.width <= 0) {
                    animating = false;
                } else {
                    if (rotationAnimation != null) {
                        transferIcon.startAnimation(rotationAnimation);
                    }
                }
            }
        }
    }

    private void stopRotation() {
        if(transferIcon != null) {
            transferIcon.clearAnimation();
        }
        if(rotationAnimation != null) {
            // Resetting and cancelling before dropping the reference ends the animation, and the
            // null forces a fresh load on the next start.
            rotationAnimation.reset();
            rotationAnimation.cancel();
            rotationAnimation = null;
        }
        animating = false;
    }

    /**
     * searching=true forces the search state from checkTileState. searching=false derives the
     * state from the model: searching servers, not found, or found with settings enabled or
     * disabled. Each branch redraws only when the state changes.
     */
    private void updateStatus(final boolean searching) {
        // Nothing is drawn until the root view exists; the state field is left unchanged, so a
        // later call will still redraw.
        if(hasRoot()) {
            if(transferIcon == null) {
                transferIcon = (ImageView)findViewById(R.id.imageView_mobilesync_transfer);
            }
            if (searching) {
                // Start by searching for servers.
                if (state != TileState.SEARCHING) {
                    state = TileState.SEARCHING;
                    // The start time is set only when entering SEARCHING, so repeated refreshes
                    // during a search don't push the timeout later.
                    searchStartTime = System.currentTimeMillis();
                    // A timeout from an earlier search is dropped so the wait restarts from the
                    // new start time. This also nulls the handler, which lets scheduleTimeout
                    // schedule again.
                    cancelTimeout(); // Drop any pending timeout.
                    status = TileContainerFragment.TileState.BAD;
                    setTitle(getResources().getString(R.string.mobilesync_activity_name2));
                    setIcon(R.drawable.tile_mobilesync_icon_03);
                    setContent(getResources().getString(R.string.mobilesync_fragment_improvements));
                    setDescription(getResources().getString(R.string.mobilesync_fragment_description));
                    setBusy(false);
                    if(transferIcon != null) {
                        transferIcon.setImageResource(R.drawable.tile_mobilesync_icon_ani);
                        setTransferAnimation(true, true);
                    }
                }
            } else {
                if(tileData != null) {
                    if (tileData.isSearchingServers()) {
                        if (state != TileState.SEARCHING) {
                            state = TileState.SEARCHING;
                            status = TileContainerFragment.TileState.BAD;
                            setTitle(getResources().getString(R.string.mobilesync_activity_name2));
                            setIcon(R.drawable.tile_mobilesync_icon_03);
                            setDescription("");
                            setContent("");
                            // While the model itself is searching, the busy indicator is shown and
                            // the overlay stays visible without rotating.
                            setBusy(true);
                            if (transferIcon != null) {
                                transferIcon.setImageResource(R.drawable.tile_mobilesync_icon_ani);
                                setTransferAnimation(false, true);
                            }
                        }
                    } else if (!tileData.isServersFound()) {
                        if (state != TileState.NOTFOUND) {
                            state = TileState.NOTFOUND;
                            status = TileContainerFragment.TileState.BAD;
                            setTitle(getResources().getString(R.string.mobilesync_activity_name3));
                            setIcon(R.drawable.tile_mobilesync_icon_04);
                            setDescription(getResources().getString(R.string.desktop_productname2));
                            // countText holds the not-found text set by updateTextAndState, so
                            // this branch depends on that method running first.
                            setContent(countText);
                            setBusy(false);
                            setTransferAnimation(false, false);
                        }
                    } else {
                        if (settings != null) {
                            if (settings.isEnabled()) {
                                int icon = R.drawable.tile_mobilesync_icon_00;
                                int transfericon = -1;
                                // With a pending request, the overlay is hidden and transfericon
                                // stays -1, so the count branch is skipped. The state field is not
                                // updated, and execution falls through to the shared title and
                                // content updates below.
                                if (tileData != null && tileData.isPendingRequest()) {
                                    setTransferAnimation(false, false);
                                    status = TileContainerFragment.TileState.GOOD;
                                } else {
                                    icon = R.drawable.tile_mobilesync_icon_02a;
                                    transfericon = R.drawable.tile_mobilesync_icon_ani;
                                }
                                setIcon(icon);
                                if (transfericon >= 0) {
                                    if (transferIcon != null) {
                                        transferIcon.setImageResource(transfericon);
                                    }
                                    // A positive count sets NORMAL status; a zero count gives
                                    // GOOD. The spinning flag chooses between the two enabled
                                    // states.
                                    if (pendingCount > 0) {
                                        status = TileContainerFragment.TileState.NORMAL;
                                        if (spinning) {
                                            if (state == TileState.FOUNDENABLEDSPINNING) {
                                                // Already spinning: only the count text changes, and
                                                // returning skips the redundant title, description
                                                // and busy updates below.
                                                setContent(countText);
                                                return;
                                            } else {
                                                state = TileState.FOUNDENABLEDSPINNING;
                                                setTransferAnimation(true, true);
                                            }
                                        } else {
                                            if (state == TileState.FOUNDENABLEDNOTSPINNING) {
                                                return;
                                            } else {
                                                state = TileState.FOUNDENABLEDNOTSPINNING;
                                                setTransferAnimation(false, true);
                                            }
                                        }
                                    } else {
                                        if (state == TileState.FOUNDENABLEDNOTSPINNING) {
                                            return;
                                        } else {
                                            state = TileState.FOUNDENABLEDNOTSPINNING;
                                            status = TileContainerFragment.TileState.GOOD;
                                            setTransferAnimation(false, true);
                                        }
                                    }
                                }
                            } else {
                                // The disabled state shows its own icon and a second overlay
                                // image. The early return avoids restarting the overlay on each
                                // refresh.
                                if (state == TileState.FOUNDDISABLED) {
                                    return;
                                } else {
                                    state = TileState.FOUNDDISABLED;
                                    setIcon(R.drawable.tile_mobilesync_icon_01a);
                                    status = TileContainerFragment.TileState.BAD;
                                    if (transferIcon != null) {
                                        transferIcon.setImageResource(R.drawable.tile_mobilesync_icon_ani2);
                                        setTransferAnimation(false, true);
                                    }
                                }
                            }
                            // Reached on first entry into a found state, or on any pending-request
                            // refresh, so title, description, count and busy state are set
                            // together.
                            setTitle(getResources().getString(R.string.mobilesync_activity_name1));
                            setDescription(getResources().getString(R.string.mobilesync_fragment_description));
                            setContent(countText);
                            setBusy(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true only when a new delayed task was posted. Worked example: if the search started
     * 2000 ms ago, the task runs after 6000 - 2000 + 500 = 4500 ms.
     */
    private boolean scheduleTimeout() {
        boolean scheduled = false;
        if(timeoutHandler == null) {
            // Wait until the timeout has passed since the search started (see searchStartTime).
            long current = System.currentTimeMillis();
            long spent = current - searchStartTime;
            if (spent < TIMEOUT_VALUE) {
                timeoutTask = new TimeoutTask();
                timeoutHandler = new Handler(Looper.getMainLooper());
                timeoutHandler.postDelayed(timeoutTask, (TIMEOUT_VALUE - spent) + 500);
                scheduled = true;
            } else {
                // The wait has already elapsed, so the model is confirmed directly. The caller
                // then updates at once because false is returned.
                tileData.setConfirmed(true);
            }
        }
        return scheduled;
    }

    private void cancelTimeout() {
        // Both references are cleared together. A later scheduleTimeout sees a null handler and
        // may post a new task.
        if(timeoutHandler != null && timeoutTask != null) {
            timeoutHandler.removeCallbacks(timeoutTask);
            timeoutTask = null;
            timeoutHandler = null;
        }
    }

    /**
     * Persists the given options to the settings table through the shared helper.
     */
    private void applySettings(SyncOptions options) {
        // If the helper is created here, the settings table is created, when missing, before the
        // update is written.
        if(tableManager == null) {
            tableManager = new DatabaseHelper(TelrodorApp.getAppContext());
            tableManager.initTable(DatabaseHelper.TableType.MOBILESYNCSETTINGS, 5);
        }
        if(tableManager != null) {
            tableManager.updateObject(options, DatabaseHelper.TableType.MOBILESYNCSETTINGS, 5);
        }
    }

    // ###############################################################
    //  HELPER CLASSES
    // ###############################################################

    private enum TileState {
        /**
         * View-level state, separate from the status reported to the container. It exists so
         * updateStatus can tell when a redraw is needed.
         */
        UNKNOWN,
        SEARCHING,
        NOTFOUND,
        FOUNDDISABLED,
        FOUNDENABLEDSPINNING,
        FOUNDENABLEDNOTSPINNING
    }

    /**
     * Runs on the main looper once the search timeout ends. It confirms the model and calls
     * findViews again. Because the handler is still set, scheduleTimeout returns false there and
     * the text and state update runs.
     */
    public class TimeoutTask implements Runnable {
        @Override
        public void run() {
            if(tileData != null) {
                tileData.setConfirmed(true);
            }
            findViews();
        }
    }
}
