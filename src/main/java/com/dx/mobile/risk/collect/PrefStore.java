package com.dx.mobile.risk.collect;

/**
 * Preference access that delegates to CollectorBridge. Each result cast is unchecked.
 */
public class PrefStore {

    public static String getPref(String key) {
        return (String) CollectorBridge.callObject(91, key);
    }

    public static void putPref(String key, String value) {
        CollectorBridge.callVoid(92, key, value);
    }

    public static boolean hasPref(String key) {
        return CollectorBridge.callBoolean(93, key);
    }
}
