/*
 * Drives a home-screen widget showing storage use. The provider starts UpdateService on each
 * update broadcast and about every 240 seconds, and the service redraws the widget with the
 * used-storage percentage whenever the screen is on and no clean is running. A tap sends
 * ACTION_EXECUTE_CLEAN, which starts BoostTask on a worker thread and plays a popup animation in
 * an overlay window placed over the widget. The cleaning and animating flags are shared by the
 * task callback, the animation chain and the redraw path, and the task's result message is toasted
 * only after both have cleared.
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
import com.telrodor.simplitecapp.GUI.CleanAppWidgetControl;
import com.telrodor.simplitecapp.GUI.KeyguardAwareLayout;
import com.telrodor.simplitecapp.GUI.TelrodorApp;
import com.telrodor.simplitecapp.util.AppSettings;
import com.telrodor.simplitecapp.util.BoostTask;
import com.telrodor.simplitecapp.util.DatabaseHelper;
import com.telrodor.simplitecapp.util.OutlinedTextView;

import telrodor.com.app.DeviceUtils;
import telrodor.com.app.StoragePaths;
import telrodor.com.dispatch.EventDispatcher;
import telrodor.com.storage.StorageUtils;

public class CleanAppWidget extends AppWidgetProvider {

    /**
     * Built with request code 0 and no action, and rebuilt when null, so onDisabled cancels the
     * same alarm that onUpdate set.
     */
    private PendingIntent updateIntent = null;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        // Takes every placed instance of this provider, since the service redraws them all through
        // one ComponentName.
        int[] allWidgetIds = appWidgetManager
                .getAppWidgetIds(new ComponentName(context, CleanAppWidget.class));

        Intent intent = new Intent(context.getApplicationContext(), UpdateService.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);

        context.startService(intent);

        AlarmManager aManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent aIntent = new Intent(context, UpdateService.class);
        if (updateIntent == null)
            updateIntent = PendingIntent.getService(context, 0, aIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // First tick 240 s from now, then about every 240 s, without waking a sleeping device;
        // each tick has no action and only redraws.
        aManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 240000, 240 * 1000, updateIntent);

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
        // onDisabled runs when the last widget is removed, so this stops the periodic refresh.
        if (updateIntent != null) aManager.cancel(updateIntent);
    }

    /**
     * Handles every command directly in onStartCommand; the storage reading comes from
     * StorageUtils, so no helper service is bound.
     */
    public static class UpdateService extends Service {

        /**
         * Set by a tap and cleared only by the task's callback; while set, further taps and
         * redraws are skipped.
         */
        private boolean cleaning = false;
        private boolean animating = false;

        /**
         * Render size in pixels; the derived sizes come out as iconSize 183.6, ringInset 18.36,
         * ringWidth 128.52 and labelSize 45.9.
         */
        int widgetWidth = 216;
        int widgetHeight = 216;

        float iconSize = 0.0f;
        float ringInset = 0.0f;
        float ringWidth = 0.0f;
        float labelSize = 0.0f;

        private RemoteViews remoteViews = null;
        private PowerManager powerManager = null;
        private boolean screenOn = true;
        /**
         * Both are set to the rounded storage percentage on each idle redraw and zeroed near the
         * end of a clean.
         */
        private int usedPercent = 22;
        private int targetPercent = 2;

        /**
         * Result text waiting to be toasted; empty means nothing is pending.
         */
        private String pendingMessage = "";

        private DatabaseHelper stats = null;

        @Override
        public void onCreate() {
            powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // The storage paths are otherwise set up only by MainActivity; a widget may run in a
            // process the app has not opened, where nothing would be measured or cleaned.
            StoragePaths.getInstance().init(getApplicationContext());

            // Must follow the storage path setup, because building the views reads the
            // used-storage percentage.
            remoteViews = createRemoteViews(this);

            iconSize = Math.min(widgetHeight, widgetWidth) * 0.85f;
            ringInset = iconSize * 0.1f;
            ringWidth = iconSize * 0.7f;
            labelSize = iconSize * 0.25f;
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        CleanTaskCallback callback = new CleanTaskCallback();

        /**
         * Completion of the clean task: clears cleaning, keeps a non-null tag as the message, and
         * shows it at once only if the animation has already ended.
         */
        public class CleanTaskCallback extends EventDispatcher {
            @Override
            public void onMessage(String msg, Object tag) {
                cleaning = false;
                if (tag != null) {
                    pendingMessage = (String) tag;
                    runPendingTask();
                }
            }
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {

            String action = intent.getAction();
            // Screen state is read on every command; with the screen off, neither a clean nor a
            // redraw happens.
            if (powerManager != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH)
                    screenOn = powerManager.isScreenOn();
                else
                    screenOn = powerManager.isInteractive();
            }

            // Only one clean at a time; a tap while cleaning is ignored and, with cleaning set,
            // does not redraw either.
            if (screenOn && action != null && action.equals("ACTION_EXECUTE_CLEAN") && !cleaning) {

                cleaning = true;
                animating = true;

                // Widgets can't show popups from background in Android M without overlay permission
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && !Settings.canDrawOverlays(TelrodorApp.getAppContext())) {
                    // On Android 6 and later without the overlay permission, the overlay settings
                    // page is opened; the clean continues, and adding the overlay below may throw,
                    // which is caught.
                    Intent in = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + TelrodorApp.getAppContext().getPackageName()));
                    in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    TelrodorApp.getAppContext().startActivity(in);
                }

                BaseActivity.trackEvent(false, "StorageCleaner", "Clean_CleanWidget", "Widget");
                AppSettings.getInstance().forceSync();

                // On-screen rectangle of the tapped widget, used to lay the popup control over it.
                Rect bounds = intent.getSourceBounds();

                final KeyguardAwareLayout keyguardLayout = new KeyguardAwareLayout(this);
                // TYPE_APPLICATION_OVERLAY from Android O, TYPE_PHONE before; translucent so only
                // the control shows.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
                params.gravity = Gravity.CENTER;

                final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.widget_clean_popup, null);

                // The clean starts before any popup work, whether or not the control or overlay
                // can be shown.
                BoostTask cleanTask = new BoostTask(getApplicationContext(), callback);
                new Thread(cleanTask).start();

                final CleanAppWidgetControl control = (CleanAppWidgetControl) view.findViewById(R.id.cleanappwidget_booster);
                if (control != null) {
                    int h = bounds.height();
                    int w = bounds.width();
                    int statusBarHeight = DeviceUtils.getStatusBarHeight(this);
                    Point screenDimensions = DeviceUtils.getScreenSize(this);

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) control.getLayoutParams();

                    if (layoutParams != null) {
                        // The top margin subtracts the smaller of width and height plus the status
                        // bar. Example: bounds (40,600)-(256,816) with a 72 px status bar gives
                        // top 600 − 216 − 72 = 312, right screen width − 256, bottom screen height
                        // − 816.
                        if (h >= w) {
                            layoutParams.setMargins(bounds.left, bounds.top - w - statusBarHeight, screenDimensions.x - bounds.right, screenDimensions.y - bounds.bottom);
                        } else {
                            layoutParams.setMargins(bounds.left, bounds.top - h - statusBarHeight, screenDimensions.x - bounds.right, screenDimensions.y - bounds.bottom);
                        }
                        control.setSize(w, h);
                        control.requestLayout();
                    }

                    // The popup counts down from the percentage read by the last idle redraw.
                    control.setAnimateDramaPercentage(targetPercent);

                    // Each step starts from the previous one's onEnd: raise 0→100, progress 0→100
                    // while the percentage counts to 0, fade the hook 100→0, lower 100→0.
                    control.animateToastElevation(0, 100, new CleanAppWidgetControl.AnimationCallback() {
                        @Override
                        public void onStart() {
                            control.setShowDisplayHook(false);
                            control.setShowDisplayPercentage(false);
                        }

                        @Override
                        public void onEnd() {
                            control.setShowDisplayPercentage(true);
                            control.setShowDisplayHook(false);
                            control.animateProgress(0, 100, new CleanAppWidgetControl.AnimationCallback() {
                                @Override
                                public void onStart() {
                                    control.animateDramaPercentage(targetPercent, 0, new CleanAppWidgetControl.AnimationCallback() {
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
                                    control.animateHookAlpha(100, 0, new CleanAppWidgetControl.AnimationCallback() {
                                        @Override
                                        public void onStart() {
                                            control.setShowDisplayPercentage(false);
                                            control.setShowDisplayHook(true);
                                        }

                                        @Override
                                        public void onEnd() {
                                            control.animateToastElevation(100, 0, new CleanAppWidgetControl.AnimationCallback() {
                                                @Override
                                                public void onStart() {
                                                    // Readings are zeroed and the widget redrawn while
                                                    // the popup sinks; with animating still set,
                                                    // createRemoteViews takes no new storage reading.
                                                    targetPercent = 0;
                                                    usedPercent = 0;
                                                    updateWidget();
                                                }

                                                @Override
                                                public void onEnd() {
                                                    // Clearing animating first lets runPendingTask show
                                                    // a message that came in during the animation.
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
                    // Without a control no animation runs, so only the callback remains to clear
                    // cleaning and show the message.
                    animating = false;
                }

                // The popup stays until the last animation step or Back removes it; focusable in
                // touch mode so the listener receives Back.
                keyguardLayout.addView(view);
                keyguardLayout.setFocusableInTouchMode(true);
                keyguardLayout.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        boolean isKeyCodeHandled;

                        switch (keyCode) {
                            // Back removes the overlay; an exception from a view already removed
                            // is ignored.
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
                    // An exception here is swallowed; the clean task is already running.
                    windowManager.addView(keyguardLayout, params);
                } catch (Exception e) {
                }
            }

            // Alarm ticks and other non-clean intents only redraw, and only when idle.
            if (screenOn && !cleaning && !animating) {
                updateWidget();
            }

            return START_NOT_STICKY;
        }

        /**
         * Builds the caption and control images; the storage percentage is re-read only when idle
         * and used unchanged as the display target.
         */
        public RemoteViews createRemoteViews(Context context) {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_clean);

            CleanAppWidgetControl control = new CleanAppWidgetControl(context);
            control.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            OutlinedTextView textForDrawing = new OutlinedTextView(context);
            // Caption area 216 × 43 (216 × 0.2 truncated), sized by hand because the view is never
            // attached to a window.
            textForDrawing.layout(0, 0, widgetWidth, (int) (widgetWidth * 0.2));
            textForDrawing.setTextAreaSize(widgetWidth, (int) (widgetWidth * 0.2));
            textForDrawing.setMinWidth(widgetWidth);
            textForDrawing.setAutoSizeEnabled(false);
            textForDrawing.setTextSize(100);
            textForDrawing.setShadowLayer(5, 1, 1, Color.BLACK);
            textForDrawing.setTextColor(Color.WHITE);
            textForDrawing.setSingleLine();
            textForDrawing.setDrawingCacheEnabled(true);

            String text = this.getResources().getString(R.string.clean_app_widget_text);
            textForDrawing.setText(text);

            Rect textBounds = new Rect();
            textForDrawing.getPaint().getTextBounds(textForDrawing.getText().toString(), 0, textForDrawing.getText().length(), textBounds);
            int w = textBounds.width();
            int h = textBounds.height();

            // Example: a 120 px caption gives (216 − 120) / 2 = 48, drawn at x = 24.
            int edgeDistance = (int) ((widgetWidth - w) / 2.0);

            // Twice the widget height; only the lower 216×216 square is kept below.
            Bitmap bmpControl = Bitmap.createBitmap(widgetWidth, widgetHeight * 2, Bitmap.Config.ARGB_8888);
            Canvas gCanvasControl = new Canvas(bmpControl);

            Bitmap bmpText = Bitmap.createBitmap(widgetWidth, (int) (widgetWidth * 0.2), Bitmap.Config.ARGB_8888);
            Canvas gCanvasText = new Canvas(bmpText);

            if (!cleaning && !animating) {
                usedPercent = Math.round(StorageUtils.getUsedPercent());
                targetPercent = usedPercent;
                control.setAnimateDramaPercentage(targetPercent);
            }

            if (!bmpControl.isRecycled())
                control.draw(gCanvasControl);
            if (!bmpText.isRecycled()) {
                gCanvasText.drawBitmap(textForDrawing.getDrawingCache(), (int) (edgeDistance / 2.0), 0, null);
            }

            // Crops rows 216 to 431 of the control bitmap.
            remoteViews.setImageViewBitmap(R.id.imageViewControl, Bitmap.createBitmap(bmpControl, 0, widgetWidth, widgetWidth, widgetWidth));
            remoteViews.setImageViewBitmap(R.id.imageViewText, bmpText);

            return remoteViews;
        }

        public void updateWidget() {
            // Reattaches the tap intent on every redraw because each RemoteViews is new, then
            // pushes it to all widgets of this provider.
            remoteViews = createRemoteViews(getApplicationContext());
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(getApplicationContext());
            ComponentName widgetComponent = new ComponentName(getApplicationContext(), CleanAppWidget.class);

            Intent clickIntent = new Intent(getApplicationContext(), UpdateService.class);
            clickIntent.setAction("ACTION_EXECUTE_CLEAN");

            // Request code 0 with a fixed action, so each redraw updates the same PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.imageViewControl, pendingIntent);

            widgetManager.updateAppWidget(widgetComponent, remoteViews);
        }

        private void runPendingTask() {
            // Shows the pending message once, only after both the task and the animation are done,
            // then empties it so the other caller does not repeat it.
            if (!cleaning && !animating && (pendingMessage != null && !pendingMessage.isEmpty())) {
                new ToastTask(getApplicationContext()).execute(pendingMessage);
                pendingMessage = "";
            }
        }
    }
}
