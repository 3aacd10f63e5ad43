package com.dx.mobile.risk.collect;

public final class FeatureChecker {

    public static boolean isEnabled() {
        return CollectorBridge.callBoolean(94);
    }

    public static boolean checkFlags(String... permissions) {
        // Wrapping permissions keeps the array as one argument instead of spreading it.
        return CollectorBridge.callBoolean(95, new Object[]{permissions});
    }

}
