package com.dx.mobile.risk.collect;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native risk engine, which can't be had: its static entry points in plain
 * Java, keeping their state in memory. Tokens and signs are hex digests of their inputs; nothing
 * is sent anywhere.
 */
public final class FeatureFlags {

    /** Strings kept per handle and key. */
    public static final Map<String, String> values = new HashMap<>();
    /** The allowed-privacy bit mask; none is allowed until it is set. */
    public static long privacyMask = 0L;
    /** Each risk signal as "type:code:data"; the APK scan adds them from its own thread. */
    public static final List<String> signals = Collections.synchronizedList(new ArrayList<>());
    /** The encoded init parameters per app id. */
    public static final Map<String, String[]> initParameters = new HashMap<>();
    /** The scene markers per app id, in order. */
    public static final Map<String, List<String>> scenes = new HashMap<>();
    /** Each scheduled report as "appId parameters delay". */
    public static final List<String> reports = new ArrayList<>();
    /** The app id each degrade token was issued for. */
    public static final Map<String, String> degradeTokens = new HashMap<>();
    public static boolean handlerSet = false;
    private static int calls = 0;

    public static synchronized String ef13fa9(long handle, String key) {
        return values.get(handle + "/" + key);
    }

    public static synchronized void eda9fef(long handle, String key, String value) {
        values.put(handle + "/" + key, value);
    }

    public static synchronized void e63ee40(long mask) {
        privacyMask = mask;
    }

    public static synchronized boolean isFeatureOn(long bit) {
        return (privacyMask & bit) != 0;
    }

    public static synchronized void e513ceb(int type, int code, String data) {
        signals.add(type + ":" + code + ":" + data);
    }

    public static synchronized void e14f7fc(long handle, String appId, String[] parameters) {
        initParameters.put(appId, parameters);
    }

    public static synchronized String e19e709(long handle, String appId, String[] parameters) {
        return digest(appId, initParameters.get(appId), parameters, signals, ++calls);
    }

    public static synchronized String ee29318(long handle, String appId, String[] parameters) {
        String token = digest("degrade", appId, parameters, ++calls);
        degradeTokens.put(token, appId);
        return token;
    }

    public static synchronized boolean e922a9b(long handle, String appId, String token) {
        return appId.equals(degradeTokens.get(token));
    }

    public static synchronized String e1fe8b6(long handle, String appId, String[] parameters, String sid) {
        return digest(appId, sid, parameters);
    }

    public static synchronized void efa82dd(long handle, String appId, String scene) {
        scenes.computeIfAbsent(appId, k -> new ArrayList<>()).add(scene);
    }

    public static synchronized void e9cb1c6(long handle) {
        handlerSet = true;
    }

    public static synchronized void e5ba099(long handle, String appId, String[] parameters, long delay) {
        reports.add(appId + " " + Arrays.toString(parameters) + " " + delay);
    }

    private static String digest(Object... parts) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(Arrays.deepToString(parts).getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
