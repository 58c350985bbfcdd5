package com.telrodor.simplitecapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import com.nero.tuneitup.R;

/**
 * The launcher's part for the widget tests: places a widget, runs the service starts the widget
 * asks for, lays the widget out on screen and taps it as a launcher does (the tap intent carries
 * the tapped view's screen bounds).
 */
public class WidgetHost {

    /** Shows updates sent by provider name on every placed widget, as the system service does. */
    @Implements(AppWidgetManager.class)
    public static class ProviderUpdates extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final int widgetId;
    public ServiceController<? extends Service> service;

    /** Places the widget (onUpdate runs) and runs the service start it makes. */
    public WidgetHost(Class<? extends AppWidgetProvider> provider, int layout, Class<? extends Service> serviceClass) {
        widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(provider, layout);
        Intent start = startedIntentOf(serviceClass);
        service = Robolectric.buildService(serviceClass, start).create().startCommand(0, 1);
        AppHost.run(300);
    }

    /** The latest start of the given service; earlier starts of other services are passed over. */
    Intent startedIntentOf(Class<?> serviceClass) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(serviceClass.getName()));
        return intent;
    }

    public View widgetView() {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
    }

    /** Lays the widget out at 200 x 250 px and taps its control; returns the service start the tap made. */
    public Intent tap() {
        View widget = widgetView();
        widget.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(250, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 200, 250);
        widget.findViewById(R.id.imageViewControl).performClick();
        Intent tapIntent = startedIntentOf(service.get().getClass());
        service.withIntent(tapIntent).startCommand(0, 2);
        return tapIntent;
    }

    /** Runs the looper until a toast shows, at most maxMillis. */
    public static String awaitToast(long maxMillis) {
        for (long t = 0; t < maxMillis && ShadowToast.getLatestToast() == null; t += 100) {
            AppHost.run(100);
        }
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }
}
