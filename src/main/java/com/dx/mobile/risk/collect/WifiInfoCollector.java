package com.dx.mobile.risk.collect;

import android.net.wifi.WifiInfo;

import java.util.Map;

/**
 * Static wrappers that delegate to Fdlockkf by code. Each cast of the result is unchecked.
 */
public class WifiInfoCollector {

    public static String getWifiMacAddress() {
        return (String) Fdlockkf.l(90);
    }

    public static String describeWifi(WifiInfo wifiInfo) {
        return (String) Fdlockkf.l(87, wifiInfo);
    }

    public static String getWifiIp() {
        return (String) Fdlockkf.l(86);
    }

    public static Map<String, String> getWifiDetails() {
        return (Map) Fdlockkf.l(89);
    }

    public static boolean isValidMac(String value) {
        return Fdlockkf.z(88, value);
    }

}
