package com.telrodor.simplitecapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import com.galtalor.Tiles.MobileSync.TelrodorService;

import telrodor.com.simplibooster.CPU.CPUUsageService;

/**
 * Does the host's part for the app under Robolectric: binds the app's own services with their real
 * binders, reports Wi-Fi as connected, launches MainActivity and runs the main looper. Uncaught
 * exceptions of the app's threads are collected instead of reaching BaseActivity's crash handler,
 * whose System.exit would end the test JVM.
 */
public class AppHost {

    public static final List<Throwable> uncaught = new ArrayList<>();

    public static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        for (Class<? extends Service> cls : new Class[] {TelrodorService.class, CPUUsageService.class}) {
            Intent intent = new Intent(app, cls);
            Service service = Robolectric.buildService(cls, intent).create().get();
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service.onBind(intent));
        }
    }

    public static void wifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(1), wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
    }

    public static void keepCrashHandlerFromRunning() {
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> uncaught.add(error));
    }

    public static ActivityController<MainActivity> launch(long runMillis) {
        bindServices();
        wifiConnected();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        keepCrashHandlerFromRunning();
        controller.setup();
        run(runMillis);
        return controller;
    }

    /** Lets the main looper run for the given time, giving the app's worker threads time too. */
    public static void run(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
