/*
 * Holds device-collection state in static fields shared across the SDK and exposes collection
 * operations that each forward to CollectorBridge under a fixed numeric code. On first use the
 * static initializer fetches telephony and Wi-Fi services from RiskSdkImpl.instance.context and
 * hands the telephony ones to NetworkProbe. RiskSdkImpl.instance and its context must therefore
 * exist before this class loads. Other threads see the three volatile flags without locking, while
 * the remaining statics are plain fields.
 */
package com.dx.mobile.risk.collect;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.location.Location;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
    /**
     * This class never assigns it, so it stays null here.
     */
    public static Map<String, String> infoCache;

    public static volatile boolean collecting = false;
    public static volatile boolean scanning = false;
    public static volatile boolean reported = false;

    /**
     * Unlike the string fields further down, which start empty, these start null.
     */
    public static String imei;
    public static String serial;

    public static JSONObject deviceJson;

    public static TelephonyManager telephonyManager;
    public static WifiManager wifiManager;
    public static AudioManager audioManager;
    public static PowerManager powerManager;

    static {
        // Always true during class initialization, since the field has no initializer. Only
        // SecurityException is caught, so a null RiskSdkImpl.instance or context throws out of the
        // initializer and the class fails to initialize.
        if (telephonyManager == null) {
            try {
                telephonyManager = (TelephonyManager) RiskSdkImpl.instance.context.getSystemService(Context.TELEPHONY_SERVICE);
                // NetworkProbe gets the same manager object, so both classes share one instance.
                NetworkProbe.telephonyManager = telephonyManager;

                // vendor-specific dual SIM services, absent on most devices
                try {
                    // getSystemService returns null for a service name the device does not know,
                    // so secondaryTelephony can end up null without any throw.
                    NetworkProbe.secondaryTelephony = RiskSdkImpl.instance.context.getSystemService("phone2");
                } catch (Throwable ignored) {
                }
                try {
                    // The class lookup gates the phone_msim fetch. If the class is missing, the
                    // throw is swallowed and generalTelephony is left unchanged.
                    Class.forName("android.telephony.MSimTelephonyManager");
                    NetworkProbe.generalTelephony = RiskSdkImpl.instance.context.getSystemService("phone_msim");
                } catch (Throwable ignored) {
                }
            } catch (SecurityException ignored) {
            }
        }
        if (wifiManager == null) {
            try {
                // Stays null if the service is unavailable or a SecurityException was raised, so
                // users of wifiManager have to handle null.
                wifiManager = (WifiManager) RiskSdkImpl.instance.context.getSystemService(Context.WIFI_SERVICE);
            } catch (SecurityException ignored) {
            }
        }
    }

    /**
     * These defaults hold until other code overwrites them: retryCount starts at 4, the flags at
     * false and the strings at empty rather than null.
     */
    public static int retryCount = 4;
    public static String lastValue = "";
    public static boolean rooted = false;
    public static String lastKey = "";
    public static boolean emulator = false;
    public static String carrierName = "";
    public static boolean debuggable = false;
    public static String osVersion = "";
    public static String bootId = "";
    public static boolean uploaded = false;
    public static boolean ready = false;
    public static String kernelVersion = "";

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    public static boolean checkDisplay(DisplayManager manager) {
        // This and the methods below delegate to CollectorBridge by numeric code. The calls take no
        // null checks here, so whatever the arguments are reaches CollectorBridge as is.
        return CollectorBridge.callBoolean(77, manager);
    }

    public static void putValue(JSONObject object, String key, Object value) {
        CollectorBridge.callVoid(74, object, key, value);
    }

    public static String getDeviceSummary() {
        return (String) CollectorBridge.callObject(79);
    }

    public static void fillJson(JSONObject object) throws UnsupportedEncodingException, JSONException {
        CollectorBridge.callVoid(73, object);
    }

    public static List<CollectedItem> collectItems() throws UnsupportedEncodingException {
        // The raw List cast checks no element type, so a wrong element fails only where an item is
        // used as CollectedItem.
        return (List) CollectorBridge.callObject(70);
    }

    public static String bytesToString(byte[] bytes, int mode) throws UnsupportedEncodingException {
        return (String) CollectorBridge.callObject(69, bytes, mode);
    }

    public static String getHardwareSummary() {
        return (String) CollectorBridge.callObject(80);
    }

    public static void putString(JSONObject object, String key, String value) {
        CollectorBridge.callVoid(75, object, key, value);
    }

    public static JSONObject locationToJson(Location location) {
        return (JSONObject) CollectorBridge.callObject(71, location);
    }

    public static String getEnvironmentSummary() {
        return (String) CollectorBridge.callObject(84);
    }

    public static String getSoftwareSummary() {
        return (String) CollectorBridge.callObject(83);
    }

    public static String getSystemSummary() {
        return (String) CollectorBridge.callObject(81);
    }

    public static String readSystemSummary() throws IOException {
        return (String) CollectorBridge.callObject(82);
    }

    public static boolean checkContext(Context context) {
        return CollectorBridge.callBoolean(76, context);
    }

    /**
     * The values array reaches CollectorBridge as a single argument in third place, after set and
     * key.
     */
    public static void addValues(Set<String> set, String key, String... values) throws CollectException {
        CollectorBridge.callVoid(72, set, key, values);
    }

    public static boolean checkState() {
        return CollectorBridge.callBoolean(85);
    }

    public static String lookup(String key) {
        return (String) CollectorBridge.callObject(68, key);
    }

    /**
     * The Set is raw, so a set of any element type compiles here.
     */
    public static boolean checkDisplays(DisplayManager manager, Set set) {
        return CollectorBridge.callBoolean(78, manager, set);
    }
}
