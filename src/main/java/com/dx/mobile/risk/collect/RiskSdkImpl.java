/*
 * Entry point and shared state for a risk SDK whose work happens behind native libraries. The
 * static initialize runs once per process: it checks the context and API level, loads two
 * libraries through loadNative, and then hands the context to CollectorBridge. Later calls pass
 * the native handle held in the singleton to FeatureFlags: report sends per-app data, and
 * updateAppList sends the sorted installed package names. getRiskApp caches one AppRiskClient per
 * appId. handleInvocationException post-processes exceptions thrown through reflective calls
 * before they are rethrown or dropped.
 */
package com.dx.mobile.risk.collect;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.LocationListener;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dx.mobile.risk.DXRiskErrorException;
import com.dx.mobile.risk.ProxyExceptionFilter;
import com.dx.mobile.risk.RiskSdk;
import com.dx.mobile.risk.collect.StringDecoder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A process-wide instance is kept in instance, and RiskSdk callers receive it from initialize.
 */
public final class RiskSdkImpl extends RiskSdk {

    public static PackageInfo hostPackageInfo;
    public static boolean initialized = false;
    public List<PackageInfo> appList;
    public Context context;

    /**
     * Set before either library is attempted, so a second loadNative call never retries, even
     * after a failure.
     */
    public static volatile boolean nativeLoading = false;
    public static RiskSdkImpl instance = new RiskSdkImpl();
    /**
     * Optional hook that handleInvocationException runs on each target exception. A null filter
     * means the exception is used unchanged.
     */
    public ProxyExceptionFilter exceptionFilter;
    /**
     * Native handle passed as the first argument of the FeatureFlags calls in report,
     * intersectApps and updateAppList. Nothing in this class assigns it, so it stays 0 until set
     * from outside.
     */
    public long handle = 0L;
    /**
     * Cache used by getRiskApp. It is only touched under that method's lock.
     */
    public Map<String, AppRiskClient> riskApps = new HashMap<>();
    /**
     * Table passed to StringDecoder.decode together with a lookup key, which is the 22-character
     * path literal's length XORed with a constant. Every message, log tag, map key, separator and
     * name used in this class comes from it.
     */
    private static final String encodedStrings = "amF2YS5sYW5nLnJlZmxlY3QuUHJveHk=~U0RLIHZlcnNpb24gbXVzdCBiaWdnZXIgdGhlIDE0~Umlzaw==~ZmFpbCB0byBsb2FkIERYUmlzay12N18zXzI4cl80ZWM5YTUxZiwgdGhlIHNkayBub3QgcHJvdGVjdGVkID8=~ZmFpbCB0byBsb2FkIG5hdGl2ZSBsaWJyYXJ5~aW52b2tl~RFhSaXNr~Y29tLnRzbmcuaGlkZW15YXBwbGlzdA==~dGhpcyBpcyA=~Y29tLnRvcGpvaG53dS5tYWdpc2sgaW5zdGFsbGVk~TmF0aXZlIEV4Y2VwdGlvbg==~ZmFpbCB0byBsb2FkIERYUmlza0NvbW0tdjdfM18yOHJfNGVjOWE1MWY=~amF2YS5sYW5nLnJlZmxlY3QuTWV0aG9k~Y29tLnRzbmcuaGlkZW15YXBwbGlzdCBpbnN0YWxsZWQ=~IA==~RFhSaXNrQ29tbS12N18zXzI4cl80ZWM5YTUxZg==~YXBwSWQgaXMgbnVsbC4=~Y2xpZW50Umlza0FwcExpc3Q=~S0VZX0RFTEFZX01TX1RJTUU=~LA==~djdfM18yOHJfNGVjOWE1MWY=~VmFsdWUgb2YgS0VZX0RFTEFZX01TX1RJTUUgbXVzdCBiZSBpbnQgdmFsdWU=~Y29tLnRvcGpvaG53dS5tYWdpc2s=~RFhSaXNrLXY3XzNfMjhyXzRlYzlhNTFm~UGFyYW1ldGVycyBjb250ZXh0IGNhbiBub3QgYmUgbnVsbCBmcm9tIHNldHVwIG1ldGhvZC4=~";

    /**
     * Returns the singleton after the first call has run the three steps below. The flag is not
     * synchronized, so two threads entering together could both run the steps.
     */
    public static RiskSdk initialize(Context context) {
        if (!initialized) {
            // The flag is set before the checks run. A call that throws still leaves it true, so
            // any later call just returns instance without loading or binding.
            initialized = true;

            // Step 1. Check the parameters.
            if (null == context) {
                throw new DXRiskErrorException(StringDecoder.decode(encodedStrings, ("com/dx/mobile/risk/a/v".length() ^ 754)).toString());
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                throw new DXRiskErrorException(StringDecoder.decode(encodedStrings, ("com/dx/mobile/risk/a/v".length() ^ 55)).toString());
            }

            // Step 2. Load native library.
            try {
                // Only a LinkageError is wrapped here. loadNative itself already wraps failures of
                // the second library into DXRiskErrorException.
                loadNative(context);
            } catch (LinkageError error) {
                throw new DXRiskErrorException(StringDecoder.decode(encodedStrings, ("com/dx/mobile/risk/a/v".length() ^ 190)).toString(), error);
            }

            // Step 3. Hand the context over.
            bindNative(context);
        }
        return instance;
    }

    /**
     * Turns a map into alternating key/value slots in the map's iteration order, for passing to
     * native code. For example, {a=1, b=2} becomes [a, 1, b, 2]. A null map gives null, and an
     * empty map gives a zero-length array.
     */
    public static String[] flattenMap(Map<String, String> map) {
        if (map == null) {
            return null;
        }
        String[] array = new String[map.size() * 2];
        int i = 0;
        for (Map.Entry<String, String> entry : map.entrySet()) {
            array[i++] = entry.getKey();
            array[i++] = entry.getValue();
        }
        return array;
    }

    /**
     * If the map holds the decoded delay key, its value must parse as a decimal int. For example,
     * "150" passes, while "1.5", "" or a null value fail with DXRiskErrorException carrying the
     * parse exception. A null map or a map without the key is accepted.
     */
    public static void validateDelay(Map<String, String> map) {
        if (map != null) {

            if (map.containsKey(StringDecoder.decode(encodedStrings, ("com/dx/mobile/risk/a/v".length() ^ 548)).toString())) {
                try {
                    Integer.parseInt(map.get(StringDecoder.decode(encodedStrings, ("com/dx/mobile/risk/a/v".length() ^ 548)).toString()));
                } catch (Exception e) {
                    throw new DXRiskErrorException(StringDecoder.decode(encodedStrings, ("com/dx/mobile/risk/a/v".length() ^ 639)).toString(), e);
                }
            }
        }
    }

    /**
     * Rejects both null and "" appId values with DXRiskErrorException. report and getRiskApp call
     * it before doing anything else.
     */
    public static void requireNonEmpty(String str) {
        if (TextUtils.isEmpty(str)) {
            throw new DXRiskErrorException(StringDecoder.decode(encodedStrings, ("com/dx/mobile/risk/a/v".length() ^ 530)).toString());
        }
    }

    /**
     * Synchronized together with nativeLoading, so the loading body runs at most once per process.
     */
    public static synchronized void loadNative(Context context) throws LinkageError {
        if (!nativeLoading) {
            nativeLoading = true;
            // Four decoded pieces are concatenated into one info-level log message before loading
            // starts.
            String message = StringDecoder.decode(encodedStrings, ("com/dx/mobile/risk/a/v".length() ^ 278)).toString() + StringDecoder.decode(encodedStrings, ("com/dx/mobile/risk/a/v".length() ^ 192)).toString()
                    + StringDecoder.decode(encodedStrings, ("com/dx/mobile/risk/a/v".length() ^ 448)).toString() + StringDecoder.decode(encodedStrings, ("com/dx/mobile/risk/a/v".length() ^ 582)).toString();
            Log.i(StringDecoder.decode(encodedStrings, ("com/dx/mobile/risk/a/v".length() ^ 92)).toString(), message);
            // A failure of the first library, whether a LinkageError or any other Exception, is
            // only logged as a warning, and loading goes on to the second library.
            try {
                NativeLibLoader.loadLibrary(context, StringDecoder.decode(encodedStrings, ("com/dx/mobile/risk/a/v".length() ^ 725)).toString());
            } catch (LinkageError ignore) {
                Log.w(StringDecoder.decode(encodedStrings, ("com/dx/mobile/risk/a/v".length() ^ 92)).toString(), StringDecoder.decode(encodedStrings, ("com/dx/mobile/risk/a/v".length() ^ 69)).toString());
            } catch (Exception e) {
                Log.w(StringDecoder.decode(encodedStrings, ("com/dx/mobile/risk/a/v".length() ^ 92)).toString(), StringDecoder.decode(encodedStrings, ("com/dx/mobile/risk/a/v".length() ^ 69)).toString());
            }
            // The second library is required: its LinkageError is rethrown as DXRiskErrorException
            // with the error as cause.
            try {
                NativeLibLoader.loadLibrary(context, StringDecoder.decode(encodedStrings, ("com/dx/mobile/risk/a/v".length() ^ 461)).toString());
            } catch (LinkageError e2) {
                throw new DXRiskErrorException(StringDecoder.decode(encodedStrings, ("com/dx/mobile/risk/a/v".length() ^ 345)).toString(), e2);
            }
        }
    }

    /**
     * Passes the context to CollectorBridge under the fixed selector 96. initialize calls it only
     * after loading has been attempted.
     */
    public static void bindNative(Context context) {
        CollectorBridge.callVoid(96, context);
    }

    /**
     * Reads a string from FeatureFlags under the same key that updateAppList writes to, splits it
     * and the argument on the separator that updateAppList joins with, and keeps the names present
     * in both. For example, {p1, p2, p3} and {p2, p4} give {p2}. If either string is empty per
     * StringUtil.isEmpty, the immutable Collections.emptySet() is returned instead.
     */
    public final Set<String> intersectApps(String first) {
        Set<String> intersect = Collections.emptySet();
        String second = FeatureFlags.ef13fa9(handle, StringDecoder.decode(encodedStrings, ("com/dx/mobile/risk/a/v".length() ^ 527)).toString());
        if (!StringUtil.isEmpty(second) && !StringUtil.isEmpty(first)) {
            intersect = new HashSet<>(Arrays.asList(second
                    .split(StringDecoder.decode(encodedStrings, ("com/dx/mobile/risk/a/v".length() ^ 605)).toString())));
            intersect.retainAll(new HashSet<>(Arrays
                    .asList(first.split(StringDecoder.decode(encodedStrings, ("com/dx/mobile/risk/a/v".length() ^ 605)).toString()))));
        }
        return intersect;
    }

    /**
     * Unwraps the InvocationTargetException, tries to cut reflection frames out of the target's
     * stack trace, then decides whether to rethrow. Any failure while rewriting the trace is
     * ignored by the outer catch.
     */
    public Object handleInvocationException(InvocationTargetException e, Object o, Object o2, Method method, Object[] args) throws Throwable {
        Throwable targetException = e.getTargetException();
        try {
            boolean is_stack_equal;
            boolean is_end_with_proxy_invoke = false;
            StackTraceElement[] elements = new Throwable().getStackTrace();
            // Drops frame 0 (this method) and frame 1 (its caller), so what remains starts at the
            // frames the cause and the current call are expected to share.
            elements = Arrays.copyOfRange(elements, 2, elements.length);
            StackTraceElement[] cause_elements = targetException.getStackTrace();
            // Matching needs the cause stack to be longer than the current one and more than three
            // current frames.
            if (cause_elements.length > elements.length && elements.length > 3) {
                is_stack_equal = true;
                try {
                    for (int i = elements.length - 1; i >= 0; i--) {
                        StackTraceElement frame = elements[i];
                        // Aligns the two stacks from their bottom (outermost) frames. Current
                        // frame i is compared with cause frame i plus the length difference.
                        StackTraceElement causeFrame = cause_elements[i + cause_elements.length - elements.length];
                        // The innermost shared frame is compared without its line number, because
                        // the cause passed that method at a different line.
                        if (i == 0) {
                            if (!(frame.getClassName().equals(causeFrame.getClassName()) && frame.getFileName().equals(causeFrame.getFileName()) && frame.getMethodName().equals(causeFrame.getMethodName()))) {
                                is_stack_equal = false;
                                break;
                            }
                        } else {
                            if (!frame.equals(causeFrame)) {
                                is_stack_equal = false;
                                break;
                            }
                        }
                    }
                } catch (NullPointerException | ArrayIndexOutOfBoundsException ignored) {
                }
            } else {
                is_stack_equal = false;
            }
            if (is_stack_equal) {
                // Index in the cause trace where the shared frames begin. The three frames at
                // proxy_pos-1, proxy_pos and proxy_pos+1 are then matched against decoded method
                // and class names.
                int proxy_pos = cause_elements.length - elements.length;
                if (proxy_pos + 2 < cause_elements.length &&
                        proxy_pos >= 1 &&
                        StringDecoder.decode(encodedStrings, ("com/dx/mobile/risk/a/v".length() ^ 219)).toString().equals(cause_elements[proxy_pos - 1].getMethodName()) &&
                        StringDecoder.decode(encodedStrings, ("com/dx/mobile/risk/a/v".length() ^ 414)).toString().equals(cause_elements[proxy_pos - 1].getClassName()) &&
                        StringDecoder.decode(encodedStrings, ("com/dx/mobile/risk/a/v".length() ^ 219)).toString().equals(cause_elements[proxy_pos].getMethodName()) &&
                        StringDecoder.decode(encodedStrings, ("com/dx/mobile/risk/a/v".length() ^ 219)).toString().equals(cause_elements[proxy_pos + 1].getMethodName()) &&
                        StringDecoder.decode(encodedStrings, ("com/dx/mobile/risk/a/v".length() ^ 22)).toString().equals(cause_elements[proxy_pos + 1].getClassName())
                ) {
                    is_end_with_proxy_invoke = true;
                }
                if (is_end_with_proxy_invoke) {
                    // Removes the four frames proxy_pos-1 through proxy_pos+2. For example, with a
                    // cause length of 10 and 6 current frames, proxy_pos is 4; indices 0-2 are
                    // kept, 3-6 are dropped, and 7-9 move to positions 3-5 of a 6-element array.
                    int new_length = cause_elements.length - 4;
                    StackTraceElement[] new_elements = new StackTraceElement[new_length];
                    System.arraycopy(cause_elements, 0, new_elements, 0, proxy_pos - 1);
                    System.arraycopy(cause_elements, proxy_pos + 3, new_elements, proxy_pos - 1, new_length - (proxy_pos - 1));
                    targetException.setStackTrace(new_elements);
                }
            }
        } catch (Throwable ignored) {
        }
        // An AbstractMethodError from a LocationListener method is swallowed.
        boolean is_location_listener_error = false;
        // Marks the case of an AbstractMethodError from a method declared directly on
        // LocationListener.
        if (targetException instanceof AbstractMethodError) {
            Class<?> cls = method.getDeclaringClass();
            if (LocationListener.class.equals(cls)) {
                is_location_listener_error = true;
            }
        }
        // The filter may replace the exception or return null. If the filter throws, the previous
        // exception is kept.
        ProxyExceptionFilter filter = this.exceptionFilter;
        if (filter != null) {
            try {
                targetException = filter.filter(targetException, o, o2, method, args);
            } catch (Throwable ignored) {
            }
        }
        // The method returns null instead of throwing when the filter produced null, or in the
        // LocationListener case, whatever the filter returned.
        if (!is_location_listener_error && null != targetException) {
            throw targetException;
        }
        return null;
    }

    /**
     * Validates appId and the optional delay entry first. It then passes the handle, appId, the
     * flattened map (null stays null) and ms to native code, wrapping any Throwable thrown there.
     */
    public void report(String appId, Map<String, String> map, long ms) throws DXRiskErrorException {
        requireNonEmpty(appId);
        validateDelay(map);
        try {
            FeatureFlags.e5ba099(this.handle, appId, flattenMap(map), ms);
        } catch (Throwable th) {
            throw new DXRiskErrorException(StringDecoder.decode(encodedStrings, ("com/dx/mobile/risk/a/v".length() ^ 288)).toString(), th);
        }
    }

    /**
     * Lazily creates one AppRiskClient per appId and owns it in riskApps, so repeated calls with
     * the same id return the same client. Synchronizing on this instance keeps the HashMap
     * consistent across threads.
     */
    @Override
    public synchronized AppRiskClient getRiskApp(String appId) {
        AppRiskClient client;
        requireNonEmpty(appId);
        client = this.riskApps.get(appId);
        if (client == null) {
            client = new AppRiskClient(appId, this);
            this.riskApps.put(appId, client);
        }
        return client;
    }

    /**
     * Forwards the mask. A LinkageError from the call is dropped, so the setting is silently
     * skipped and nothing is reported to the caller.
     */
    @Override
    public void setAllowPrivacyList(long mask) throws DXRiskErrorException {
        try {
            FeatureFlags.e63ee40(mask);
        } catch (LinkageError ignored) {
        }
    }

    /**
     * A null or empty collection is a no-op, and the previous appList stays in place. Otherwise
     * appList is replaced by a copy of the collection.
     */
    @Override
    public void updateAppList(Collection<PackageInfo> packageInfos) throws DXRiskErrorException {
        if (packageInfos != null && !packageInfos.isEmpty()) {
            // TreeSet removes duplicate names and sorts them, so the joined string is ordered by
            // package name whatever the input order.
            TreeSet<String> installedPackageNames = new TreeSet<>();
            appList = new ArrayList<>(packageInfos);
            for (PackageInfo packageInfo : packageInfos) {
                installedPackageNames.add(packageInfo.packageName);
            }
            String installedAppNames = StringUtil.join(StringDecoder.decode(encodedStrings, ("com/dx/mobile/risk/a/v".length() ^ 605)).toString(), installedPackageNames);
            // The two package names are checked in order, and only the first match reports a code
            // pair (8/32, then 8/33) with its decoded message. When neither is present, the scan
            // runs instead.
            if (installedPackageNames.contains(StringDecoder.decode(encodedStrings, ("com/dx/mobile/risk/a/v".length() ^ 688)).toString())) {
                FeatureFlags.e513ceb(8, 32, StringDecoder.decode(encodedStrings, ("com/dx/mobile/risk/a/v".length() ^ 283)).toString());
            } else if (installedPackageNames.contains(StringDecoder.decode(encodedStrings, ("com/dx/mobile/risk/a/v".length() ^ 201)).toString())) {
                FeatureFlags.e513ceb(8, 33, StringDecoder.decode(encodedStrings, ("com/dx/mobile/risk/a/v".length() ^ 447)).toString());
            } else {
                // PackageScanTask runs on a new unmanaged thread with the list reference held at
                // this moment. A later call assigns a new list rather than changing this one.
                new Thread(new PackageScanTask(appList)).start();
            }
            // Stores the sorted, joined names under the key that intersectApps reads back. This
            // happens whichever branch ran above.
            FeatureFlags.eda9fef(this.handle, StringDecoder.decode(encodedStrings, ("com/dx/mobile/risk/a/v".length() ^ 527)).toString(), installedAppNames);
        }
    }
}
