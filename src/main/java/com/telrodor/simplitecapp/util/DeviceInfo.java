/*
 * Snapshots the device's build properties, screen size, IPv4 addresses and several identifiers
 * into public fields, all filled once in the constructor. Each static read helper returns an empty
 * string when its context is null. getBestId later picks the first non-empty identifier in a fixed
 * order, and getSafeId wraps that choice. The static helpers can also be called without building
 * an instance.
 */
package com.telrodor.simplitecapp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.iid.InstanceID;
import com.telrodor.simplitecapp.GUI.TelrodorApp;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;

import telrodor.com.app.DeviceUtils;

/**
 * Utility class for accessing a set of information about the device.
 * Also pulls the common device IDs from the system.
 */
public class DeviceInfo {

    public String manufacturer = "";
    public String model = "";
    public String user = "";
    public String product = "";
    public String hardware = "";
    public String brand = "";
    public String codename = "";
    public String incremental = "";
    public String release = "";
    public int sdkInt = 0;
    public String serial = "";
    public Point screenSize = null;
    public List<String> ipAddresses = null;
    public String deviceId = "";
    public String androidId = "";
    public String instanceId = "";
    public String uniqueId = "";
    public String macAddress = "";
    public String label = "";
    public String deviceName = "";

    public DeviceInfo(Context c) {
        manufacturer = Build.MANUFACTURER;
        model = Build.MODEL;
        user = Build.USER;
        product = Build.PRODUCT;
        hardware = Build.HARDWARE;
        brand = Build.BRAND;
        codename = Build.VERSION.CODENAME;
        incremental = Build.VERSION.INCREMENTAL;
        release = Build.VERSION.RELEASE;
        sdkInt = Build.VERSION.SDK_INT;
        // Build.SERIAL is read only when the SDK level is above 8; otherwise serial stays empty.
        if (sdkInt > 8)
            serial = Build.SERIAL;

        // A null context falls back to the application context, which every later lookup then
        // uses.
        if (c == null)
            c = TelrodorApp.getAppContext();
        screenSize = DeviceUtils.getScreenSize(c);
        ipAddresses = getIpAddresses();
        deviceId = readDeviceId(c);
        androidId = readAndroidId(c);
        instanceId = readInstanceId(c);
        uniqueId = readUniqueId(c);
        macAddress = readMacAddress(c);
        deviceName = getDeviceName();
    }

    /**
     * Makes the same choice as getBestId and passes it through DeviceUtils.tagText before
     * returning it.
     */
    public String getSafeId() {
        String rval = getBestId();
        rval = DeviceUtils.tagText(rval);
        return rval;
    }

    public String getBestId() {
        String rval = "";

        // Priority is MAC address, Android ID, device ID, instance ID, then the stored unique ID,
        // skipping null and empty values. The last branch returns uniqueId even when it is empty.
        // For example, an empty MAC and an Android ID of "abc" give "abc".
        if (macAddress != null && macAddress.isEmpty() == false)
            rval = macAddress;
        else if (androidId != null && androidId.isEmpty() == false)
            rval = androidId;
        else if (deviceId != null && deviceId.isEmpty() == false)
            rval = deviceId;
        else if (instanceId != null && instanceId.isEmpty() == false)
            rval = instanceId;
        else
            rval = uniqueId;

        return rval;
    }

    public static List<String> getIpAddresses() {
        List<String> ipaddrs = new ArrayList<String>();

        // Any exception ends the walk silently, so the returned list holds whatever was gathered
        // before it and is never null.
        try {
            // Visits every address of every network interface and keeps only the non-loopback IPv4
            // ones.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String ip = (inetAddress.getHostAddress()).toUpperCase();
                        if (inetAddress instanceof Inet4Address) { // IPv4 addresses only
                            ipaddrs.add(ip);
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }

        return ipaddrs;
    }

    /*
    * Get the device ID number (if valid).
    */
    public static String readDeviceId(Context c) {
        String result = "";
        if (c == null)
            return result;
        // Any exception, SecurityException included, is printed and the result stays empty.
        try {
            TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null)
                return result;
            String id = tm.getDeviceId();
            // A null id from the service also leaves the result empty.
            if (id != null)
                result = id;
        } catch (SecurityException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /*
    * Get the Android ID number (if valid).
    */
    public static String readAndroidId(Context c) {
        String result = "";
        if (c == null)
            return result;
        // Unlike the other readers, this returns whatever Settings.Secure gives back, which can be
        // null; getBestId checks for null before using it.
        return Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /*
    * Get the Instance ID number (if valid).
    */
    public static String readInstanceId(Context c) {
        String result = "";
        if (c == null)
            return result;

        InstanceID instanceID = InstanceID.getInstance(c);
        if (instanceID != null) {
            // A NullPointerException from getId is printed and swallowed, and a null id becomes an
            // empty string, so this reader never returns null.
            try {
                result = instanceID.getId();
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
            if (result == null)
                result = "";
        }

        return result;
    }

    /*
    * Get the Unique ID number (if valid).
    */
    public static String readUniqueId(Context c) {
        String result = "";
        if (c == null)
            return result;

        final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";

        SharedPreferences sharedPrefs = null;
        String uniqueId = null;

        sharedPrefs = c.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
        uniqueId = sharedPrefs.getString(PREF_UNIQUE_ID, null);
        // The first call creates a random UUID and commits it; later calls read the same value
        // back, so it stays stable while the app's preferences are kept.
        if (uniqueId == null) {
            uniqueId = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(PREF_UNIQUE_ID, uniqueId);
            editor.commit();
        }

        result = uniqueId;

        return result;
    }

    /*
    * Get the MAC address (if valid).
    */
    public static String readMacAddress(Context c) {
        String result = "";
        if (c == null)
            return result;

        WifiManager wifiManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null)
            return result;

        WifiInfo wInfo = wifiManager.getConnectionInfo();
        if (wInfo == null)
            return result;

        result = wInfo.getMacAddress();
        // A null address or the fixed value 02:00:00:00:00:00 becomes empty, so getBestId moves on
        // to the Android ID.
        if (result == null || result.equals("02:00:00:00:00:00"))
            result = "";
        return result;
    }

    /*
    * Get the device name.
    */
    public static String getDeviceName() {
        // Joins manufacturer and model with a hyphen; manufacturer M and model X give "M-X".
        return Build.MANUFACTURER + "-" + Build.MODEL;
    }
}
