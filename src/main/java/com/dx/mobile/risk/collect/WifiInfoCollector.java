package com.dx.mobile.risk.collect;

import android.net.wifi.WifiInfo;

import java.util.Map;

/**
 * Static wrappers that delegate to CollectorBridge by code. Each cast of the result is unchecked.
 */
public class WifiInfoCollector {

    public static String getWifiMacAddress() {
        return (String) CollectorBridge.callObject(90);
    }

    public static String describeWifi(WifiInfo wifiInfo) {
        return (String) CollectorBridge.callObject(87, wifiInfo);
    }

    public static String getWifiIp() {
        return (String) CollectorBridge.callObject(86);
    }

    public static Map<String, String> getWifiDetails() {
        return (Map) CollectorBridge.callObject(89);
    }

    public static boolean isValidMac(String value) {
        return CollectorBridge.callBoolean(88, value);
    }

}
