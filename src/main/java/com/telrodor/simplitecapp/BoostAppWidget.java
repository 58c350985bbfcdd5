/*
 * Drives a home-screen widget for memory boosting. The provider starts UpdateService on every
 * update broadcast and again about every 15 seconds; the service renders the widget image and
 * refreshes it only while the screen is on and no boost is running. A tap sends
 * ACTION_EXECUTE_BOOST back to the service, which first binds CPUUsageService, then runs
 * CpuBoostTask on a worker thread while an overlay window plays a chain of animations over the
 * widget. The boosting and animating flags are shared by the task callback, the animation chain
 * and the redraw path, and the task's result message is toasted only once both have cleared.
 */
package com.telrodor.simplitecapp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;

import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.GUI.BaseActivity;
import com.telrodor.simplitecapp.GUI.BoostAppWidgetControl;
import com.telrodor.simplitecapp.GUI.KeyguardAwareLayout;
import com.telrodor.simplitecapp.GUI.TelrodorApp;
import com.telrodor.simplitecapp.util.AppSettings;
import com.telrodor.simplitecapp.util.CpuBoostTask;
import com.telrodor.simplitecapp.util.DatabaseHelper;
import com.telrodor.simplitecapp.util.OutlinedTextView;

import telrodor.com.app.DeviceUtils;
import telrodor.com.dispatch.EventDispatcher;
import telrodor.com.simplibooster.CPU.CPUUsageService;
import telrodor.com.simplibooster.CPU.MemoryUtil;

public class BoostAppWidget extends AppWidgetProvider {

    /**
     * Held per provider instance. onUpdate and onDisabled both build an equal PendingIntent (same
     * service, request code 0, no action) when it is null, so the alarm set in one broadcast can
     * be cancelled from another.
     */
    private PendingIntent updateIntent = null;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        // Collects every placed instance of this provider, not just the ids passed in; the service
        // redraws them all through one ComponentName anyway.
        int[] allWidgetIds = appWidgetManager
                .getAppWidgetIds(new ComponentName(context, BoostAppWidget.class));

        Intent intent = new Intent(context.getApplicationContext(), UpdateService.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);

        context.startService(intent);

        // The alarm intent carries no action, so each tick reaches handleAction as a plain refresh
        // and never as a boost.
        AlarmManager aManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent aIntent = new Intent(context, UpdateService.class);
        if (updateIntent == null)
            updateIntent = PendingIntent.getService(context, 0, aIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // First tick 15 s from now, then about every 15 s. ELAPSED_REALTIME does not wake a
        // sleeping device, and setInexactRepeating lets the system shift the times.
        aManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 15000, 15 * 1000, updateIntent);

    }


    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
        AlarmManager aManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A new provider instance handles each broadcast, so rebuild the matching alarm intent
        if (updateIntent == null)
            updateIntent = PendingIntent.getService(context, 0, new Intent(context, UpdateService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // onDisabled runs when the last widget is removed, so cancelling here stops the periodic
        // refresh.
        if (updateIntent != null) aManager.cancel(updateIntent);

    }

    /**
     * Unbound service that does the rendering and the boost. Its fields live across start
     * commands, so the flags and readings persist between alarm ticks and taps for as long as the
     * service instance stays alive.
     */
    public static class UpdateService extends Service {

        /**
         * True from a tap until CpuBoostTask reports back through callback; while set, further
         * taps and widget refreshes are skipped.
         */
        private boolean boosting = false;
        /**
         * True while the overlay animation runs; cleared by the last step of the chain, or at once
         * when the popup layout has no control.
         */
        private boolean animating = false;

        /**
         * Render size in pixels of the widget image; the control bitmap is twice this height and
         * only its lower 216×216 square is sent.
         */
        int widgetWidth = 216;
        int widgetHeight = 216;

        /**
         * Filled in onCreate from the 216 px size: iconSize = 216 × 0.85 = 183.6, ringInset =
         * 18.36, ringWidth = 128.52, labelSize = 45.9.
         */
        float iconSize = 0.0f;
        float ringInset = 0.0f;
        float ringWidth = 0.0f;
        float labelSize = 0.0f;

        private RemoteViews remoteViews = null;
        private CPUUsageService cpuService = null;
        private ServiceConnection connection = null;
        private PowerManager powerManager = null;
        private boolean screenOn = true;
        /**
         * Set while bindService is pending so repeated start commands do not bind twice; a command
         * arriving in that window is not handled at all.
         */
        private boolean connecting = false;
        /**
         * usedPercent is the raw reading from updateUsedPercent; targetPercent is that value after
         * scaleByBattery and is what both the widget and the popup display.
         */
        private int usedPercent = 2;
        private int targetPercent = 2;

        /**
         * Result text from the boost task, held until the animation has ended; an empty string
         * means nothing is waiting to be shown.
         */
        private String pendingMessage = "";

        private DatabaseHelper stats = null;

        @Override
        public void onCreate() {
            powerManager = (PowerManager) getSystemService(POWER_SERVICE);

            iconSize = Math.min(widgetHeight, widgetWidth) * 0.85f;
            ringInset = iconSize * 0.1f;
            ringWidth = iconSize * 0.7f;
            labelSize = iconSize * 0.25f;
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public void onDestroy() {
            // The binding was made on the application context, so it is undone there;
            // unbindService throws IllegalArgumentException when the connection is no longer
            // registered, and that is ignored.
            if (connection != null) {
                try {
                    TelrodorApp.getAppContext().unbindService(connection);
                } catch (IllegalArgumentException e) {
                }
                connection = null;
                cpuService = null;
                connecting = false;
            }
            super.onDestroy();
        }

        BoostTaskCallback callback = new BoostTaskCallback();

        /**
         * Receives the boost task's completion. It always clears boosting; a non-null tag is kept
         * as the message, and runPendingTask shows it at once only if the animation has already
         * finished, otherwise the last animation step shows it.
         */
        public class BoostTaskCallback extends EventDispatcher {
            @Override
            public void onMessage(String msg, Object tag) {
                boosting = false;
                if (tag != null) {
                    pendingMessage = (String) tag;
                    runPendingTask();
                }
            }
        }

        @Override
        public int onStartCommand(final Intent intent, int flags, int startId) {
            // Three cases: neither bound nor binding starts the bind and handles this intent once
            // connected; already bound handles it now; binding in progress drops it.
            if (cpuService == null && !connecting) {
                connecting = true;
                connection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName className, IBinder service) {
                        CPUUsageService.LocalBinder binder = (CPUUsageService.LocalBinder) service;
                        cpuService = binder.getService();
                        if (cpuService != null) {
                            // Runs once per new binding, before the first intent is handled.
                            cpuService.logEvent(TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_unit1), TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_unit2), TelrodorApp.getAppContext().getResources().getString(R.string.android_cleaner_unit3));
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                cpuService.startMonitoring();
                        }
                        connecting = false;

                        // The intent captured from the starting command is handled only now, so a
                        // tap that caused the bind still runs its boost.
                        handleAction(intent); // Service is loaded
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName arg0) {

                    }
                };

                Intent intentCPU = new Intent(TelrodorApp.getAppContext(), CPUUsageService.class);
                boolean status = TelrodorApp.getAppContext().bindService(intentCPU, connection, Context.BIND_AUTO_CREATE);
                // A refused bind clears connecting so the next start command can try again; this
                // intent is not handled.
                if (!status) {
                    connecting = false;
                }
            } else if (cpuService != null) {
                handleAction(intent); // Service was up already
            }

            return START_NOT_STICKY;
        }

        /**
         * Draws the control and the caption into two bitmaps and puts both into a new RemoteViews.
         * The returned object is a local one that shadows the field; updateWidget stores it. The
         * percentage is only re-read when idle, so a control built during a boost or animation
         * gets no percentage set.
         */
        public RemoteViews createRemoteViews(Context context) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_boost);

            BoostAppWidgetControl control = new BoostAppWidgetControl(context);
            control.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            OutlinedTextView textForDrawing = new OutlinedTextView(context);
            // The caption area is 216 wide by 43 high (216 × 0.2 = 43.2, truncated). The view is
            // sized by hand because it is never attached to a window, and its drawing cache is
            // what gets copied below.
            textForDrawing.layout(0, 0, widgetWidth, (int) (widgetWidth * 0.2));
            textForDrawing.setTextAreaSize(widgetWidth, (int) (widgetWidth * 0.2));
            textForDrawing.setMinWidth(widgetWidth);
            textForDrawing.setAutoSizeEnabled(false);
            textForDrawing.setTextSize(100);
            textForDrawing.setShadowLayer(5, 1, 1, Color.BLACK);
            textForDrawing.setTextColor(Color.WHITE);
            textForDrawing.setSingleLine();
            textForDrawing.setDrawingCacheEnabled(true);

            String text = this.getResources().getString(R.string.boost_app_widget_text);
            textForDrawing.setText(text);

            Rect textBounds = new Rect();
            // Measures the caption at text size 100 so it can be offset horizontally.
            textForDrawing.getPaint().getTextBounds(textForDrawing.getText().toString(), 0, textForDrawing.getText().length(), textBounds);
            int w = textBounds.width();
            int h = textBounds.height();

            // Example: a caption 100 px wide gives edgeDistance (216 − 100) / 2 = 58, and the
            // cache is drawn at x = 29, half of that.
            int edgeDistance = (int) ((widgetWidth - w) / 2.0);

            // Twice the widget height; the control draws onto the full 216×432 canvas and the crop
            // below keeps rows 216 to 431.
            Bitmap bmpControl = Bitmap.createBitmap(widgetWidth, widgetHeight * 2, Bitmap.Config.ARGB_8888);
            Canvas gCanvasControl = new Canvas(bmpControl);

            Bitmap bmpText = Bitmap.createBitmap(widgetWidth, (int) (widgetWidth * 0.2), Bitmap.Config.ARGB_8888);
            Canvas gCanvasText = new Canvas(bmpText);

            if (!boosting && !animating) {
                // Passes the current time as the start of the wait, so on releases before Android
                // N this may block up to 60 s waiting for the CPU service.
                updateUsedPercent(System.currentTimeMillis());
                control.setAnimateDramaPercentage(targetPercent);
            }

            if (!bmpControl.isRecycled())
                control.draw(gCanvasControl);
            if (!bmpText.isRecycled()) {
                gCanvasText.drawBitmap(textForDrawing.getDrawingCache(), (int) (edgeDistance / 2.0), 0, null);
            }

            // createBitmap(src, 0, 216, 216, 216) copies only the lower square of the control
            // bitmap.
            remoteViews.setImageViewBitmap(R.id.imageViewControl, Bitmap.createBitmap(bmpControl, 0, widgetWidth, widgetWidth, widgetWidth));
            remoteViews.setImageViewBitmap(R.id.imageViewText, bmpText);

            return remoteViews;
        }

        /**
         * Rebuilds the image, reattaches the tap intent because a new RemoteViews has no click
         * handler, and pushes the result to every widget of this provider.
         */
        public void updateWidget() {
            remoteViews = createRemoteViews(getApplicationContext());
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplicationContext());
            ComponentName widgetComponent = new ComponentName(getApplicationContext(), BoostAppWidget.class);

            Intent clickIntent = new Intent(getApplicationContext(), UpdateService.class);
            clickIntent.setAction("ACTION_EXECUTE_BOOST");

            // Request code 0 with a fixed action, so each redraw updates the same PendingIntent
            // rather than creating another.
            PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.imageViewControl, pendingIntent);

            widgetManager.updateAppWidget(widgetComponent, remoteViews);
        }

        private void handleAction(Intent intent) {
            // Screen state is read first: with the screen off, neither a boost nor a refresh
            // happens.
            String action = intent.getAction();
            if (powerManager != null) {
                // isScreenOn is used below API 20; isInteractive takes its place from then on.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH)
                    screenOn = powerManager.isScreenOn();
                else
                    screenOn = powerManager.isInteractive();
            }

            // A tap starts a boost only with the screen on and none running; a tap during a boost
            // falls through, and since boosting is still set, nothing is redrawn either.
            if (screenOn && action != null && action.equals("ACTION_EXECUTE_BOOST") && !boosting) {

                boosting = true;
                animating = true;

                // Widgets can't show popups from background in Android M without overlay permission
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && !Settings.canDrawOverlays(TelrodorApp.getAppContext())) {
                    // On Android 6 and later without the overlay permission, the overlay settings
                    // page for this package is opened; the boost still proceeds, and adding the
                    // overlay below may throw, which is caught.
                    Intent in = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + TelrodorApp.getAppContext().getPackageName()));
                    in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    TelrodorApp.getAppContext().startActivity(in);
                }

                BaseActivity.trackEvent(false, "SystemBooster", "Clean_BoostWidget", "Widget");
                AppSettings.getInstance().clearAll();

                // On-screen rectangle of the tapped widget, used to place the popup control over
                // it.
                Rect bounds = intent.getSourceBounds();

                final KeyguardAwareLayout keyguardLayout = new KeyguardAwareLayout(this);
                // Overlay window type is TYPE_APPLICATION_OVERLAY from Android O and TYPE_PHONE
                // before; the translucent format lets only the control show.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
                params.gravity = Gravity.CENTER;

                final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.widget_boost_popup, null);

                // The task and popup both start only when the CPU service is bound.
                if (cpuService != null) {
                    CpuBoostTask boostTask = new CpuBoostTask(getApplicationContext(), cpuService, callback);
                    // The task runs on its own thread and reports back through callback.
                    new Thread(boostTask).start();

                    final BoostAppWidgetControl control = (BoostAppWidgetControl) view.findViewById(R.id.boostappwidget_booster);
                    if (control != null) {
                        int h = bounds.height();
                        int w = bounds.width();
                        int statusBarHeight = DeviceUtils.getStatusBarHeight(this);
                        Point screenDimensions = DeviceUtils.getScreenSize(this);

                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) control.getLayoutParams();

                        if (layoutParams != null) {
                            // Margins lay the control over the widget; the top margin subtracts
                            // the smaller of width and height plus the status bar. Example: bounds
                            // (100,500)-(316,716) with a 72 px status bar gives top 500 − 216 − 72
                            // = 212, right screen width − 316, bottom screen height − 716.
                            if (h >= w) {
                                layoutParams.setMargins(bounds.left, bounds.top - w - statusBarHeight, screenDimensions.x - bounds.right, screenDimensions.y - bounds.bottom);
                            } else {
                                layoutParams.setMargins(bounds.left, bounds.top - h - statusBarHeight, screenDimensions.x - bounds.right, screenDimensions.y - bounds.bottom);
                            }
                            control.setSize(w, h);
                            control.requestLayout();
                        }

                        // Each step starts from the previous one's onEnd: raise 0→100, fill
                        // progress 0→100 while the percentage counts down to 0, fade the hook
                        // 100→0, then lower 100→0.
                        control.animateToastElevation(0, 100, new BoostAppWidgetControl.AnimatorCallback() {
                            @Override
                            public void onStart() {
                                control.setShowDisplayHook(false);
                                control.setShowDisplayPercentage(false);
                            }

                            @Override
                            public void onEnd() {
                                control.setShowDisplayPercentage(true);
                                control.setShowDisplayHook(false);
                                control.animateProgress(0, 100, new BoostAppWidgetControl.AnimatorCallback() {
                                    @Override
                                    public void onStart() {
                                        control.animateDramaPercentage(targetPercent, 0, new BoostAppWidgetControl.AnimatorCallback() {
                                            @Override
                                            public void onStart() {

                                            }

                                            @Override
                                            public void onEnd() {

                                            }
                                        });
                                    }

                                    @Override
                                    public void onEnd() {
                                        control.animateHookAlpha(100, 0, new BoostAppWidgetControl.AnimatorCallback() {
                                            @Override
                                            public void onStart() {
                                                control.setShowDisplayPercentage(false);
                                                control.setShowDisplayHook(true);
                                            }

                                            @Override
                                            public void onEnd() {
                                                control.animateToastElevation(100, 0, new BoostAppWidgetControl.AnimatorCallback() {
                                                    @Override
                                                    public void onStart() {
                                                        // Both readings are zeroed and the widget redrawn
                                                        // while the popup sinks; with animating still set,
                                                        // createRemoteViews takes no new reading.
                                                        usedPercent = targetPercent = 0;
                                                        updateWidget();
                                                    }

                                                    @Override
                                                    public void onEnd() {
                                                        // Clearing animating before runPendingTask lets a
                                                        // message that arrived during the animation be shown
                                                        // now.
                                                        animating = false;
                                                        runPendingTask();
                                                        try {
                                                            windowManager.removeViewImmediate(keyguardLayout);
                                                        } catch (Exception e) {

                                                        }
                                                    }
                                                });
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    } else {
                        // No control in the popup layout means no animation, so only the task's
                        // callback is left to clear boosting.
                        animating = false;
                    }

                    // The popup stays up until the last animation step removes it or Back is
                    // pressed; focusable in touch mode so the key listener receives Back.
                    keyguardLayout.addView(view);
                    keyguardLayout.setFocusableInTouchMode(true);
                    keyguardLayout.setOnKeyListener(new View.OnKeyListener() {
                        @Override
                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                            boolean isKeyCodeHandled;

                            switch (keyCode) {
                                // Back removes the overlay; an exception from a view already
                                // removed is ignored.
                                case KeyEvent.KEYCODE_BACK:
                                    try {
                                        windowManager.removeViewImmediate(keyguardLayout);
                                    } catch (Exception e) {

                                    }
                                    isKeyCodeHandled = true;
                                    break;
                                default:
                                    isKeyCodeHandled = false;
                                    break;
                            }
                            return isKeyCodeHandled;
                        }
                    });

                    try {
                        // An exception here is swallowed; the boost task has already started
                        // regardless.
                        windowManager.addView(keyguardLayout, params);
                    } catch (Exception e) {
                    }
                }
            }

            // Alarm ticks and other non-boost intents end here; the redraw is skipped while a
            // boost or its animation is in progress.
            if (screenOn && !boosting && !animating) {
                updateWidget();
            }

        }

        /**
         * The argument marks the start of the wait. Before Android N it polls until
         * getProcessCount is not negative or 60 s have passed, then takes getCoreCount as the
         * percentage; from N on it uses memory figures.
         */
        private void updateUsedPercent(long timeout) {
            if (cpuService != null) {
                long currentTime = System.currentTimeMillis();

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    while (cpuService.getProcessCount() < 0 && currentTime - timeout < 60 * 1000) {
                        DeviceUtils.waitWithTimeout(250, 125);
                        currentTime = System.currentTimeMillis();
                    }

                    usedPercent = cpuService.getCoreCount();
                } else {
                    // Example: totalRAM 4000 and available 1000 give startRAM 3000; getTotalMemory
                    // 500 is smaller, so 2500 remains; 2500 × 100 / 4000 = 62.5 rounds to 63.
                    long targetFreeRam = cpuService.getTotalMemory();
                    long totalRAM = MemoryUtil.getTotalMemory(TelrodorApp.getAppContext());
                    long startRAM = (totalRAM - MemoryUtil.getAvailableMemory(TelrodorApp.getAppContext()));
                    // Subtracted only when smaller, so startRAM stays positive here.
                    if (startRAM > targetFreeRam)
                        startRAM -= targetFreeRam;

                    usedPercent = Math.round((startRAM * 100.0f) / totalRAM);
                }

                // Skipped entirely when cpuService is null, leaving the previous values.
                targetPercent = cpuService.scaleByBattery(usedPercent);
            }
        }

        /**
         * Shows the pending message once, only when neither task nor animation is running, then
         * empties it so the other caller does not show it again.
         */
        private void runPendingTask() {
            if (!boosting && !animating && (pendingMessage != null && !pendingMessage.isEmpty())) {
                new ToastTask(getApplicationContext()).execute(pendingMessage);
                pendingMessage = "";
            }
        }
    }
}
