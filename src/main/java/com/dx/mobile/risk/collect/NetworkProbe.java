/*
 * Reads per-SIM-slot telephony values and a coarse network class through reflection, taking every
 * method name, class name, gate key and result label from the encoded STRING_POOL via
 * StringDecoder. Most slot readers follow one path: pass a FeatureChecker gate, confirm the slot
 * with isSlotReady, map the slot to an id with resolveSlotId, then call a one-int method on a
 * shared static telephony object through invokeIntMethod. The static telephony fields and
 * RiskSdkImpl.instance must be set up by other code before these calls; otherwise the reflective
 * helpers yield null and the readers fall back. A failed gate or an unready slot returns one
 * shared fallback string, while a reflective call that fails returns null.
 */
package com.dx.mobile.risk.collect;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dx.mobile.risk.collect.StringDecoder;

import java.lang.reflect.Constructor;

/**
 * 通过反射按卡槽读取电话与网络信息
 */
public class NetworkProbe {
    /**
     * Shared target of most reflective reads; while it is null, invokeMethod and invokeIntMethod
     * return null, so isSlotReady reports every slot as not ready.
     */
    public static TelephonyManager telephonyManager = null;
    public static Object generalTelephony = null;
    /**
     * Alternative target used only by the two Secondary readers, which call the same method names
     * as their primary counterparts on this object instead.
     */
    public static Object secondaryTelephony = null;
    /**
     * Encoded table that every lookup here reads from; each call passes 22 (the length of the path
     * literal) XORed with a constant as the second argument, so keeping that constant intact is
     * what selects the right entry.
     */
    private static final String STRING_POOL = "~NDYwMDY=~55S15L+h~56e75Yqo~QUNDRVNTX05FVFdPUktfU1RBVEUgZGVueQ==~NDYwMDc=~NDYwMDU=~Z2V0RGF0YU5ldHdvcmtUeXBl~dW5hdmFpbGFibGU=~NDYwMDI=~Z2V0U2ltU3RhdGU=~NDYwMDM=~Z2V0RGV2aWNlSWRHZW1pbmk=~dW5rbm93bg==~NEc=~Y29ubmVjdGl2aXR5~YW5kcm9pZC50ZWxlcGhvbnkuU3Vic2NyaXB0aW9uTWFuYWdlcg==~Mkc=~6IGU6YCa~Z2V0U3Vic2NyaWJlcklkR2VtaW5p~YW5kcm9pZC5wZXJtaXNzaW9uLkFDQ0VTU19ORVRXT1JLX1NUQVRF~NDYwMDA=~NDYwMDE=~cGVybWlzc2lvbjo=~NDYwMjA=~Z2V0U2ltU2VyaWFsTnVtYmVy~V2ktRmk=~Z2V0U3Vic2NyaWJlcklk~Z2V0RGVmYXVsdA==~6ZOB6YCa~Z2V0U3ViSWQ=~Z2V0RGV2aWNlSWQ=~M0c=~YW5kcm9pZC5wZXJtaXNzaW9uLlJFQURfUEhPTkVfU1RBVEU=~Z2V0SW1laQ==~";

    // 反射调用带一个int参数的方法，失败时返回null
    public static Object invokeIntMethod(Object obj, String methodName, int arg) {
        // A null target is reported the same way as a failed call, so callers need only one null
        // check.
        if (obj == null) {
            return null;
        }
        try {
            // Looks up a public method with a single primitive int parameter on the target's
            // runtime class, so a method that takes Integer or long is not found and the call
            // yields null.
            return Class.forName(obj.getClass().getName()).getMethod(methodName, Integer.TYPE).invoke(obj, arg);
        } catch (Exception e) {
            return null;
        }
    }

    // 反射调用无参方法，失败时返回null
    public static Object invokeMethod(Object obj, String methodName) {
        if (obj == null) {
            return null;
        }
        try {
            // Any lookup, access or invocation error, including an exception thrown inside the
            // called method, is swallowed and reported as null.
            return Class.forName(obj.getClass().getName())
                    .getMethod(methodName).invoke(obj);
        } catch (Exception e) {
            return null;
        }
    }

    // 状态值不为0或1时视为该卡槽可用
    public static boolean isSlotReady(int simSlot) {
        Integer state;
        // The query shape depends on the API level: below Lollipop only slot 0 is queried, from
        // Lollipop up to but not including O the slot index is passed, and from O on the
        // no-argument form is used, so simSlot is ignored there.
        int i = Build.VERSION.SDK_INT;
        if (i < Build.VERSION_CODES.LOLLIPOP) {
            if (simSlot == 0) {
                String methodName = StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x90).toString();
                state = (Integer) invokeMethod(telephonyManager, methodName);
            } else {
                // Any slot other than 0 on old devices is forced to state 0, which the final test
                // treats as not ready.
                state = 0;
            }
        } else if (i < Build.VERSION_CODES.O) {
            String methodName = StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x90).toString();
            // On these API levels the slot index itself is passed, not the id from resolveSlotId.
            state = (Integer) invokeIntMethod(telephonyManager, methodName, simSlot);
        } else {
            String methodName = StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x90).toString();
            state = (Integer) invokeMethod(telephonyManager, methodName);
        }
        // Only a state other than 0 or 1 counts as ready; no state (a failed call) is not ready.
        return state != null && state != 1 && state != 0;
    }

    // 取卡槽对应的id数组的第一项，失败返回-1
    public static int resolveSlotId(int position) {
        Object result = null;
        try {
            // Builds an instance of a class named in the pool through its Context constructor,
            // then calls a one-int method with the slot position and expects an int array of ids
            // back.
            String methodName = StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x1f8).toString();
            // If RiskSdkImpl.instance is null, the resulting exception is caught below and the
            // method returns -1.
            Context context = RiskSdkImpl.instance.context;
            Class<?> managerClass = Class.forName(StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0xca).toString());
            Constructor<?> managerConstructor = managerClass.getConstructor(Context.class);
            Object instance = managerConstructor.newInstance(context);
            result = invokeIntMethod(instance, methodName, position);
        } catch (Exception ignored) {
        }

        // Example: a returned array {3, 7} gives 3; an empty array or a non-int[] result throws
        // inside the try and gives -1, as does a null result.
        if (result != null) {
            try {
                int[] ids = (int[]) result;
                return ids[0];
            } catch (Exception e) {
                return -1;
            }
        } else {
            return -1;
        }
    }

    // 按前缀把卡槽代码映射为标签
    public static String getSlotLabel(int simSlot) {
        String code;
        // Reads the slot's code through readSlotCode; an empty code returns the fallback label
        // without any prefix matching.
        if (StringUtil.isEmpty(code = readSlotCode(simSlot))) {
            return StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x16).toString();
        }
        // Label kept when the code matches none of the four prefix groups below.
        String label = StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x16).toString();
        if (!StringUtil.isEmpty(code)) {
            // Groups are tested in order and the first matching prefix wins, so a code that starts
            // with prefixes from two groups gets the earlier group's label.
            if (code.startsWith(StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x167).toString())
                    || code.startsWith(StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x6b).toString())
                    || code.startsWith(StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x57).toString())) {
                label = StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 5).toString();
            } else if (code.startsWith(StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x16c).toString())
                    || code.startsWith(StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x17).toString())) {
                label = StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x100).toString();
            } else if (code.startsWith(StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x81).toString())
                    || code.startsWith(StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x5c).toString())) {
                label = StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x1c).toString();
            } else if (code.startsWith(StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x182).toString())) {
                label = StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x1f3).toString();
            }
        }
        // Only one of five strings can come back: the fallback or one of the four group labels.
        return label;
    }

    public static String readFlaggedValue(int simSlot) {
        // Gate key shared with the other slot readers; if the check fails, nothing is queried and
        // the fallback string is returned.
        if (!FeatureChecker.checkFlags(StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x207).toString())) {
            return StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x16).toString();
        }
        String value = StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x16).toString();
        int i = Build.VERSION.SDK_INT;
        if (i < Build.VERSION_CODES.LOLLIPOP) {
            // Below O the read runs only when feature bit 128 is on, and from O on only when bit 1
            // is on; with the bit off the fallback string is kept.
            if (FeatureFlags.isFeatureOn(128L)) {
                if (simSlot == 0) {
                    String methodName = StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x1ed).toString();
                    value = (String) invokeMethod(telephonyManager, methodName);
                } else {
                    // As in isSlotReady, slots other than 0 are not queried on pre-Lollipop
                    // devices.
                    value = StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x16).toString();
                }
            }
        } else if (i < Build.VERSION_CODES.O) {
            if (FeatureFlags.isFeatureOn(128L)) {
                String methodName = StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x1ed).toString();
                value = (String) invokeIntMethod(telephonyManager, methodName, simSlot);
            }
        } else if (FeatureFlags.isFeatureOn(1L)) {
            // From O on a different method name is used, still called with the raw slot index;
            // unlike the other readers, this method does not check isSlotReady first.
            String methodName = StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x254).toString();
            value = (String) invokeIntMethod(telephonyManager, methodName, simSlot);
        }
        // May be null when the reflective call fails, as opposed to the fallback string returned
        // when the gate or feature bit is off.
        return value;
    }

    public static String readSlotCode(int simSlot) {
        if (!FeatureChecker.checkFlags(StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x207).toString())) {
            return StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x16).toString();
        }
        String value = StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x16).toString();
        // An unready slot skips the query and keeps the fallback string.
        if (isSlotReady(simSlot)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (simSlot == 0) {
                    String methodName = StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x1a9).toString();
                    value = (String) invokeMethod(telephonyManager, methodName);
                } else {
                    value = StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x16).toString();
                }
            } else {
                String methodName = StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x1a9).toString();
                // From Lollipop on the query takes the id from resolveSlotId rather than the slot
                // index, so a failed lookup passes -1 to the telephony method.
                int slotId = resolveSlotId(simSlot);
                value = (String) invokeIntMethod(telephonyManager, methodName, slotId);
            }
        }
        return value;
    }

    /**
     * Same flow as readSlotCode, but calls the method named by key 0x18b.
     */
    public static String readSlotDetail(int simSlot) {
        if (!FeatureChecker.checkFlags(StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x207).toString())) {
            return StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x16).toString();
        }
        String value = StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x16).toString();
        if (isSlotReady(simSlot)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (simSlot == 0) {
                    String methodName = StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x18b).toString();
                    value = (String) invokeMethod(telephonyManager, methodName);
                } else {
                    value = StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x16).toString();
                }
            } else {
                String methodName = StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x18b).toString();
                int slotId = resolveSlotId(simSlot);
                value = (String) invokeIntMethod(telephonyManager, methodName, slotId);
            }
        }
        return value;
    }

    public static String getNetworkTypeName(int simSlot) {
        // Uses a different gate key from the slot readers; on failure it logs a message before
        // returning the fallback string.
        if (!FeatureChecker.checkFlags(StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x12a).toString())) {
            Log.d(StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x195).toString(),
                    StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0xa).toString());
            return StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x16).toString();
        }
        // Starts from the label that class 0 also maps to, so a path that sets no code still
        // yields the same label as an unknown type.
        String result = StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0xaf).toString();
        Context context = RiskSdkImpl.instance.context;
        // -1: 无可用网络, -101: 非移动网络(type 1), 其余为移动网络类型
        int bridge_res = 0;
        try {
            // Repeats the gate inside the try, which maps a failure here to code -1.
            if (!FeatureChecker.checkFlags(StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x12a).toString())) {
                bridge_res = -1;
            } else {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext()
                        .getSystemService(StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0xdd).toString());
                NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                // No active network, or one that is not available or not connected, counts as no
                // network at all.
                if (activeNetInfo == null || !activeNetInfo.isAvailable() || !activeNetInfo.isConnected()) {
                    bridge_res = -1;
                } else {
                    int type = activeNetInfo.getType();
                    // The negative code -101 keeps Wi-Fi apart from the TelephonyManager codes below.
                    if (type == ConnectivityManager.TYPE_WIFI) {
                        bridge_res = -101;
                    } else if (type == ConnectivityManager.TYPE_MOBILE && isSlotReady(simSlot)) {
                        // A mobile network on an unready slot, or any network type other than
                        // Wi-Fi and mobile, leaves the code at 0 and so ends in class 0.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            String methodName = StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x45).toString();
                            int slotId = resolveSlotId(simSlot);
                            // If the reflective call returns null, unboxing throws; the catch
                            // below swallows it and the code stays 0.
                            bridge_res = (Integer) invokeIntMethod(telephonyManager, methodName, slotId);
                        } else {
                            // Before Lollipop the plain TelephonyManager call is used, which is
                            // not tied to a particular slot.
                            bridge_res = telephonyManager.getNetworkType();
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Example: NETWORK_TYPE_HSPA maps to class 2, NETWORK_TYPE_LTE to class 3, and -101 or -1
        // pass through unchanged.
        int networkType = bridge_res;
        // Groups TelephonyManager network types into classes 1, 2 and 3, with LTE alone in class 3;
        // types not listed, such as NETWORK_TYPE_UNKNOWN or newer ones, become 0.
        switch (networkType) {
            case -101:
                bridge_res = -101;
                break;
            case -1:
                bridge_res = -1;
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                bridge_res = 1;
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                bridge_res = 2;
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                bridge_res = 3;
                break;
            default:
                bridge_res = 0;
                break;
        }

        // The first switch can only produce -101, -1, 0, 1, 2 or 3, so each value picks its own
        // label and the default branch leaves the initial label in place.
        switch (bridge_res) {
            case -101:
                result = StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x1a0).toString();
                break;
            case -1:
                result = StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x7a).toString();
                break;
            case 0:
                result = StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0xaf).toString();
                break;
            case 1:
                result = StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x107).toString();
                break;
            case 2:
                result = StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x21a).toString();
                break;
            case 3:
                result = StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0xd0).toString();
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Same gate and slot check as readSlotCode, but calls the method used by readFlaggedValue (key
     * 0x1ed) on secondaryTelephony, passing the id from resolveSlotId.
     */
    public static String readFlaggedValueSecondary(int simSlot) {
        if (!FeatureChecker.checkFlags(StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x207).toString())) {
            return StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x16).toString();
        }
        String value = StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x16).toString();
        if (isSlotReady(simSlot)) {
            int slotId = resolveSlotId(simSlot);
            // A null secondaryTelephony makes this return null rather than the fallback string.
            value = (String) invokeIntMethod(secondaryTelephony,
                    StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x1ed).toString(), slotId);
        }
        return value;
    }

    /**
     * Gate, slot check and id lookup as in readSlotCode, calling the method named by key 0xb6,
     * with no separate pre-Lollipop branch.
     */
    public static String readSlotAttribute(int simSlot) {
        if (!FeatureChecker.checkFlags(StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x207).toString())) {
            return StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x16).toString();
        }
        String value = StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x16).toString();
        if (isSlotReady(simSlot)) {
            String methodName = StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0xb6).toString();
            int slotId = resolveSlotId(simSlot);
            value = (String) invokeIntMethod(telephonyManager, methodName, slotId);
        }
        return value;
    }

    /**
     * Same flow as readSlotAttribute, calling the method named by key 0x1c2.
     */
    public static String readSlotProperty(int simSlot) {
        if (!FeatureChecker.checkFlags(StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x207).toString())) {
            return StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x16).toString();
        }
        String value = StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x16).toString();
        if (isSlotReady(simSlot)) {
            String methodName = StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x1c2).toString();
            int slotId = resolveSlotId(simSlot);
            value = (String) invokeIntMethod(telephonyManager, methodName, slotId);
        }
        return value;
    }

    /**
     * Mirror of readSlotCode on secondaryTelephony: same method name (key 0x1a9), but always
     * passes the resolved id, with no pre-Lollipop branch.
     */
    public static String readSlotCodeSecondary(int simSlot) {
        if (!FeatureChecker.checkFlags(StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x207).toString())) {
            return StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x16).toString();
        }
        String value = StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x16).toString();
        if (isSlotReady(simSlot)) {
            int slotId = resolveSlotId(simSlot);
            value = (String) invokeIntMethod(secondaryTelephony,
                    StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x1a9).toString(), slotId);
        }
        return value;
    }

    /**
     * Same flow as readSlotAttribute, calling the method named by key 0x109; the result is null if
     * the call fails and the fallback string if the gate or slot check fails.
     */
    public static String readSlotDescriptor(int simSlot) {
        if (!FeatureChecker.checkFlags(StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x207).toString())) {
            return StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x16).toString();
        }
        String value = StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x16).toString();
        if (isSlotReady(simSlot)) {
            String methodName = StringDecoder.decode(STRING_POOL, "com/dx/mobile/risk/a/w".length() ^ 0x109).toString();
            int slotId = resolveSlotId(simSlot);
            value = (String) invokeIntMethod(telephonyManager, methodName, slotId);
        }
        return value;
    }
}
