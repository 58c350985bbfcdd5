/*
 * Hosts the app's main screen: a grid of cleaner and booster tiles, a splash or news-feed popup,
 * and a status-colored header background, all drawn in fragments that a TileFragmentManager finds
 * by FragmentType. Four tile controllers (privacy, storage, process, mobile sync) are started in
 * initTrackers with one shared ServiceEventListener, and every result they report comes back
 * through its onMessage, which routes it by key to the matching fragments. Setup is split across
 * the lifecycle: onCreate builds the toolbar and bitmap cache, and onPostResume creates the
 * navigator, builds the views once and then starts the controllers. The snapshotManager flags gate
 * back presses and clicks while the activity is paused or the settings page is opening. Decoded
 * drawables are shared through an LRU cache keyed by resource id.
 */
package com.telrodor.simplitecapp;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LruCache;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.galtalor.Tiles.MobileSyncManager;
import com.galtalor.Tiles.MobileSync.MobileSyncFragment;
import com.galtalor.Tiles.MobileSync.TelrodorService;
import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.GUI.BaseActivity;
import com.telrodor.simplitecapp.GUI.BaseFragment;
import com.telrodor.simplitecapp.GUI.FragmentHost;
import com.telrodor.simplitecapp.GUI.OverheadActionView;
import com.telrodor.simplitecapp.GUI.OverheadActionView.Status;
import com.telrodor.simplitecapp.GUI.SettingsFragment;
import com.telrodor.simplitecapp.GUI.TelrodorApp;
import com.telrodor.simplitecapp.GUI.SplashController;
import com.telrodor.simplitecapp.GUI.SplashController.SplashMode;
import com.telrodor.simplitecapp.GUI.ThumbnailCache;
import com.telrodor.simplitecapp.GUI.TileFragmentManager;
import com.telrodor.simplitecapp.GUI.TileFragmentManager.FragmentType;
import com.telrodor.simplitecapp.Tiles.CleanerController;
import com.telrodor.simplitecapp.Tiles.ProcessCleaner;
import com.telrodor.simplitecapp.Tiles.StorageCleanController;
import com.telrodor.simplitecapp.Tiles.TileContainerFragment;
import com.telrodor.simplitecapp.Tiles.AndroidPrivacyCleaner.BrowserListFragment;
import com.telrodor.simplitecapp.Tiles.AndroidPrivacyCleaner.CallListFragment;
import com.telrodor.simplitecapp.Tiles.AndroidPrivacyCleaner.GpsDataFragment;
import com.telrodor.simplitecapp.Tiles.AndroidPrivacyCleaner.PrivacyCleanerFragment;
import com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner.CacheListFragment;
import com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner.DownloadListFragment;
import com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner.LargeFileListFragment;
import com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner.MediaViewerFragment;
import com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner.ShrinkFileListFragment;
import com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner.StorageCleanerFragment;
import com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner.UninstallListFragment;
import com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner.WasteListFragment;
import com.telrodor.simplitecapp.Tiles.AndroidStorageCleaner.WhatsAppListFragment;
import com.telrodor.simplitecapp.Tiles.AndroidSystemBooster.ProcessListTile;
import com.telrodor.simplitecapp.util.AppSettings;
import com.telrodor.simplitecapp.util.DatabaseHelper;
import com.telrodor.simplitecapp.util.ImageUtils;
import com.telrodor.simplitecapp.util.RatingUtils;
import com.telrodor.simplitecapp.util.SystemStatusProvider;

import java.util.ArrayList;
import java.util.Arrays;

import io.fabric.sdk.android.Fabric;
import telrodor.com.app.CleanStats;
import telrodor.com.app.DeviceUtils;
import telrodor.com.app.StoragePaths;
import telrodor.com.dispatch.EventDispatcher;
import telrodor.com.simplibooster.CPU.CPUUsageService;

/**
 * Also serves as the FragmentHost the fragments call back into and as their ThumbnailCache, so the
 * controllers and the bitmap cache stay with the activity rather than with any one fragment.
 */
public class MainActivity extends BaseActivity implements FragmentHost, ThumbnailCache {

  /**
   * Created lazily in onPostResume, not in onCreate; every lookup below checks it for null,
   * because messages can arrive before it exists.
   */
  private TileFragmentManager navigator = null;

  private RelativeLayout splashView = null;
  private ImageView settingsIcon = null;
  private ImageView appBackground = null;

  /**
   * Set by showMessage and read by the move-back click handler, which sends them as one analytics
   * event.
   */
  private String trackCategory = "";
  private String trackAction = "";
  private String trackLabel = "";
  /**
   * URL opened by onSplashLinkClicked; it is set only when a news-feed promo with both a button
   * label and a link is shown.
   */
  private String promoUrl = "";
  /**
   * Pixel height for the scaled header background; 0 means not worked out yet, and
   * updateOverheadBackground computes it once on first use.
   */
  private int overheadHeight = 0;

  /**
   * Its selected flag is set in onPause and cleared in onStart/onResume; back presses and promo
   * link clicks are ignored while it is set. Its highlighted flag blocks a second settings click
   * while the settings page opens.
   */
  private final TileStateManager snapshotManager = new TileStateManager();

  private final CleanerController privacyCleanerTile = new CleanerController();
  private final StorageCleanController storageCleanerTile = new StorageCleanController();
  private final ProcessCleaner systemBoosterTile = new ProcessCleaner();
  private final MobileSyncManager mobileSyncTile = new MobileSyncManager();

  /**
   * One listener shared by all four controllers and the scheduler, so all of their events funnel
   * into the same onMessage dispatcher.
   */
  private final ServiceEventListener eventListener = new ServiceEventListener();

  private DatabaseHelper newsFeedStore = null;
  private DownloadItem currentPromo = null;
  private TelrodorService mainService = null;
  private ServiceConnection serviceConnection = null;

  private SplashController whatsNewView = null;

  /**
   * Last status applied to the header; updateOverheadBackground returns early when asked for the
   * same status again.
   */
  private Status overheadState = Status.NOTHING;

  /**
   * Keyed by drawable resource id and sized in kilobytes; created in onCreate and emptied in
   * onDestroy.
   */
  private LruCache<Integer, Bitmap> bitmapCache = null;

  SystemStatusProvider scheduler = null;

  /**
   * Set to true once any answer to the root check arrives, whatever that answer is;
   * configureAnalytics uses it to stop asking again.
   */
  private boolean isRooted = false;
  private boolean isCleanMasterInstalled = false;
  /**
   * Makes the Start_App event fire at most once for each activity instance, even though
   * configureAnalytics runs on every resume.
   */
  private boolean startTracked = false;

  private boolean whatsNewShown = false;
  private boolean newsFeedLoaded = false;

  /**
   * Follows the first argument of showMessage and is passed on as the external flag of the
   * move-back tracking event.
   */
  private boolean trackingEnabled = true;

  /**
   * Makes sure setupMainViews runs only once, whether it is first reached from onPostResume or
   * from the permission result for request code 2.
   */
  private boolean firstResumeDone = false;

  /**
   * Builds the toolbar, relaxes the thread policy, sizes the bitmap cache from the heap left over,
   * and schedules the next CPU sample; the navigator and views are set up later, in onPostResume.
   */
  @Override
  public void onCreate(Bundle save) {
    super.onCreate(save);
    setContentView(R.layout.activity_main);

    Toolbar tempBar = (Toolbar) findViewById(R.id.relLayout_actionbar_root);
    tempBar.setTitle("");

    // From API 19 the content is laid out under the status bar, so the toolbar is pushed down by
    // the status bar height to stay visible.
    if (Build.VERSION.SDK_INT >= 19) {
      int margin = DeviceUtils.getStatusBarHeight(this);
      RelativeLayout.LayoutParams params =
          (RelativeLayout.LayoutParams) tempBar.getLayoutParams();
      params.setMargins(0, margin, 0, 0);

      tempBar.setLayoutParams(params);
    }
    setSupportActionBar(tempBar);

    // permitAll turns off StrictMode thread checks, so disk or network access made on the main
    // thread by this activity or its controllers is not flagged.
    if (Build.VERSION.SDK_INT > 9) {
      StrictMode.ThreadPolicy policy =
          new StrictMode.ThreadPolicy.Builder().permitAll().build();
      StrictMode.setThreadPolicy(policy);
    }
    // All three values are in kilobytes. maxMemory is the heap ceiling, while totalMemory minus
    // freeMemory is what is already in use.
    int memory = (int) (Runtime.getRuntime().maxMemory() / 1024);
    int free = (int) (Runtime.getRuntime().freeMemory() / 1024);
    int max = (int) (Runtime.getRuntime().totalMemory() / 1024);
    // This is the heap still unused. Example: max 262144 KB, total 65536 KB, free 16384 KB gives
    // 262144 - 49152 = 212992 KB, and a fifth of that, 42598 KB, becomes the cache limit.
    int cacheSize = (memory - (max - free));
    bitmapCache = new LruCache<Integer, Bitmap>(cacheSize / 5) {
      @Override
      protected int sizeOf(Integer key, Bitmap value) {
        // The cache size is measured in kilobytes rather than
        // number of items.
        return entrySize(key, value);
      }

      // Example: a 1080x1920 ARGB_8888 bitmap has 8294400 bytes and so counts as 8100 KB against
      // the limit.
      protected int entrySize(Integer key, Bitmap value) {
        return value.getByteCount() / 1024;
      }
    };
    CPUUsageService.scheduleNextSample(this);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Clears the paused flag that onPause set, so back presses and link clicks work again.
    if (snapshotManager != null && snapshotManager.isSelected()) {
      snapshotManager.setSelected(false);
    }
    // The sync confirmation is reset on every start, so it has to be given again after the
    // activity comes back to the foreground.
    if (mobileSyncTile != null) {mobileSyncTile.setConfirmed(false);}
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (snapshotManager != null && snapshotManager.isSelected()) {
      snapshotManager.setSelected(false);
      snapshotManager.setHighlighted(false);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // Values are consumed once: after use they are overwritten with an empty string, not
      // removed, so a blanked deviceId lets the leftOverSize branch run.
      SharedPreferences prefs = getSharedPreferences("SHOWPOPUP", 0);
      // Only one of the two popups is handled on a single resume: while deviceId is non-empty,
      // leftOverSize is left untouched until a later resume.
      if (!prefs.getString("deviceId", "").isEmpty()) {
        String deviceId = prefs.getString("deviceId", "");
        if (!deviceId.isEmpty()) {
          mobileSyncTile.setPendingEmail(deviceId);
          SharedPreferences.Editor editor = prefs.edit();
          editor.putString("deviceId", "");
          editor.commit();
        }
      } else if (prefs.contains("leftOverSize")) {
        String leftOverSize = prefs.getString("leftOverSize", "");
        if (!leftOverSize.isEmpty()) {
          ServiceBroadcastReceiver receiver = new ServiceBroadcastReceiver();
          receiver.showLeftOverPopup(this,leftOverSize);
          SharedPreferences.Editor editor = prefs.edit();
          editor.putString("leftOverSize", "");
          editor.commit();
        }
      }
    }
  }

  /**
   * The navigator must exist before setupMainViews and initTrackers run, since both look fragments
   * up through it; this is the first point in the lifecycle where it is created.
   */
  @Override
  protected void onPostResume() {
    super.onPostResume();
    if (navigator == null && snapshotManager != null) {
      navigator = new TileFragmentManager(this, snapshotManager);
      snapshotManager.setTileContainer(navigator);
    }
    if (!firstResumeDone) {
      firstResumeDone = true;
      setupMainViews();
    } else {
      // overheadState is cleared first because updateOverheadBackground skips a status equal to
      // the current one; resetting it forces the saved status to be drawn again after the activity
      // returns.
      Status current = overheadState;
      overheadState = Status.NOTHING;
      updateOverheadBackground(current);
    }
    // Runs on every resume. The popup inside it shows only once, but the controllers are started
    // again each time.
    initTrackers();
  }

  /**
   * Marks the activity paused through snapshotManager and pauses the process tile, the scheduler
   * tasks and the splash layout before the framework pause.
   */
  @Override
  protected void onPause() {
    if (snapshotManager != null && !snapshotManager.isSelected()) {
      snapshotManager.setSelected(true);
    }
    if (systemBoosterTile != null) {
      systemBoosterTile.requestPause(true);
    }
    // Only the pending tasks are cancelled; the scheduler object is kept and reused on the next
    // resume.
    if (scheduler != null) {scheduler.cancelTasks();}
    if (whatsNewView != null) {whatsNewView.hideLayout(splashView);}
    super.onPause();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  /**
   * Tears down in order: unbind and reset sync, stop the process tile, cancel the storage and
   * privacy work, release the service binding, then drop the bitmaps and views.
   */
  @Override
  protected void onDestroy() {
    if (mobileSyncTile != null) {
      mobileSyncTile.unbindSyncService();
      mobileSyncTile.setPendingRequest(false);
    }
    if (systemBoosterTile != null) {
      systemBoosterTile.clearRunning();
      systemBoosterTile.stop();
    }
    if (storageCleanerTile != null) {
      storageCleanerTile.resetUpdated();
      storageCleanerTile.cancelAll();
    }
    if (privacyCleanerTile != null) {
      privacyCleanerTile.cancel();
    }
    // The binding was made through the application context in showNewsFeedOrWhatsNew, so it must
    // be released through the same context here.
    if (serviceConnection != null) {
      TelrodorApp.getAppContext().unbindService(serviceConnection);
      serviceConnection = null;
      mainService = null;
    }
    if (appBackground != null) {
      appBackground.setImageBitmap(null);
      appBackground = null;
    }
    // Done after the background view has let go of its bitmap, so no live view still shows a
    // cached image when the cache is emptied.
    if (bitmapCache != null) {bitmapCache.evictAll();}
    RelativeLayout root = (RelativeLayout) findViewById(R.id.relLayout_root_zero);
    if (root != null) {root.removeAllViews();}
    super.onDestroy();
  }

  /**
   * super is not called, so the framework's default saving of view and fragment state is skipped
   * as well.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // No instance state is saved.
  }

  /**
   * Request code 1 refreshes the uninstall list after returning from another activity; request
   * code 4 carries a picked document URI.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 1) {
      if (storageCleanerTile != null) {
        storageCleanerTile.refreshUninstall();
      }
    } else if (requestCode == 4) {
      // On API 21 and later the URI is stored in AppSettings and a persistable read/write grant is
      // taken, so the URI can still be opened after a restart.
      if (data != null) {
        Uri uri = data.getData();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          AppSettings.getInstance().setImageUri(uri);
          int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
          takeFlags |= Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
          takeFlags |= Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;
          grantUriPermission(activity.getPackageName(), uri, takeFlags);
          getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
      }
    }
  }

  /**
   * Request code 2 is the one used by requestPermissions, so this answer to the permission dialog
   * finishes the same setup that onPostResume would.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    switch (requestCode) {
      case 2: {
        // If the dialog was answered before onPostResume finished setup, the views are built here;
        // otherwise only the trackers and controllers start again.
        if (!firstResumeDone) {
          firstResumeDone = true;
          setupMainViews();
        }
        initTrackers();
        return;
      }
    }
  }

  /**
   * Closes the top fragment if the navigator has one; otherwise the app itself closes. While
   * paused, or once finishing, the press is ignored.
   */
  @Override
  public void onBackPressed() {
    if (isFinishing()) {return;}
    if (snapshotManager != null && !snapshotManager.isSelected()) {
      boolean success = false;
      if (navigator != null) {
        success = navigator.goBack();
      }
      if (success) {
        // When success is true the navigator is known to be non-null. Once canAct reports false
        // after going back, the process tile is told to stop pausing.
        if (!navigator.canAct() && systemBoosterTile != null) {
          systemBoosterTile.requestPause(false);
        }
        BaseActivity.trackEvent(true, "SystemTracking",
          "Close_Fragment", null);
      }
      else {
        BaseActivity.trackEvent(true, "SystemTracking",
          "Close_App", "Button");
        super.onBackPressed();
      }
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // this avoids the option menu to pop up.
    if (keyCode == KeyEvent.KEYCODE_MENU) {return true;}
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Loading state is mapped onto the process tile only: while loading is true its updates are
   * paused.
   */
  @Override
  public void setLoading(boolean isLoading) {
    if (systemBoosterTile != null) {
      systemBoosterTile.requestPause(isLoading);
    }
  }

  /**
   * Despite the name, the argument is handled as a URL and opened with an ACTION_VIEW intent; if
   * no activity can take it, the exception is printed and nothing else happens.
   */
  @Override
  public void setTitle(String url) {
    // open intent
    Intent viewIntent = new Intent("android.intent.action.VIEW",
        Uri.parse(url));
    try {
      startActivity(viewIntent);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void setOverlay(Status status) {
    updateOverheadBackground(status);
  }

  /**
   * Called before a page switch (see openSettings) so the snapshot shows the screen as it was
   * before the switch.
   */
  @Override
  public void onFinishHost() {
    // copy the background and the scroll container to bitmaps which
    // are held by the snapshot manager.
    if (snapshotManager == null) {return;}
    ScrollView scroll =
        (ScrollView) findViewById(R.id.scrollView_container);
    RelativeLayout bgView =
        (RelativeLayout) findViewById(R.id.relLayout_fullscreen_root);
    if (scroll == null || bgView == null) {return;}
    // The background is captured first, then the scroll content; only the scroll capture is also
    // shown in the snapshot image view.
    Bitmap temp = ImageUtils.captureView(bgView);
    if (temp != null && !temp.isRecycled()) {
      snapshotManager.setBackground(temp);
    }
    temp = ImageUtils.captureView(scroll);
    if (temp != null && !temp.isRecycled()) {
      snapshotManager.setIcon(temp);
      ImageView icon = (ImageView) findViewById(R.id.imageView_snapshoot);
      if (icon != null) {
        icon.setImageBitmap(temp);
        icon.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Methods for the bitmap cache
   */
  @Override
  public boolean putBitmap(int res, Bitmap bitmap) {
    // Returns true only when the bitmap was stored. When a usable bitmap is already cached and the
    // passed one is not equal to it, the passed one is recycled and false is returned, so callers
    // must not use it again after a false result.
    boolean success = false;
    Bitmap temp = getBitmap(res);
    if (temp == null || temp.isRecycled()) {
      bitmapCache.put(res, bitmap);
      success = true;
    } else {
      if (bitmap != null && !bitmap.isRecycled()) {
        if (!temp.equals(bitmap)) {
          // a cached version exists, drop the passed one
          bitmap.recycle();
        }
      }
    }
    return success;
  }

  /**
   * Returns null both before the cache exists (before onCreate) and when nothing is cached for
   * res.
   */
  @Override
  public Bitmap getBitmap(int res) {
    Bitmap temp = null;
    if (bitmapCache != null) {temp = bitmapCache.get(res);}
    return temp;
  }

  /**
   * Uses the cached bitmap when it exists and is not recycled; otherwise decodes the resource,
   * shows it, and caches it for later calls.
   */
  @Override
  public void setIcon(ImageView icon, int res) {
    if (icon == null) {return;}
    Bitmap temp = getBitmap(res);
    if (temp != null && !temp.isRecycled()) {
      icon.setImageBitmap(temp);
      return;
    }
    // load the requested bitmap
    temp = ImageUtils.decodeBitmap(null, null, res, null, null);
    if (temp != null && !temp.isRecycled()) {
      icon.setImageBitmap(temp);
      // The lookup just above found nothing usable for res, so this put succeeds and the freshly
      // decoded bitmap is not recycled.
      putBitmap(res, temp);
    }
  }

  /**
   * Called for a fragment that has just appeared: it hands the fragment the controller that fits
   * its type, then calls onPageKindSet. The type must match the fragment's class, or the cast
   * throws.
   */
  @Override
  public void setListType(FragmentType fragment) {
    // hand the matching controllers to the requested fragment.
    BaseFragment retVal = navigator.findFragment(fragment);
    // Nothing happens when the navigator has no fragment of this type.
    if (retVal == null) {return;}
    // Only fragments that have no action menu yet are given the navigator as their menu, so an
    // existing one is kept.
    if (!retVal.hasActionMenu()) {retVal.setActionMenu(navigator);}
    // GPSDATALIST receives both the privacy and the storage controller, and TILECONTAINER receives
    // all four; types without a case get only the menu and the onPageKindSet call.
    switch (fragment) {
      case PRIVACYCLEANERLIST:
        ((PrivacyCleanerFragment) retVal).setCleanerManager(privacyCleanerTile);
        break;
      case CALLLIST:
        ((CallListFragment) retVal).setController(privacyCleanerTile);
        break;
      case ACTIVEBROWSERLIST:
        ((BrowserListFragment) retVal).setTileManager(privacyCleanerTile);
        break;
      case GPSDATALIST:
        ((GpsDataFragment) retVal).setTileController(privacyCleanerTile);
        ((GpsDataFragment) retVal).setStorageController(storageCleanerTile);
        break;
      case STORAGECLEANERLIST:
        ((StorageCleanerFragment) retVal).setStatusSource(storageCleanerTile);
        break;
      case CACHELIST:
        ((CacheListFragment) retVal).setTileController(storageCleanerTile);
        break;
      case DOWNLOADLIST:
        ((DownloadListFragment) retVal).setTileController(storageCleanerTile);
        break;
      case WASTELIST:
        ((WasteListFragment) retVal).setStatusSource(storageCleanerTile);
        break;
      case WHATSAPPLIST:
        ((WhatsAppListFragment) retVal).setStatusSource(storageCleanerTile);
        break;
      case LARGEFILELIST:
        ((LargeFileListFragment) retVal).setStatusSource(storageCleanerTile);
        break;
      case SHRINKFILELIST:
        ((ShrinkFileListFragment) retVal).setStatusSource(storageCleanerTile);
        break;
      case UNINSTALLLIST:
        ((UninstallListFragment) retVal).setStatusSource(storageCleanerTile);
        break;
      case MEDIAVIEWER:
        ((MediaViewerFragment) retVal).setStatusSource(storageCleanerTile);
        break;
      case SYSTEMBOOSTERLIST:
        ((ProcessListTile) retVal).setTileManager(systemBoosterTile);
        break;
      case MOBILESYNCDETAILS:
        ((MobileSyncFragment) retVal).setController(mobileSyncTile);
        break;
      case SETTINGS:
        ((SettingsFragment) retVal).setStatusSource(snapshotManager);
        break;
      case TILECONTAINER:
        ((TileContainerFragment) retVal).setSystemBoosterListener(systemBoosterTile);
        ((TileContainerFragment) retVal).setStorageCleanerListener(storageCleanerTile);
        ((TileContainerFragment) retVal).setPrivacyCleanerListener(privacyCleanerTile);
        ((TileContainerFragment) retVal).setMobileSyncListener(mobileSyncTile);
        break;
      default:
        break;
    }
    retVal.onPageKindSet(fragment);
  }

  /**
   * Resetting is passed to the tile container as an onRefresh call, by way of stopTile.
   */
  @Override
  public void onReset() {
    stopTile(FragmentType.TILECONTAINER);
  }


  /**
   * The back bar is shown only while the navigator reports canAct; otherwise it is hidden and the
   * settings icon returns.
   */
  @Override
  public void onResumeHost() {
    if (navigator != null && navigator.canAct()) {
      updateMoveBack(false, true);
    } else {
      updateMoveBack(false, false);
    }
  }

  /**
   * Nothing is displayed here; the four values are stored and used later as the tracking event
   * fired by the move-back button.
   */
  @Override
  public void showMessage(boolean external, String category,
                          String label, String progress) {
    trackingEnabled = external;
    this.trackCategory = category;
    this.trackAction = label;
    this.trackLabel = progress;
  }

  /**
   * Returns true when every permission is already granted, when the array is null or empty, and
   * always below API 23. Otherwise it returns false and, if visible is true, asks for the missing
   * ones with request code 2.
   */
  @Override
  public boolean requestPermissions(String[] permissions, boolean visible) {
    boolean granted = true;
    if (Build.VERSION.SDK_INT >= 23) {
      if (permissions != null && permissions.length > 0) {
        String[] required = new String[] {};
        for (int count = 0; count < permissions.length; count++) {
          if (ContextCompat.checkSelfPermission(this,
              permissions[count]) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // Grows the array by one slot for each missing permission. Example: three permissions
            // with the first and last missing give required of length 2, holding those two.
            int newSize = required.length + 1;
            required = Arrays.copyOfRange(required, 0, newSize);
            required[newSize - 1] = permissions[count];
          }
        }
        if (required.length > 0) {
          if (visible) {
            ActivityCompat.requestPermissions(this,
                required, 2);
          }
          granted = false;
        }
      }
    }
    return granted;
  }

  /**
   * Only a grant of WRITE_EXTERNAL_STORAGE triggers work; lastPermission must not be null, since
   * equals is called on it.
   */
  @Override
  public void setTitleAndType(String lastPermission,
                              FragmentType currentLayout) {
    // this is called when the permission is granted
    if (lastPermission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      // Storage access is now granted, so the sync controller is flushed and the file-based scans
      // are started.
      if (mobileSyncTile != null) {
        mobileSyncTile.flush();
      }
      // Five storage list types are requested here, none of them while the storage cleaner list is
      // the current layout; CACHELIST and UNINSTALLLIST are not among them.
      if (currentLayout != FragmentType.STORAGECLEANERLIST &&
          storageCleanerTile != null) {
        storageCleanerTile.requestList(StorageCleanController.ListType.WASTELIST);
        storageCleanerTile.requestList(StorageCleanController.ListType.DOWNLOADLIST);
        storageCleanerTile.requestList(StorageCleanController.ListType.WHATSAPPLIST);
        storageCleanerTile.requestList(StorageCleanController.ListType.LARGEFILELIST);
        storageCleanerTile.requestList(StorageCleanController.ListType.SHRINKFILELIST);
      }
      if (currentLayout != FragmentType.PRIVACYCLEANERLIST &&
          privacyCleanerTile != null) {
        privacyCleanerTile.requestScan(CleanerController.CleanerCategory.GPSDATALIST);
      }
    }
  }

  /**
   * Fades the splash over 250 ms after a 100 ms delay; when the fade ends the splash helper is
   * hidden too (see fadeView).
   */
  @Override
  public void onSplashDismissed() {
    fadeView(splashView, 1.0f, 0.0f, 250, 100);
  }

  @Override
  public void onSplashLinkClicked() {
    fadeView(splashView, 1.0f, 0.0f, 250, 100);
    // The link opens only while the activity is not paused or finishing; the splash still fades
    // either way.
    if (!isFinishing() && snapshotManager != null && !snapshotManager.isSelected()) {
      try {
        Intent viewIntent = new Intent("android.intent.action.VIEW",
            Uri.parse(promoUrl));
        try {
          startActivity(viewIntent);
          // The click is tracked only for the promo stored by showNewsFeedOrWhatsNew, and at most
          // once, because currentPromo is cleared after tracking.
          if (currentPromo != null) {
            BaseActivity.trackEvent(true, "Promotion",
              "Click_Campaign_" + currentPromo.getTitle(),
              "Newsfeed_" + currentPromo.getProgress());
            currentPromo = null;
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      } catch (RuntimeException re) {
        re.printStackTrace();
      }
    }
  }

  /**
   * Listener Section
   */
  public class ServiceEventListener extends EventDispatcher {
    /**
     * Implements the interface methods
     */
    @Override
    public void onMessage(String key, Object value) {
      // Dispatches each controller event by its key. Init events go to the controller first, then
      // to the tile container (which is told the tile type) and to each list fragment, found by
      // passing NONE. Progress events go to onResultReceived, finish events to onData, and sync
      // events to onMessage. Fragments that are not present are skipped, and unknown keys are
      // ignored.
      if (key.equals("InitCallObjects")) {
        if (privacyCleanerTile != null) {
          privacyCleanerTile.onMessage(key, value);
        }
        // With TILECONTAINER as the first argument, the container itself gets onPageKindSet with
        // the tile type, so it can refresh the matching tile.
        switchTile(FragmentType.TILECONTAINER,
            FragmentType.PRIVACYCLEANERTILE);
        // NONE means the target list fragment is looked up directly and receives its own type.
        switchTile(FragmentType.NONE,
            FragmentType.PRIVACYCLEANERLIST);
        switchTile(FragmentType.NONE,
            FragmentType.CALLLIST);
      } else if (key.equals("InitBrowserObjects")) {
        if (privacyCleanerTile != null) {
          privacyCleanerTile.onMessage(key, value);
        }
        switchTile(FragmentType.TILECONTAINER,
            FragmentType.PRIVACYCLEANERTILE);
        switchTile(FragmentType.NONE,
            FragmentType.PRIVACYCLEANERLIST);
        switchTile(FragmentType.NONE,
            FragmentType.ACTIVEBROWSERLIST);
      } else if (key.equals("InitGPSObjects")) {
        if (privacyCleanerTile != null) {
          privacyCleanerTile.onMessage(key, value);
        }
        switchTile(FragmentType.TILECONTAINER,
            FragmentType.PRIVACYCLEANERTILE);
        switchTile(FragmentType.NONE,
            FragmentType.PRIVACYCLEANERLIST);
        switchTile(FragmentType.NONE,
            FragmentType.GPSDATALIST);
      } else if (key.equals("StorageInfo")) {
        // The storage summary fans out to the container and to every storage list fragment, while
        // each Init...Objects key below refreshes only the summary list and its own list.
        if (storageCleanerTile != null) {
          storageCleanerTile.handleEvent(key, value);
        }
        switchTile(FragmentType.TILECONTAINER,
            FragmentType.STORAGECLEANERTILE);
        switchTile(FragmentType.NONE,
            FragmentType.STORAGECLEANERLIST);
        switchTile(FragmentType.NONE,
            FragmentType.CACHELIST);
        switchTile(FragmentType.NONE,
            FragmentType.DOWNLOADLIST);

        switchTile(FragmentType.NONE,
            FragmentType.WASTELIST);
        switchTile(FragmentType.NONE,
            FragmentType.WHATSAPPLIST);
        switchTile(FragmentType.NONE,
            FragmentType.LARGEFILELIST);
        switchTile(FragmentType.NONE,
            FragmentType.SHRINKFILELIST);
        switchTile(FragmentType.NONE,
            FragmentType.UNINSTALLLIST);
      } else if (key.equals("InitCacheObjects")) {
        if (storageCleanerTile != null) {
          storageCleanerTile.handleEvent(key, value);
        }
        switchTile(FragmentType.NONE,
            FragmentType.STORAGECLEANERLIST);
        switchTile(FragmentType.NONE,
            FragmentType.CACHELIST);
      } else if (key.equals("InitDownloadObjects")) {
        if (storageCleanerTile != null) {
          storageCleanerTile.handleEvent(key, value);
        }
        switchTile(FragmentType.NONE,
            FragmentType.STORAGECLEANERLIST);
        switchTile(FragmentType.NONE,
            FragmentType.DOWNLOADLIST);
      } else if (key.equals("InitWasteObjects")) {
        if (storageCleanerTile != null) {
          storageCleanerTile.handleEvent(key, value);
        }
        switchTile(FragmentType.NONE,
            FragmentType.STORAGECLEANERLIST);
        switchTile(FragmentType.NONE,
            FragmentType.WASTELIST);
      } else if (key.equals("WhatsAppFileObjects")) {
        if (storageCleanerTile != null) {
          storageCleanerTile.handleEvent(key, value);
        }
        switchTile(FragmentType.NONE,
            FragmentType.STORAGECLEANERLIST);
        switchTile(FragmentType.NONE,
            FragmentType.WHATSAPPLIST);
      } else if (key.equals("InitLargeFileObjects")) {
        if (storageCleanerTile != null) {
          storageCleanerTile.handleEvent(key, value);
        }
        switchTile(FragmentType.NONE,
            FragmentType.STORAGECLEANERLIST);
        switchTile(FragmentType.NONE,
            FragmentType.LARGEFILELIST);
      } else if (key.equals("InitShrinkFileObjects")) {
        if (storageCleanerTile != null) {
          storageCleanerTile.handleEvent(key, value);
        }
        switchTile(FragmentType.NONE,
            FragmentType.STORAGECLEANERLIST);
        switchTile(FragmentType.NONE,
            FragmentType.SHRINKFILELIST);
      } else if (key.equals("InitUninstallObjects")) {
        if (storageCleanerTile != null) {
          storageCleanerTile.handleEvent(key, value);
        }
        switchTile(FragmentType.NONE,
            FragmentType.STORAGECLEANERLIST);
        switchTile(FragmentType.NONE,
            FragmentType.UNINSTALLLIST);
      } else if (key.equals("InitProcessObjects")) {
        // Process data has no controller call here; only the container tile and the process list
        // are refreshed.
        switchTile(FragmentType.TILECONTAINER,
            FragmentType.SYSTEMBOOSTERTILE);
        switchTile(FragmentType.NONE,
            FragmentType.SYSTEMBOOSTERLIST);
      } else if (key.equals("MobileSyncInit") ||
                 key.equals("MobileSyncInitFailed")) {
        // Both success and failure of sync setup go to the controller first, so the tile and the
        // details page read its updated state.
        if (mobileSyncTile != null) {
          mobileSyncTile.onEvent(key, value);
        }
        switchTile(FragmentType.TILECONTAINER,
            FragmentType.MOBILESYNCTILE);
        switchTile(FragmentType.NONE,
          FragmentType.MOBILESYNCDETAILS);
      } else if (key.equals("SendMailFinished") ||
                 key.equals("StartFailed") ||
                 key.equals("ServersFound")) {
        // Of these three keys only ServersFound reaches the controller; all three are passed on to
        // the tile container and the sync details page.
        if (mobileSyncTile != null && key.equals("ServersFound")) {
          mobileSyncTile.onEvent(key, value);
        }
        forwardEvent(FragmentType.TILECONTAINER,
          key, value);
        forwardEvent(FragmentType.MOBILESYNCDETAILS, key, value);
      } else if (key.equals("FilesEnumerated") ||
                 key.equals("ConnectionLost") ||
                 key.equals("ConnectionEstablishedLost") ||
                 key.equals("UpdateTransferState") ||
                 key.equals("TransferFinished")) {
        // A finished transfer marks a pending request on the controller before the fragments hear
        // about it.
        if (key.equals("TransferFinished") && mobileSyncTile != null) {
          mobileSyncTile.setPendingRequest(true);
        }
        forwardEvent(FragmentType.TILECONTAINER,
          key, value);
        forwardEvent(FragmentType.MOBILESYNCDETAILS, key, value);
      } else if (key.equals("UninstallApp")) {
        if (storageCleanerTile != null) {
          storageCleanerTile.handleEvent(key, value);
        }
      } else if (key.equals("IsRooted")) {
        // The value is cast to Boolean directly here; only a true value is tracked, but any
        // non-null answer sets isRooted, which ends further root checks.
        if (value != null) {
          isRooted = true;
          if (((Boolean) value).booleanValue() == true) {
            BaseActivity.trackEvent(true, "SystemTracking",
              "Is_Rooted", "");
          }
        }
      } else if (key.equals("IsCleanMasterInstalled")) {
        if (value != null) {
          isCleanMasterInstalled = true;
          // Unlike IsRooted, the class name is checked before the cast, so a value that is not a
          // Boolean is never tracked but still sets the flag.
          if (value.getClass().getSimpleName().equals("Boolean") &&
              ((Boolean) value).booleanValue() == true) {
            BaseActivity.trackEvent(true, "SystemTracking",
              "Is_CleanMaster_Installed", "");
          }
        }
      } else if (key.equals("PrivacyProgressUpdate")) {
        // A null value gives a null event and is ignored. Progress for each category goes to its
        // own list and to the privacy summary list; GPS progress is not routed.
        CleanerController.CleanProgressEvent event =
              (CleanerController.CleanProgressEvent) value;
        if (event != null) {
          switch (event.getCategory()) {
            case BROWSERLIST:
              sendDataToTile(FragmentType.ACTIVEBROWSERLIST, value);
              sendDataToTile(FragmentType.PRIVACYCLEANERLIST, value);
              break;
            case CALLLIST:
              sendDataToTile(FragmentType.CALLLIST, value);
              sendDataToTile(FragmentType.PRIVACYCLEANERLIST, value);
              break;
            default:
              break;
          }
        }
      } else if (key.equals("StorageProgressUpdate")) {
        // Every storage list type sends its progress to its own list and also to the storage
        // summary list.
        StorageCleanController.ProgressUpdate event =
              (StorageCleanController.ProgressUpdate) value;
        if (event != null) {
          switch (event.getListType()) {
            case CACHELIST:
              sendDataToTile(FragmentType.CACHELIST, value);
              sendDataToTile(FragmentType.STORAGECLEANERLIST, value);
              break;
            case DOWNLOADLIST:
              sendDataToTile(FragmentType.DOWNLOADLIST, value);
              sendDataToTile(FragmentType.STORAGECLEANERLIST, value);
              break;
            case WASTELIST:
              sendDataToTile(FragmentType.WASTELIST, value);
              sendDataToTile(FragmentType.STORAGECLEANERLIST, value);
              break;
            case WHATSAPPLIST:
              sendDataToTile(FragmentType.WHATSAPPLIST, value);
              sendDataToTile(FragmentType.STORAGECLEANERLIST, value);
              break;
            case LARGEFILELIST:
              sendDataToTile(FragmentType.LARGEFILELIST, value);
              sendDataToTile(FragmentType.STORAGECLEANERLIST, value);
              break;
            case SHRINKFILELIST:
              sendDataToTile(FragmentType.SHRINKFILELIST, value);
              sendDataToTile(FragmentType.STORAGECLEANERLIST, value);
              break;
            case UNINSTALLLIST:
              sendDataToTile(FragmentType.UNINSTALLLIST, value);
              sendDataToTile(FragmentType.STORAGECLEANERLIST, value);
              break;
            default:
              break;
          }
        }
      } else if (key.equals("ProgressUpdate")) {
        // Only PROCESSLIST progress is routed, to the process list fragment.
        ProcessCleaner.ProgressUpdate event =
              (ProcessCleaner.ProgressUpdate) value;
        if (event != null) {
          switch (event.getListType()) {
            case PROCESSLIST:
              sendDataToTile(FragmentType.SYSTEMBOOSTERLIST, value);
              break;
            default:
              break;
          }
        }
      } else if (key.equals("PrivacyCleanFinished")) {
        // Finished results are delivered with onData, not onResultReceived, to the category's list
        // and to the privacy summary list.
        CleanerController.CleanerItemResult event =
            (CleanerController.CleanerItemResult) value;
        if (event != null) {
          switch (event.getCategory()) {
            case CALLLIST:
              pushDataToTile(FragmentType.CALLLIST, value);
              pushDataToTile(FragmentType.PRIVACYCLEANERLIST, value);
              break;
            case GPSDATALIST:
              pushDataToTile(FragmentType.GPSDATALIST, value);
              pushDataToTile(FragmentType.PRIVACYCLEANERLIST, value);
              break;
            case BROWSERLIST:
              pushDataToTile(FragmentType.ACTIVEBROWSERLIST, value);
              pushDataToTile(FragmentType.PRIVACYCLEANERLIST, value);
              break;
            default:
              break;
          }
        }
      } else if (key.equals("StorageCleanFinished")) {
        StorageCleanController.CleanResult event =
            (StorageCleanController.CleanResult) value;
        if (event != null) {
          switch (event.getListType()) {
            case CACHELIST:
              pushDataToTile(FragmentType.CACHELIST, value);
              pushDataToTile(FragmentType.STORAGECLEANERLIST, value);
              break;
            case DOWNLOADLIST:
              pushDataToTile(FragmentType.DOWNLOADLIST, value);
              pushDataToTile(FragmentType.STORAGECLEANERLIST, value);
              break;
            case WASTELIST:
              pushDataToTile(FragmentType.WASTELIST, value);
              pushDataToTile(FragmentType.STORAGECLEANERLIST, value);
              break;
            case WHATSAPPLIST:
              pushDataToTile(FragmentType.WHATSAPPLIST, value);
              pushDataToTile(FragmentType.STORAGECLEANERLIST, value);
              break;
            case LARGEFILELIST:
              pushDataToTile(FragmentType.LARGEFILELIST, value);
              pushDataToTile(FragmentType.STORAGECLEANERLIST, value);
              break;
            case SHRINKFILELIST:
              pushDataToTile(FragmentType.SHRINKFILELIST, value);
              pushDataToTile(FragmentType.STORAGECLEANERLIST, value);
              break;
            case UNINSTALLLIST:
              pushDataToTile(FragmentType.UNINSTALLLIST, value);
              pushDataToTile(FragmentType.STORAGECLEANERLIST, value);
              break;
            default:
              break;
          }
        }
      } else if (key.equals("CleanFinished")) {
        // Only PROCESSLIST results are delivered, to the process list fragment.
        ProcessCleaner.CleanResult event =
              (ProcessCleaner.CleanResult) value;
        if (event != null) {
          switch (event.getListType()) {
          case PROCESSLIST:
            pushDataToTile(FragmentType.SYSTEMBOOSTERLIST, value);
            break;
          default:
              break;
          }
        }
      }
    }
  }

  /**
   * Private Methods Section
   */
  private void initTrackers() {
    // Order matters: the popup needs whatsNewView, which setupMainViews creates, and the scheduler
    // is created last, so the system checks inside configureAnalytics run only from the second
    // call on.
    AppSettings.getInstance().setLimit(System.currentTimeMillis());
    // show the popup layout if needed.
    showNewsFeedOrWhatsNew();
    // configure the analytics trackers
    configureAnalytics();
    // initialize the path manager for the storage locations.
    StoragePaths.getInstance().init(this);
    // starts the background tasks
    if (privacyCleanerTile != null) {
      // Every controller is given the shared eventListener, so their results come back through
      // ServiceEventListener.onMessage.
      privacyCleanerTile.loadAll(this, eventListener, null);
    }
    if (storageCleanerTile != null) {
      storageCleanerTile.loadAll(this, eventListener, null, null);
    }
    if (systemBoosterTile != null) {
      // The third argument to start is true from API 24 on and false below.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        systemBoosterTile.start(this,eventListener,true);
      } else {
        systemBoosterTile.start(this,eventListener,false);
      }
    }
    if (mobileSyncTile != null) {
      mobileSyncTile.start(this, eventListener);
    }
    // Created once and kept across pauses; onPause only cancels its tasks.
    if (scheduler == null) {
      scheduler = new SystemStatusProvider();
    }
  }

  /**
   * Called once, by firstResumeDone. It lays out the tile grid if the container is missing, blocks
   * touches under the splash, creates the splash controller, resets the header and wires the
   * settings button.
   */
  private void setupMainViews() {
    // Set up the tile container only if it is not present yet.
    if (navigator != null &&
         navigator.findFragment(FragmentType.TILECONTAINER) == null) {
      // set the default layout boundaries
      navigator.configureLayout(R.id.relLayout_fullscreen_root,
                R.id.linLayout_tile_container,
                2, 2, 0.5f);
    }
    // This sets up the view panel which fades out the splash screen.
    if (splashView == null) {
      // Found once and kept, since fadeView, the popup code and onPause all work on this same
      // view.
      splashView =
        (RelativeLayout) findViewById(R.id.relLayout_splash_helper);
      if (splashView != null) {
        // an empty click listener keeps clicks from reaching the
        // views below the splash screen.
        splashView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
          }
        });
      }
    }
    // Must come before initTrackers, which calls whatsNewView methods without checking for null.
    initSplashHelper();
    // This sets up the back actionbar. This is only visible when a
    // fragment was opened on the main view.
    updateMoveBack(true, false);
    // This sets the settings icon button on the main screen.
    if (settingsIcon == null) {
      // Looked up once; later visibility changes in updateMoveBack find the view again by id
      // instead of using this field.
      settingsIcon = (ImageView) findViewById(R.id.imageView_settings_icon);
      if (settingsIcon != null) {
        settingsIcon.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Ignored while highlighted is set, so a second tap cannot open settings twice before
            // openSettings finishes.
            if (snapshotManager != null && !snapshotManager.isHighlighted()) {
              updateOverheadBackground(Status.NOTHING);
              openSettings();
            }
          }
        });
      }
    }
  }

  /**
   * Communication Methods
   */
  private void switchTile(FragmentType thisTile, FragmentType nextTile) {
    // This forwards the initialization event to the given fragment.
    if (navigator != null) {
      // Finds the fragment to notify and calls onPageKindSet(nextTile) on it; if the fragment is
      // missing, the event is dropped.
      BaseFragment retVal = null;
      // Example: (TILECONTAINER, STORAGECLEANERTILE) notifies the container about that tile, while
      // (NONE, CACHELIST) notifies the cache list fragment about itself.
      if (thisTile != FragmentType.NONE) {
        retVal = navigator.findFragment(thisTile);
      } else {
        // in case "NONE" was passed, the target fragment itself is used.
        retVal = navigator.findFragment(nextTile);
      }
      if (retVal != null) {
        retVal.onPageKindSet(nextTile);
      }
    }
  }

  /**
   * Used for progress events: the fragment receives the raw event object through onResultReceived.
   */
  private void sendDataToTile(FragmentType tile, Object event) {
    if (navigator != null) {
      BaseFragment retVal = null;
      retVal = navigator.findFragment(tile);
      if (retVal != null) {
        retVal.onResultReceived(event);
      }
    }
  }

  /**
   * Used for finish results: the fragment receives the raw result object through onData.
   */
  private void pushDataToTile(FragmentType tile, Object event) {
    if (navigator != null) {
      BaseFragment retVal = null;
      retVal = navigator.findFragment(tile);
      if (retVal != null) {
        retVal.onData(event);
      }
    }
  }

  /**
   * Used for sync events, which keep their string key so the fragment can tell them apart.
   */
  private void forwardEvent(FragmentType tile, String key, Object value) {
    // This forwards the event to the given fragment.
    if (navigator != null) {
      BaseFragment retVal = navigator.findFragment(tile);
      if (retVal != null) {
        retVal.onMessage(key, value);
      }
    }
  }

  /**
   * Only calls onRefresh on the fragment; it is reached through onReset for the tile container.
   */
  private void stopTile(FragmentType tile) {
    if (navigator != null) {
      BaseFragment retVal = navigator.findFragment(tile);
      if (retVal != null) {
        retVal.onRefresh();
      }
    }
  }

  /**
   * Animations
   */
  private void fadeView(final View view, float start,
                        final float end, int time, int delay) {
    // set initially the element to visible
    if (view == null) {return;}
    // The view is made visible at full opacity before the animation starts, whatever start is, so
    // a view that is already gone flashes back before fading.
    view.setVisibility(View.VISIBLE);
    view.setAlpha(1.0f);

    // Example: start 1.0, end 0.0, 250 ms with a 3000 ms delay keeps the splash fully opaque for 3
    // s and has it invisible at 3.25 s.
    ValueAnimator anim = ValueAnimator.ofFloat(start, end);
    anim.setInterpolator(new LinearInterpolator());
    // define the event listener for the value update events ...
    anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        float val = ((Float) (animation.getAnimatedValue())).floatValue();
        view.setAlpha(val);
      }
    });
    // listener for the finish event
    anim.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {}

      @Override
      public void onAnimationEnd(Animator animation) {
        // Every completed fade ends by removing the view and hiding the splash helper; a cancelled
        // animation leaves it visible.
        view.setVisibility(View.GONE);
        hideSplashHelper();
      }

      @Override
      public void onAnimationCancel(Animator animation) {}

      @Override
      public void onAnimationRepeat(Animator animation) {}
    });

    // Duration and start delay are both in milliseconds.
    anim.setDuration(time);
    anim.setStartDelay(delay);
    anim.start();
  }

  /**
   * Gui controller
   */
  private void updateMoveBack(boolean reset, boolean enabled) {
    // show or hide the moveback header bar
    RelativeLayout moveLayout =
          (RelativeLayout) findViewById(R.id.relLayout_moveback);
    // The back bar is only changed when all three of its views exist; the settings and logo part
    // below is checked on its own.
    ImageView moveIcon = (ImageView) findViewById(R.id.imageView_moveback_icon);
    TextView moveTitle = (TextView) findViewById(R.id.textView_moveback_title);
    if (moveLayout != null && moveIcon != null && moveTitle != null) {
      // reset puts the default activity name back into the title; only setupMainViews passes true.
      if (reset == true) {
        moveTitle.setText(getResources().getString(R.string.main_activity_name));
      }
      // The back button image goes through setIcon, so it is decoded once and then taken from the
      // cache.
      if (enabled == true) {
        // show the "move back" button
        setIcon(moveIcon, R.drawable.main_back);
        moveTitle.setVisibility(View.VISIBLE);
        moveIcon.setVisibility(View.VISIBLE);
        moveLayout.setVisibility(View.VISIBLE);
        // A fresh click listener is set each time the bar is shown; it sends the tracking values
        // stored by showMessage and then behaves like the back key.
        moveLayout.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            BaseActivity.trackEvent(trackingEnabled, trackCategory,
              trackAction, trackLabel);
            onBackPressed();
          }
        });
      } else {
        // hide the "move back" button.
        moveTitle.setVisibility(View.GONE);
        // Clearing the bitmap while hidden releases the view's hold on it; the cached copy stays
        // in bitmapCache.
        moveIcon.setImageBitmap(null);
        moveIcon.setVisibility(View.GONE);
        moveLayout.setVisibility(View.GONE);
      }
    }
    // This shows or hides the settings and company logo icon.
    ImageView setting = (ImageView) findViewById(R.id.imageView_settings_icon);
    ImageView company =
          (ImageView) findViewById(R.id.imageView_company_name);
    // With the back bar on, the settings icon is hidden and the logo is either hidden (settings
    // page open) or moved right; with it off, both are shown and the logo is centered.
    if (setting != null && company != null) {
      if (enabled == true) {
        setting.setImageBitmap(null);
        setting.setVisibility(View.GONE);
        // enabled is true only when called from onResumeHost after a non-null navigator check, so
        // navigator can be dereferenced here.
        BaseFragment retVal = navigator.findFragment(FragmentType.SETTINGS);
        if (retVal != null) {
          company.setImageBitmap(null);
          company.setVisibility(View.GONE);
        } else {
          setIcon(company, R.drawable.company_logo);
          company.setVisibility(View.VISIBLE);
          // move the company logo to the right side.
          RelativeLayout.LayoutParams params =
              (RelativeLayout.LayoutParams) company.getLayoutParams();
          // addRule with 0 as subject removes that rule, so the logo drops its centering before it
          // is aligned to the right.
          params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
          params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
          company.setLayoutParams(params);
        }
      } else {
        setIcon(setting, R.drawable.settings);
        setIcon(company, R.drawable.company_logo);
        setting.setVisibility(View.VISIBLE);
        company.setVisibility(View.VISIBLE);
        // center the company logo horizontally.
        RelativeLayout.LayoutParams params =
            (RelativeLayout.LayoutParams) company.getLayoutParams();
        // Reverses the change made above: the right alignment is removed and horizontal centering
        // is put back.
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        company.setLayoutParams(params);
      }
    }
  }

  /**
   * Router Section
   */
  private void showNewsFeedOrWhatsNew() {
    // show the popup view
    if (newsFeedLoaded == true) {return;}
    // The flag is set before any work, so this popup logic runs at most once per activity
    // instance, even if it fails part way.
    newsFeedLoaded = true;
    // The news-feed table is prepared once; the same helper is reused for the query and for the
    // update further down.
    if (newsFeedStore == null) {
      newsFeedStore = new DatabaseHelper(activity);
      newsFeedStore.initTable(DatabaseHelper.TableType.NEWSFEED, 5);
    }
    // Picks the first NOTIFIED item at once; otherwise the last DOWNLOADED item seen wins.
    // Example: [DOWNLOADED A, DOWNLOADED B, NOTIFIED C] gives C, and [DOWNLOADED A, other,
    // DOWNLOADED B] gives B.
    DownloadItem promo = null;
    ArrayList<Object> promoQueue =
      (ArrayList<Object>)newsFeedStore.queryAllObjects(DatabaseHelper.TableType.NEWSFEED, 5);
    if (promoQueue != null && !promoQueue.isEmpty()) {
      for (Object element : promoQueue) {
        if (element == null) {continue;}
        if (((DownloadItem)element).getState() ==
            DownloadItem.DownloadState.NOTIFIED) {
          // a notified item is taken at once
          promo = (DownloadItem)element;
          break;
        } else if (((DownloadItem)element).getState() ==
            DownloadItem.DownloadState.DOWNLOADED) {
          promo = (DownloadItem)element;
        }
      }
      // The query result is cleared once scanned; only the chosen item is still referenced.
      promoQueue.clear();
    }
    // if a promo is found, update its state and show it, otherwise
    // use the "What's New" splash screen.
    if (promo == null) {
      // With no promo, the sync service is bound instead; the null check and the once-only flag
      // above keep this to a single binding.
      if (mainService == null && !isFinishing()) {
        // Bound through the application context and released again in onDestroy. The alarm is
        // scheduled with a 5000 ms delay once the service connects.
        serviceConnection = new ServiceConnection() {
          @Override
          public void onServiceConnected(ComponentName className,
                                         IBinder service) {
              TelrodorService.LocalBinder binder =
                    (TelrodorService.LocalBinder) service;
              mainService = binder.getService();
              // scheduleSync is called with 5000, which is the delay noted in the comment above.
              mainService.scheduleSync(5000L);
          }

          @Override
          public void onServiceDisconnected(ComponentName arg0) {
          }
        };
        // Bound through the application context, so the binding is not tied to this activity's
        // context; onDestroy unbinds it through the same context.
        Intent intent = new Intent(TelrodorApp.getAppContext(),
            TelrodorService.class);
        TelrodorApp.getAppContext().bindService(intent, serviceConnection,
            Context.BIND_AUTO_CREATE);
      }
      // Reads the what's-new text; the branch below runs showWhatsNewIfChanged only if it has not
      // run yet and the text is not empty, and otherwise fades the splash after 3 s.
      String msg = getResources().getString(R.string.whats_new_msg);
      if (!whatsNewShown && !"partnerb".equals("partnera") &&
          !"partnerb".equals("partnerb") &&
          msg != null && !msg.isEmpty()) {
        whatsNewShown = true;
        if (!showWhatsNewIfChanged(msg)) {
          // hide the splash screen when no info box has been shown.
          fadeView(splashView, 1.0f, 0.0f, 250, 3000);
        }
      } else {
        fadeView(splashView, 1.0f, 0.0f, 250, 3000);
      }
    } else if (newsFeedStore != null) {
      // The promo fields are read before its state changes: the mime type field holds the content
      // text, the file name the button label, the description the link, and the retry fields two
      // style values.
      String link = promo.getMimeType();
      String button = promo.getFileName();
      String text = promo.getDescription();
      int buttonStyle = promo.getMaxRetries();
      int layoutStyle = promo.getRetryCount();
      byte[] layoutData = promo.getData();
      // Marked SHOWN and timestamped before it is stored, so it will not count as NOTIFIED or
      // DOWNLOADED on a later start.
      promo.setTimestamp(System.currentTimeMillis());
      promo.setState(DownloadItem.DownloadState.SHOWN);
      // The promo is displayed only if the database update changed at least one row; otherwise the
      // splash just fades after 3 s.
      if (newsFeedStore.updateObject(promo, DatabaseHelper.TableType.NEWSFEED, 5) > 0) {
        currentPromo = promo;
        BaseActivity.trackEvent(true, "Promotion",
          "Show_Campaign_" + currentPromo.getTitle(),
          "Newsfeed_" + currentPromo.getProgress());
        if (buttonStyle < 1) {
          whatsNewView.setPrimaryAlign(buttonStyle);
        }
        if (layoutStyle < 1) {
          whatsNewView.setSecondaryAlign(layoutStyle);
        }
        if (layoutData != null && layoutData.length > 0) {
          whatsNewView.setBackgroundData(layoutData);
        }
        if (link != null && !link.isEmpty()) {
          whatsNewView.setContentText(link);
        }
        // Link mode needs both a button label and a link: promoUrl is set and NEWSFEED mode is
        // used, otherwise plain WHATSNEW mode.
        if (button != null && text != null &&
            !button.isEmpty() && !text.isEmpty()) {
          // set custom url and button mode
          promoUrl = text;
          whatsNewView.setMoreButton(button);
          whatsNewView.setMode(SplashMode.NEWSFEED);
        } else {
          whatsNewView.setMode(SplashMode.WHATSNEW);
        }
        // Returns without fading, so the splash stays up until onSplashDismissed or
        // onSplashLinkClicked fades it.
        whatsNewView.show(this, splashView);
        return;
      }
      fadeView(splashView, 1.0f, 0.0f, 250, 3000);
    } else {
      fadeView(splashView, 1.0f, 0.0f, 250, 3000);
    }
  }

  /**
   * Shows the what's-new box only when the hash of msg differs from the stored label; returns
   * false when settings are missing or nothing changed, and then the caller fades the splash
   * itself.
   */
  private boolean showWhatsNewIfChanged(String msg) {
    CleanStats stats = AppSettings.getInstance().getSettings();
    if (stats == null) {return false;}
    String imageHash = stats.getLabel();
    // The message is stored as the decimal string of String.hashCode, and this token is saved on
    // every call, whether or not the box is shown.
    String mailHash = Integer.toString(msg.hashCode());
    AppSettings.getInstance().setToken(mailHash);
    if (mailHash.equals(imageHash)) {return false;}
    whatsNewView.setContentText(
          RatingUtils.resolveAppString(TelrodorApp.getAppContext(),
              R.string.whats_new_msg));
    whatsNewView.setSecondaryAlign(
          TelrodorApp.getAppContext().getResources().getColor(
              R.color.FONTBUTTON));
    whatsNewView.setOkButtonText(TelrodorApp.getAppContext().getResources().
          getString(R.string.button_next_text));
    whatsNewView.setMode(SplashMode.WHATSNEW);
    whatsNewView.show(this, splashView);
    return true;
  }

  /**
   * Draws the header background for a new status, sized to the header height; repeated calls with
   * the same status do nothing.
   */
  private void updateOverheadBackground(Status status) {
    int resource = -1;
    Bitmap image;
    if (overheadState == status) {return;}
    overheadState = status;
    // Before API 19 the status bar is not part of the layout (see onCreate), so it is left out.
    // Example: a 72 px status bar, 300 px element and 168 px action bar give 540 px, or 468 px
    // before API 19.
    if (overheadHeight == 0) {
      int actionHeight = TelrodorApp.getAppContext().getResources().
          getDimensionPixelSize(R.dimen.actionbar_height);
      int elementHeight = TelrodorApp.getAppContext().getResources().
          getDimensionPixelSize(R.dimen.overhead_height1);
      int statusHeight = DeviceUtils.getStatusBarHeight(TelrodorApp.getAppContext());
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
        overheadHeight = elementHeight + actionHeight;
      } else {
        overheadHeight = statusHeight + elementHeight + actionHeight;
      }
    }

    if ("partnerb".equals("partnera") ||
        "partnerb".equals("partnerb")) {
      resource = R.drawable.app_bg;
    } else {
      // In this branch each status has its own drawable: GOOD green, NORMAL yellow, BAD red; any
      // other status leaves resource at -1.
      if (overheadState == Status.GOOD) {
        resource = R.drawable.app_bg_green;
      } else if (overheadState == Status.NORMAL) {
        resource = R.drawable.app_bg_yellow;
      } else if (overheadState == Status.BAD) {
        resource = R.drawable.app_bg_red;
      }
    }
    // Looked up lazily and kept; onDestroy clears it so the bitmap is released.
    if (appBackground == null) {
      appBackground = (ImageView) findViewById(R.id.imageView_app_background);
    }
    if (appBackground == null) {
      return;
    }
    // The cache is checked first, so switching back to an earlier status reuses its decoded
    // bitmap.
    image = getBitmap(resource);
    if (image != null && !image.isRecycled()) {
      appBackground.setImageBitmap(image);
    } else {
      // decode bitmap with size of overhead
      image = ImageUtils.loadResourceScaled(R.drawable.app_bg,
          resource, overheadHeight);
      // If nothing could be decoded, a solid color stands in and nothing is cached, so the next
      // status change tries to decode again.
      if (image == null || image.isRecycled()) {
        // fall back to the plain background color
        int color = getResources().getColor(R.color.APPBACKGROUND);
        appBackground.setBackgroundColor(color);
      } else {
        // The new bitmap is cached before it is shown; the lookup above found nothing usable for
        // this key, so putBitmap stores it rather than recycling it.
        putBitmap(resource, image);
        appBackground.setImageBitmap(image);
      }
    }
  }

  /**
   * Creates the splash controller once and shows its background on the splash view; everything
   * that uses whatsNewView afterwards relies on this call having happened.
   */
  private void initSplashHelper() {
    if (whatsNewView == null) {
      whatsNewView = new SplashController(this);
    }
    whatsNewView.showBackground(splashView);
  }

  /**
   * Called when each fade ends; it does nothing before initSplashHelper has run.
   */
  private void hideSplashHelper() {
    if (whatsNewView != null) {
      whatsNewView.hide(this, splashView);
    }
  }

  /**
   * When getAutoClean is true, analytics and crash reporting are enabled and the system checks
   * run; otherwise only the analytics opt-out flag is set.
   */
  private void configureAnalytics() {
    // Trackers are only set up when enabled in the settings.
    CleanStats stats =
        AppSettings.getInstance().getSettings();
    // The settings can be missing; in that case the code falls through to the opt-out branches.
    if (stats != null && stats.getAutoClean()) {
      com.google.android.gms.analytics.GoogleAnalytics.getInstance(TelrodorApp.getAppContext()).setAppOptOut(false);
      Fabric.with(TelrodorApp.getAppContext(), new Crashlytics());
      // Start_App is sent once for each activity instance, though this method runs on every
      // resume.
      if (!startTracked) {
        startTracked = true;
        BaseActivity.trackEvent(true, "SystemTracking",
          "Start_App", "");
      }
      // The scheduler is null on the very first call, because initTrackers creates it only after
      // this method.
      if (scheduler != null) {
        // If neither answer has arrived, one combined system-data request is made; otherwise only
        // the missing check is asked for. Once both flags are set, nothing is requested.
        if (!isRooted && !isCleanMasterInstalled) {
          scheduler.requestSystemData(eventListener);
        } else {
          if (!isRooted) {
            scheduler.requestRootCheck(eventListener);
          }
          if (!isCleanMasterInstalled) {
            scheduler.requestCleanMasterCheck(eventListener);
          }
        }
      }
    } else if ("partnerb".equals("partnera")) {
      com.google.android.gms.analytics.GoogleAnalytics.getInstance(TelrodorApp.getAppContext()).setAppOptOut(true);
    } else {
      com.google.android.gms.analytics.GoogleAnalytics.getInstance(TelrodorApp.getAppContext()).setAppOptOut(false);
    }
  }

  /**
   * Trigger Section
   */
  private void openSettings() {
    // Opens the settings page: it blocks further settings taps, tracks the event, snapshots the
    // current screen, then has the navigator switch to SETTINGS.
    if (navigator != null && snapshotManager != null) {
      snapshotManager.setHighlighted(true);
      BaseActivity.trackEvent(true, "SystemTracking",
        "Open_SettingsFragment", "Button");
      // The snapshot is taken before the switch, so it shows the main screen rather than the
      // settings page.
      onFinishHost();
      // The null source type is cast to FragmentType so the call resolves to the FragmentType
      // overload of onTypeChanged.
      navigator.onTypeChanged((FragmentType) null, FragmentType.SETTINGS);
    }
  }
}
