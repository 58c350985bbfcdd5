/*
 * Answers network questions: whether the Wi-Fi radio is on, whether any connected network is
 * Wi-Fi, whether any network is active, and whether a real HTTP probe gets through. checkInternet
 * runs that probe on a background task and reports a Boolean under 'ActiveInternetConnection'
 * instead of returning it. The other methods answer at once, but hasInternetAccess blocks on
 * network I/O, which Android does not allow on the main thread.
 */
package com.galtalor.Tiles.MobileSync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.telrodor.simplitecapp.GUI.TelrodorApp;

import telrodor.com.app.BackgroundTask;
import telrodor.com.dispatch.EventDispatcher;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkChecker {
    /**
     * When the service lookup returns no manager, Wi-Fi counts as disabled.
     */
    public boolean isWifiEnabled(Context context) {
        WifiManager manager = (WifiManager)context.getSystemService("wifi");
        return manager != null ? manager.isWifiEnabled() : false;
    }

    /**
     * Every network is scanned, using getAllNetworkInfo before API 21 and getAllNetworks from
     * API 21.
     */
    public boolean isWifiConnected(Context context) {
        boolean connected = false;
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService("connectivity");
        if (manager != null) {
            NetworkInfo connectionInfo;
            int index;
            if (Build.VERSION.SDK_INT < 21) {
                NetworkInfo[] netInfo = manager.getAllNetworkInfo();
                NetworkInfo[] arrayLength = netInfo;
                int count = netInfo.length;

                for(index = 0; index < count; ++index) {
                    connectionInfo = arrayLength[index];
                    if (this.isWifiInfo(connectionInfo)) {
                        connected = true;
                        break;
                    }
                }
            } else {
                Network[] network = manager.getAllNetworks();
                for(index = 0; index < network.length; ++index) {
                    // isWifiInfo accepts null, so a network whose info cannot be read is skipped.
                    connectionInfo = manager.getNetworkInfo(network[index]);
                    if (this.isWifiInfo(connectionInfo)) {
                        connected = true;
                        break;
                    }
                }
            }
        }

        return connected;
    }

    /**
     * Matches a type name containing 'WIFI' and also requires a connected network, not one that is
     * still connecting.
     */
    public boolean isWifiInfo(NetworkInfo item) {
        return item != null && item.getTypeName().contains("WIFI") && item.isConnected();
    }

    /**
     * Only checks that some network is active, using the app context rather than a parameter; it
     * does not test whether that network reaches the internet, which is what hasInternetAccess
     * adds.
     */
    public boolean isOnline() {
        boolean connected = false;
        ConnectivityManager connectivity = (ConnectivityManager)TelrodorApp.getAppContext().getSystemService("connectivity");
        if (connectivity != null) {
            NetworkInfo netInfo = connectivity.getActiveNetworkInfo();
            if (netInfo != null) {
                connected = true;
            }
        }

        return connected;
    }

    /**
     * Returns at once; the answer arrives later as the task's 'ActiveInternetConnection' report.
     */
    public void checkInternet(EventDispatcher listener) {
        InternetCheckTask task = new InternetCheckTask(InternetCheckType.INTERNETCHECK);
        task.startWith(listener);
    }

    /**
     * Skips the probe when no network is active. Otherwise it requests an endpoint that answers
     * 204 with an empty body, so a captive portal or proxy that returns a page or another status
     * code counts as offline. Any IOException also yields false, and the connect timeout is 2000
     * ms.
     */
    public boolean hasInternetAccess() {
        boolean connected = false;
        if (this.isOnline()) {
            HttpURLConnection urlc = null;
            try {
                URL connection = new URL("http://clients3.google.com/generate_204");
                urlc = (HttpURLConnection)connection.openConnection();
                urlc.setRequestProperty("User-Agent", "ConnectionTest");
                urlc.setRequestProperty("Connection", "close");
                urlc.setConnectTimeout(2000);
                urlc.connect();
                connected = urlc.getResponseCode() == 204 && urlc.getContentLength() == 0;
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (urlc != null) {
                    // Runs after success and after failure, so the connection is always released.
                    urlc.disconnect();
                }
            }
        }

        return connected;
    }

    /**
     * The InternetCheckType ordinal is stored as the task group and mapped back in onTaskDone; a
     * stopped task reports nothing.
     */
    private class InternetCheckTask extends BackgroundTask {
        public InternetCheckTask(InternetCheckType type) {
            super(type.ordinal());
        }

        @Override
        public void onTaskDone() {
            if (!this.isStopped()) {
                InternetCheckType action = InternetCheckType.values()[this.getGroup()];
                boolean internetAvailable = false;
                switch (action) {
                    case INTERNETCHECK:
                        internetAvailable = hasInternetAccess();
                        this.report("ActiveInternetConnection", Boolean.valueOf(internetAvailable));
                        break;
                    default:
                        break;
                }
            }

        }
    }

    private enum InternetCheckType {
        INTERNETCHECK
    }
}
