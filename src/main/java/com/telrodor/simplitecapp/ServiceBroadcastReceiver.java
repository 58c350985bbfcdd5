/*
 * Reacts to package-removal broadcasts by measuring what the removed app left behind and offering
 * to delete it; for any other broadcast it starts MainActivity shortly after a recorded crash. On
 * a fully removed package, onReceive schedules a CleanTask in SEARCH mode on one background
 * thread. The task reads the package name, asks LeftOverCleaner for the leftover size and posts
 * ShowPopUp. PopupEventListener turns that into a system overlay or, without overlay permission,
 * into a launch of the app with the size stored in preferences. The clean button switches the same
 * CleanTask to CLEAN and reschedules it, and its CleanSuccess or CleanFailed message maps to a
 * toast in the listener. The fields context, intent, packageName and freedSize carry state between
 * these steps, so readPackageName must run before loadFreedSize.
 */
package com.telrodor.simplitecapp;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.GUI.BaseActivity;
import com.telrodor.simplitecapp.GUI.ButtonClickListener;
import com.telrodor.simplitecapp.GUI.ButtonView;
import com.telrodor.simplitecapp.GUI.KeyguardAwareLayout;
import com.telrodor.simplitecapp.GUI.PopupManager;
import com.telrodor.simplitecapp.GUI.TelrodorApp;
import com.telrodor.simplitecapp.util.AppSettings;
import com.telrodor.simplitecapp.util.CrashTimestampStore;
import com.telrodor.simplitecapp.util.DatabaseHelper;
import com.telrodor.simplitecapp.util.LeftOverCleaner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import telrodor.com.app.CleanStats;
import telrodor.com.app.SizeFormatter;
import telrodor.com.dispatch.EventDispatcher;

public class ServiceBroadcastReceiver extends BroadcastReceiver
{
    /**
     * Static, so every receiver instance shares one worker thread, and scheduled SEARCH and CLEAN
     * runs execute one at a time, never in parallel.
     */
    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * One Runnable reused for both phases. Its mode decides whether a run searches or cleans, and
     * it reads and writes this receiver's fields from the executor thread.
     */
    private CleanTask cleanTask = null;

    private PopupEventListener listener = null;
    private Context context = null;
    private Intent intent = null;
    private DatabaseHelper settings = null;

    /**
     * Set by readPackageName from the broadcast or by showLeftOverPopup from preferences. An empty
     * value makes loadFreedSize do nothing and makes the CLEAN run report failure.
     */
    private String  packageName = "";
    /**
     * Leftover size from LeftOverCleaner, with 0 raised to 1024 by loadFreedSize; a negative value
     * stops showOverlayPopup.
     */
    private long freedSize = 0;
    /**
     * Only showLeftOverPopup sets this. updatePopup formats it into the in-app popup, while the
     * overlay formats freedSize itself.
     */
    private String sizeText = "";

    LeftOverCleaner leftOverCleaner = null;
    /**
     * Built on the first showTopLevelPopup call and reused, so later calls only refresh and show
     * it.
     */
    private PopupManager popup = null;

    /**
     * These labels are read from the application context in showOverlayPopup, not when the
     * receiver is constructed: a manifest receiver may be built before TelrodorApp holds its
     * context (Robolectric registers receivers before Application.onCreate).
     */
    private String sizeUnit1 = "";
    private String sizeUnit2 = "";
    private String sizeUnit3 = "";

    public ServiceBroadcastReceiver()
    {
    }

    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        // The null tests cover a missing action: a null or empty action, like any other action,
        // reaches the final else branch.
        if (action != null && !action.isEmpty() && action.equals(Intent.ACTION_PACKAGE_REMOVED))
        {
            // Nothing to do until the package is fully removed
        }
        else if (action != null && !action.isEmpty() && action.equals(Intent.ACTION_PACKAGE_FULLY_REMOVED))
        {
            // Screen locked: no leftovers popup in lockscreen mode
            KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            if (km.inKeyguardRestrictedInputMode())// if there is a lock screen set, its true, otherwise false.
            {
                return;
            }

            // Storage Cleaner enabled?
            CleanStats cleanStats = AppSettings.getInstance().getSettings();
            // A missing settings object counts as disabled.
            boolean enabled = cleanStats != null ? cleanStats.getEnabled() : false;
            if (!enabled)
            {
                return;
            }

            // Stored for the background run: readPackageName and showOverlayPopup read these
            // fields and return early while they are null.
            this.context = context;
            this.intent = intent;
            if (this.listener == null)
            {
                this.listener = new PopupEventListener();
            }
            if (this.cleanTask == null)
            {
                this.cleanTask = new CleanTask(this.listener, TaskMode.SEARCH);
            }
            // The 50 ms delay hands the work to the executor thread, so onReceive returns at once.
            // The task then runs readPackageName and loadFreedSize and posts ShowPopUp.
            executor.schedule(this.cleanTask, 50, TimeUnit.MILLISECONDS);
        }
        else
        {
            CrashTimestampStore crashTimestampStore = new CrashTimestampStore(context);
            if (null != crashTimestampStore)
            {
                long lastCrashTimestamp = crashTimestampStore.getLastCrashTimestamp();
                long current = System.currentTimeMillis();
                long diff = current - lastCrashTimestamp;

                // Example: a crash stored at 10000 ms and this broadcast at 13000 ms give a diff
                // of 3000, below 5000, so MainActivity starts. At 16000 ms the diff is 6000 and
                // nothing happens.
                if (diff < 5000) // less than 5 seconds ago?
                {
                    // Start the main activity
                    Intent av = new Intent(context, MainActivity.class);
                    // Starting an activity from a receiver's non-activity context requires a new
                    // task.
                    av.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(av);
                }
            }
        }
    }

    /**
     * Shows the in-app popup with an already formatted size text. The package name is the one
     * stored with it by showOverlayPopup; the size is not read again.
     */
    public void showLeftOverPopup(Context context, String value)
    {
        this.context = context;
        this.sizeText = value;
        // Reads the package saved under leftOverPackage in the SHOWPOPUP file. The default empty
        // string makes a later clean attempt report CleanFailed.
        this.packageName = context.getSharedPreferences("SHOWPOPUP", 0).getString("leftOverPackage", "");
        this.showTopLevelPopup();
    }

    /**
     * Turns a clean outcome into a short toast. It does nothing until a context has been stored,
     * or when result is null.
     */
    private void showCleanResult(CleanResult result)
    {
        if (this.context == null || result == null) return;

        String text = "";
        switch (result)
        {
            case SUCCESS:
                text = this.context.getResources().getString(R.string.toplevelpopup_cleansuccess);
                break;
            case FAILED:
                text = this.context.getResources().getString(R.string.toplevelpopup_cleanfailed);
                break;
        }
        if (!text.isEmpty())
        {
            Toast.makeText(this.context, text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The LeftOverCleaner is created once and kept. The CLEAN run creates it here too when this
     * instance did no search (in-app popup). An empty package name leaves freedSize unchanged.
     */
    private void loadFreedSize()
    {
        if (!this.packageName.isEmpty())
        {
            if(leftOverCleaner == null)
            {
                this.leftOverCleaner = new LeftOverCleaner();
                // init is called once, right after construction and before the first
                // getLeftOverSize.
                this.leftOverCleaner.init();
            }
            this.freedSize = this.leftOverCleaner.getLeftOverSize(this.packageName);
            // A measured size of 0 is replaced by 1024, so a zero result is shown as 1024 rather
            // than 0.
            if(this.freedSize == 0) this.freedSize = 1024;
        }
    }

    /**
     * Extracts the removed package from the broadcast's data URI: for package:com.example.app the
     * scheme-specific part is com.example.app. onReceive must have stored context and intent
     * first.
     */
    private void readPackageName()
    {
        if(this.context == null || this.intent == null || this.context.getPackageManager() == null) return;

        try
        {
            this.packageName = this.intent.getData().getSchemeSpecificPart();
        }
        catch(java.lang.Exception ex)
        {
            // A missing data URI throws here and leaves packageName as it was.
            ex.printStackTrace();
        }
    }

    /**
     * Builds the in-app popup on the first call, with six parts, and wires its clean and disable
     * buttons; only later calls go through updatePopup(true) here. The manager gets its own
     * PopupEventListener, whose InitPopUp message shows the popup and whose ClickPopUpItem message
     * hides it.
     */
    private void showTopLevelPopup()
    {
        View view = null;

        if(this.popup == null)
        {
            this.popup = new PopupManager(	this.context,
                    R.id.relLayout_popup_container,
                    R.layout.popup_toplevel_intern,
                    new PopupEventListener(),
                    new ArrayList<PopupManager.PopupPart>(Arrays.asList(PopupManager.PopupPart.POPUP_HEADERLEFT,
                            PopupManager.PopupPart.POPUP_HEADERMIDDLE,
                            PopupManager.PopupPart.POPUP_HEADERRIGHT,
                            PopupManager.PopupPart.POPUP_CONTENTTOP,
                            PopupManager.PopupPart.POPUP_CONTENTTOPMIDDLE,
                            PopupManager.PopupPart.POPUP_CONTENTBOTTOM1)) );
            view = this.popup.getView();
            if( view != null)
            {
                // Clean button
                ButtonView btn = (ButtonView) view.findViewById(R.id.buttonview_popup_deltoplevelbutton);
                if(btn != null)
                {
                    btn.setText(this.context.getResources().getString(R.string.allow_text));
                    btn.setClickListener(new ButtonClickListener() {
                        @Override
                        public void onClick()
                        {
                            // Hide the popup first, then queue the CLEAN run for the stored
                            // package.
                            updatePopup(false);
                            startCleanTask();
                        }
                    });
                }
                // Disable button
                btn = (ButtonView) view.findViewById(R.id.buttonview_disabletoplevel_btn);
                if(btn != null)
                {
                    btn.setClickListener(new ButtonClickListener() {
                        @Override
                        public void onClick()
                        {
                            // Hides the popup, then turns the cleaner off in AppSettings.
                            updatePopup(false);
                            disableCleanerNotifications();
                        }
                    });
                }
            }
        }
        else
        {
            updatePopup(true);
        }
    }

    /**
     * Shows the leftover offer outside the app after a SEARCH run. The unit labels are read first
     * because both branches format freedSize with them.
     */
    private void showOverlayPopup()
    {
        if(this.context == null || this.intent == null || this.freedSize < 0) return;

        sizeUnit1 = TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_unit1);
        sizeUnit2 = TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_unit2);
        sizeUnit3 = TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_unit3);

        // Without overlay permission: store the size and launch the app instead
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && !Settings.canDrawOverlays(TelrodorApp.getAppContext()))
        {
            // Above SDK 22 an overlay needs the draw-over-other-apps permission. Without it, the
            // formatted size and the package are saved for showLeftOverPopup and the app is
            // launched instead.
            String sizeText = new SizeFormatter(sizeUnit1,sizeUnit2,sizeUnit3).formatWithBase(this.freedSize, 1, 1024);

            SharedPreferences pref = TelrodorApp.getAppContext().getSharedPreferences("SHOWPOPUP", 0); // 0 = private
            SharedPreferences.Editor edit = pref.edit();
            edit.putString("leftOverSize", sizeText);
            edit.putString("leftOverPackage", this.packageName);
            // commit writes synchronously, so the values are stored before the launched app can
            // read them.
            edit.commit();

            PackageManager pm = TelrodorApp.getAppContext().getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(TelrodorApp.getAppContext().getPackageName());
            TelrodorApp.getAppContext().startActivity(intent);
        }
        else
        {
            // The overlay root; every close path below removes this layout, not the inflated view,
            // from the window manager.
            final KeyguardAwareLayout layout = new KeyguardAwareLayout(this.context);

            // TYPE_APPLICATION_OVERLAY is required from Android 8.0, and older versions use
            // TYPE_PHONE. Without FLAG_NOT_FOCUSABLE the window can take focus, which the Back-key
            // listener below needs.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);

            params.gravity = Gravity.CENTER;

            final WindowManager windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent; it is added to layout just before the window is shown.
            View view = inflater.inflate(R.layout.popup_toplevel, null);

            // Clean button
            ButtonView btn = (ButtonView) view.findViewById(R.id.buttonview_popup_deltoplevelbutton);
            if (btn != null)
            {
                btn.setClickListener(new ButtonClickListener()
                {
                    @Override
                    public void onClick()
                    {
                        // removeViewImmediate takes the overlay down synchronously before the
                        // clean run is queued.
                        windowManager.removeViewImmediate(layout);
                        startCleanTask();
                    }
                });
            }

            // Disable button
            btn = (ButtonView) view.findViewById(R.id.buttonview_disabletoplevel_btn);
            if (btn != null)
            {
                btn.setClickListener(new ButtonClickListener()
                {
                    @Override
                    public void onClick()
                    {
                        windowManager.removeViewImmediate(layout);

                        disableCleanerNotifications();

                    }
                });
            }

            RelativeLayout btnCloseView = (RelativeLayout) view.findViewById(R.id.relLayout_closebtn);
            if (btnCloseView != null) {
                btnCloseView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        windowManager.removeViewImmediate(layout);
                        BaseActivity.trackEvent(true, "StorageCleaner", "Close_LeftOver_TopLevelPopUp", "XPopUpButton");
                    }
                });
            }

            TextView tv = (TextView) view.findViewById(R.id.textView_popup_headertext2);
            if (tv != null)
            {
                tv.setText(this.context.getResources().getString(R.string.toplevelpopup_header));
            }

            tv = (TextView) view.findViewById(R.id.POPUP_CONTENTTOPMIDDLE);
            if (tv != null)
            {
                SizeFormatter sizeformatter = new SizeFormatter(sizeUnit1,sizeUnit2,sizeUnit3);
                // The content resource is a format pattern that receives the formatted freedSize
                // as its argument.
                tv.setText(String.format(this.context.getResources().getString(R.string.toplevelpopup_content), sizeformatter.formatWithBase(this.freedSize,  1, 1024)));
            }

            if (!"nero".equals("nero")) {
                RelativeLayout view2 = (RelativeLayout) view.findViewById(R.id.relLayout_transparent);
                if(view2 != null)
                {
                    view2.setOnTouchListener(new View.OnTouchListener()
                    {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent)
                        {
                            windowManager.removeViewImmediate(layout);
                            BaseActivity.trackEvent(true, "StorageCleaner", "Close_LeftOver_TopLevelPopUp", "OutSideTouch");
                            return false;
                        }
                    });
                }
            }

            layout.addView(view);
            // Focusable in touch mode so the layout can receive key events, which the listener
            // needs for the Back key.
            layout.setFocusableInTouchMode(true);
            layout.setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    // Only Back is consumed; every other key returns false and passes on.
                    boolean consumed = false;
                    switch(keyCode)
                    {
                        case KeyEvent.KEYCODE_BACK:
                            windowManager.removeViewImmediate(layout);
                            BaseActivity.trackEvent(true, "StorageCleaner", "Close_LeftOver_TopLevelPopUp", "BackButton");
                            consumed = true;
                            break;
                    }
                    return consumed;
                }
            });

            // The window is added last, so all listeners and texts are in place before it appears.
            windowManager.addView(layout, params);

        }
    }

    /**
     * Refreshes the in-app popup's header and content from the resources and sizeText, then sets
     * its visibility to bShow. It is hidden first if currently shown, so updatePopup(false) leaves
     * it hidden with fresh text. It does nothing before showTopLevelPopup has built the popup.
     */
    private void updatePopup(boolean bShow)
    {
        if(this.popup != null)
        {
            if(this.popup.isShown())
            {
                this.popup.setShown(false);
            }
            String headerText = TelrodorApp.getAppContext().getResources().getString(R.string.toplevelpopup_header);
            this.popup.setPartText(PopupManager.PopupPart.POPUP_HEADERMIDDLE, headerText);

            String contentText = String.format(TelrodorApp.getAppContext().getResources().getString(R.string.toplevelpopup_content), this.sizeText);
            this.popup.setPartText(PopupManager.PopupPart.POPUP_CONTENTTOPMIDDLE, contentText);
            this.popup.setShown(bShow);
        }
    }

    /**
     * Switches the shared task to CLEAN and schedules it. Without a package name, the run reports
     * "CleanFailed".
     */
    private void startCleanTask()
    {
        if (this.listener == null)
        {
            this.listener = new PopupEventListener();
        }
        if (this.cleanTask == null)
        {
            // Reached from the in-app popup, where no SEARCH ran in this instance; the mode is
            // overwritten to CLEAN just below.
            this.cleanTask = new CleanTask(this.listener, ServiceBroadcastReceiver.TaskMode.SEARCH);
        }

        if(this.cleanTask != null && this.executor != null)
        {
            // setMode changes the shared task, so any later run of this same object also cleans
            // until the mode is set again.
            this.cleanTask.setMode(ServiceBroadcastReceiver.TaskMode.CLEAN);
            this.executor.schedule(this.cleanTask, 50, TimeUnit.MILLISECONDS);
        }

        if (this.context != null)
            BaseActivity.trackEvent(true, "StorageCleaner", "Clean_LeftOver_Data", "PopUpButton");
    }

    /**
     * Turns the storage cleaner off in the shared AppSettings singleton.
     */
    private void disableCleanerNotifications()
    {
        AppSettings.getInstance().setEnabled(false);
    }

    /**
     * Selects what a CleanTask run does: SEARCH measures leftovers and asks for a popup, and CLEAN
     * deletes them.
     */
    public enum TaskMode { SEARCH, CLEAN};

    public enum CleanResult { SUCCESS, FAILED };

    /**
     * Maps message strings to popup actions on the enclosing receiver. Unknown messages are
     * ignored, and a null message throws NullPointerException at the first equals.
     */
    public class PopupEventListener extends EventDispatcher
    {
        @Override
        public void onMessage(String message, Object data)
        {
            if(message.equals("ShowPopUp"))
            {
                showOverlayPopup();
            }
            else if(message.equals("CleanSuccess"))
            {
                showCleanResult(ServiceBroadcastReceiver.CleanResult.SUCCESS);
            }
            else if(message.equals("CleanFailed"))
            {
                showCleanResult(ServiceBroadcastReceiver.CleanResult.FAILED);
            }
            else if(message.equals("InitPopUp"))
            {
                updatePopup(true);
            }
            else if(message.equals("ClickPopUpItem"))
            {
                updatePopup(false);
                BaseActivity.trackEvent(true, "StorageCleaner", "Close_LeftOver_TopLevelPopUp", "XPopUpButton");
            }
        }
    }

    /**
     * Background job run on the shared executor. It works on the enclosing receiver's fields and
     * reports its result by posting one message string to the listener.
     */
    public class CleanTask implements Runnable
    {
        PopupEventListener listener = null;
        ServiceBroadcastReceiver.TaskMode mode = null;

        public CleanTask(PopupEventListener listener, ServiceBroadcastReceiver.TaskMode mode)
        {
            this.listener = listener;
            this.mode = mode;
        }

        public void run()
        {
            String msg = "";
            // mode must be set, because switching on a null enum throws NullPointerException.
            switch (this.mode)
            {
                case SEARCH:
                    msg = "ShowPopUp";

                    // Paketname auslesen
                    readPackageName();

                    // Speicherplatz ermitteln
                    loadFreedSize();
                    break;

                case CLEAN:
                    // Failure is the default; only a true result from deleteLeftOvers turns it
                    // into CleanSuccess.
                    msg = "CleanFailed";
                    // If no search ran in this instance, loadFreedSize creates the cleaner, but
                    // only when a package name is known. Otherwise leftOverCleaner stays null and
                    // the run fails.
                    if(leftOverCleaner == null) loadFreedSize();
                    if(leftOverCleaner != null && !packageName.isEmpty())
                    {
                        try
                        {
                            if(leftOverCleaner.deleteLeftOvers(packageName))
                            {
                                msg = "CleanSuccess";
                            }
                        }
                        catch(IOException ex)
                        {
                            // An IOException keeps the CleanFailed message.
                            ex.printStackTrace();
                        }
                    }
                    break;
            }

            // Both modes set a non-empty message, so this check only matters when no listener was
            // given.
            if (this.listener != null && !msg.isEmpty())
            {
                this.listener.post(msg);
            }
        }

        public void setMode(ServiceBroadcastReceiver.TaskMode mode)
        {
            this.mode = mode;
        }
    }
}
