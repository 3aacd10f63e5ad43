package com.dx.mobile.risk.collect;

/**
 * Preference access that delegates to Fdlockkf. Each result cast is unchecked.
 */
public class PrefStore {

    public static String getPref(String key) {
        return (String) Fdlockkf.l(91, key);
    }

    public static void putPref(String key, String value) {
        Fdlockkf.v(92, key, value);
    }

    public static boolean hasPref(String key) {
        return Fdlockkf.z(93, key);
    }
}
