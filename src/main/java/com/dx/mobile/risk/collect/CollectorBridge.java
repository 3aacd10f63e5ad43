/*
 * Runs the device, display, Wi-Fi, preference and permission collectors behind one integer-code
 * switch, using the Context held by RiskSdkImpl.instance at the moment of the call. callObject
 * runs call and rethrows any exception as the same object, so checked ones such as
 * CollectException, IOException or NameNotFoundException escape unwrapped; callBoolean and
 * callVoid both go through callObject. Many codes also leave their results in static fields of
 * DeviceInfo, and the managers that codes 83, 86, 89 and 90 use come from DeviceInfo's static
 * setup, which code 96 triggers after binding the context.
 */
package com.dx.mobile.risk.collect;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.view.Display;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bodies behind the static wrappers, chosen by code: callBoolean returns a boolean, callObject
 * an Object and callVoid nothing. A checked exception from a body reaches the wrapper's caller as
 * it is, so a wrapper declares what its body throws.
 */
public final class CollectorBridge {

    /**
     * Name of the private SharedPreferences file that codes 91, 92 and 93 read and write.
     */
    private static final String PREFS_NAME = "risk_store";

    /**
     * Casts and unboxes the result, so it suits only codes whose bodies return a Boolean: 76, 77,
     * 78, 85, 88, 93, 94 and 95.
     */
    public static boolean callBoolean(int code, Object... args) {
        return (Boolean) callObject(code, args);
    }

    /**
     * Drops the result, which suits codes whose bodies return null: 72, 73, 74, 75, 92 and 96.
     */
    public static void callVoid(int code, Object... args) {
        callObject(code, args);
    }

    public static Object callObject(int code, Object... args) {
        try {
            return call(code, args);
        } catch (Exception e) {
            // rethrow never returns, because it throws; the outer throw only tells the compiler
            // that this path ends, and T is inferred as RuntimeException so no throws clause is
            // needed here.
            throw CollectorBridge.<RuntimeException>rethrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    @SuppressWarnings("unchecked")
    private static Object call(int code, Object[] args) throws Exception {
        // Read before the switch, so every code, including those that never use the context, needs
        // RiskSdkImpl.instance to be set.
        Context context = RiskSdkImpl.instance.context;
        switch (code) {
            case 68: {
                // The cache is created on first use; a property that is not set is stored as the
                // empty string, so each key is looked up in system properties only once, and a
                // later call with that key returns the empty string from the map.
                if (DeviceInfo.infoCache == null) DeviceInfo.infoCache = new ConcurrentHashMap<>();
                String key = (String) args[0];
                String value = DeviceInfo.infoCache.get(key);
                if (value == null) {
                    value = SystemProperties.get(key, "");
                    DeviceInfo.infoCache.put(key, value);
                }
                return value;
            }
            case 69: {
                byte[] bytes = (byte[]) args[0];
                // Mode 0 decodes the bytes as UTF-8; any other mode writes two lowercase hex
                // digits per byte, so the bytes 0x4f 0x6b give "4f6b" and a negative byte such as
                // -1 gives "ff".
                if ((Integer) args[1] == 0) return new String(bytes, "UTF-8");
                StringBuilder hex = new StringBuilder();
                for (byte b : bytes) hex.append(String.format("%02x", b));
                return hex.toString();
            }
            case 70: {
                List<CollectedItem> items = new ArrayList<>();
                // These six keys, in this order, are the keys code 73 writes into the device JSON.
                items.add(new CollectedItem("device", DeviceInfo.getDeviceSummary()));
                items.add(new CollectedItem("hardware", DeviceInfo.getHardwareSummary()));
                items.add(new CollectedItem("system", DeviceInfo.getSystemSummary()));
                items.add(new CollectedItem("kernel", DeviceInfo.readSystemSummary()));
                items.add(new CollectedItem("software", DeviceInfo.getSoftwareSummary()));
                items.add(new CollectedItem("environment", DeviceInfo.getEnvironmentSummary()));
                return items;
            }
            case 71: {
                Location location = (Location) args[0];
                // A null location gives null, not an empty JSON object; time is the fix time in
                // milliseconds as Location reports it.
                if (location == null) return null;
                JSONObject json = new JSONObject();
                json.put("latitude", location.getLatitude());
                json.put("longitude", location.getLongitude());
                json.put("accuracy", location.getAccuracy());
                json.put("time", location.getTime());
                return json;
            }
            case 72: {
                String key = (String) args[1];
                // A null or empty key throws before anything is added; each value becomes one
                // "key=value" string, and a pair already in the set is not added twice.
                if (StringUtil.isEmpty(key)) throw new CollectException("empty key");
                for (String value : (String[]) args[2]) ((Set<String>) args[0]).add(key + "=" + value);
                return null;
            }
            case 73: {
                JSONObject json = (JSONObject) args[0];
                // The given object is filled in place and then kept in DeviceInfo.deviceJson, so
                // later changes to it are seen there too; a JSONException from put reaches the
                // caller.
                for (CollectedItem item : DeviceInfo.collectItems()) json.put(item.key, item.value);
                DeviceInfo.deviceJson = json;
                return null;
            }
            case 74:
            case 75:
                // putValue skips a null value, putString also an empty one.
                if (code == 74 ? args[2] != null : !StringUtil.isEmpty((String) args[2])) {
                    // A JSONException from put, as for a null name or a non-finite number, is
                    // swallowed and the value is left out.
                    try {
                        ((JSONObject) args[0]).put((String) args[1], args[2]);
                    } catch (JSONException ignored) {
                    }
                }
                return null;
            case 76: {
                Context given = (Context) args[0];
                // True only when a context is given and it reports an application context.
                return given != null && given.getApplicationContext() != null;
            }
            case 77:
                // True as soon as any display is on; with no display on, or none at all, the
                // result is false.
                for (Display display : ((DisplayManager) args[0]).getDisplays()) {
                    if (display.getState() == Display.STATE_ON) return true;
                }
                return false;
            case 78: {
                boolean added = false;
                // Only displays other than the default one are added; the result is true only when
                // at least one name was new to the set, so a second call with the same displays
                // returns false.
                for (Display display : ((DisplayManager) args[0]).getDisplays()) {
                    if (display.getDisplayId() != Display.DEFAULT_DISPLAY) {
                        added |= ((Set<String>) args[1]).add(display.getName());
                    }
                }
                return added;
            }
            case 79:
                return StringUtil.join(",", Arrays.asList(Build.MANUFACTURER, Build.BRAND, Build.MODEL, Build.DEVICE, Build.PRODUCT));
            case 80:
                // The ABIs are joined with "/" first, so the outer list keeps three
                // comma-separated fields, for example hardware,arm64-v8a/armeabi-v7a,8.
                return StringUtil.join(",", Arrays.asList(Build.HARDWARE, StringUtil.join("/", Arrays.asList(Build.SUPPORTED_ABIS)),
                        Runtime.getRuntime().availableProcessors()));
            case 81:
                DeviceInfo.osVersion = Build.VERSION.RELEASE;
                return StringUtil.join(",", Arrays.asList(Build.VERSION.RELEASE, Build.VERSION.SDK_INT, Build.FINGERPRINT));
            case 82:
                // Only the first line of /proc/version is kept, in DeviceInfo.kernelVersion; a
                // file that cannot be read throws IOException through callObject.
                try (BufferedReader reader = new BufferedReader(new FileReader("/proc/version"))) {
                    DeviceInfo.kernelVersion = reader.readLine();
                }
                return DeviceInfo.kernelVersion;
            case 83: {
                // Needs the host PackageInfo and the telephony manager that code 96 sets up; the
                // carrier name is also left in DeviceInfo.
                PackageInfo host = RiskSdkImpl.hostPackageInfo;
                DeviceInfo.carrierName = DeviceInfo.telephonyManager.getNetworkOperatorName();
                return StringUtil.join(",", Arrays.asList(host.packageName, host.versionName, DeviceInfo.carrierName));
            }
            case 84: {
                // rooted is reset first so that a result from an earlier run does not carry over;
                // it becomes true if a file named su exists in any PATH directory, for example
                // /system/bin/su when /system/bin is on PATH.
                DeviceInfo.rooted = false;
                for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
                    DeviceInfo.rooted |= new File(dir, "su").exists();
                }
                DeviceInfo.emulator = Build.FINGERPRINT.startsWith("generic")
                        || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu");
                DeviceInfo.debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                return "rooted=" + DeviceInfo.rooted + ",emulator=" + DeviceInfo.emulator + ",debuggable=" + DeviceInfo.debuggable;
            }
            case 85:
                // The manager is also stored in DeviceInfo; the result is whether the device is
                // interactive.
                DeviceInfo.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                return DeviceInfo.powerManager.isInteractive();
            case 86: {
                int ip = DeviceInfo.wifiManager.getConnectionInfo().getIpAddress();
                return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >>> 24);
            }
            case 87: {
                WifiInfo info = (WifiInfo) args[0];
                return StringUtil.join(",", Arrays.asList(info.getSSID(), info.getBSSID(), info.getRssi()));
            }
            case 88: {
                String mac = (String) args[0];
                // Needs six colon-separated hex pairs in either case and rejects the two fixed
                // addresses listed; dashes, five pairs or a non-hex digit fail the pattern.
                return mac != null && mac.matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")
                        && !mac.equals("00:00:00:00:00:00") && !mac.equals("02:00:00:00:00:00");
            }
            case 89: {
                Map<String, String> details = new HashMap<>();
                details.put("mac", WifiInfoCollector.getWifiMacAddress());
                details.put("ip", WifiInfoCollector.getWifiIp());
                details.put("description", WifiInfoCollector.describeWifi(DeviceInfo.wifiManager.getConnectionInfo()));
                return details;
            }
            case 90:
                // Returns the raw MAC of the current connection, without the check that code 88
                // makes.
                return DeviceInfo.wifiManager.getConnectionInfo().getMacAddress();
            case 91:
                // A key that is not stored gives null.
                return prefs(context).getString((String) args[0], null);
            case 92:
                // apply writes to disk in the background but updates the in-memory preferences at
                // once, so a following code 91 or 93 already sees the value.
                prefs(context).edit().putString((String) args[0], (String) args[1]).apply();
                return null;
            case 93:
                return prefs(context).contains((String) args[0]);
            case 94:
                return context != null;
            case 95:
                // Every listed permission must be granted for true, and an empty array gives true.
                for (String permission : (String[]) args[0]) {
                    if (context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return false;
                }
                return true;
            case 96: {
                Context given = (Context) args[0];
                // The application context is stored rather than the one passed in, and the host's
                // PackageInfo is read with no flags; a missing package throws
                // NameNotFoundException through callObject.
                RiskSdkImpl.instance.context = given.getApplicationContext();
                RiskSdkImpl.hostPackageInfo = given.getPackageManager().getPackageInfo(given.getPackageName(), 0);
                // Loading DeviceInfo runs its static block, which fetches the managers from the
                // context bound above.
                Class.forName(DeviceInfo.class.getName());
                return null;
            }
            default:
                throw new IllegalArgumentException("unknown code " + code);
        }
    }

    private static SharedPreferences prefs(Context context) {
        // getSharedPreferences returns the same cached instance for this name within a process, so
        // the codes share one view of the file.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
