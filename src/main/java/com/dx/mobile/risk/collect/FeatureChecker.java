package com.dx.mobile.risk.collect;

public final class FeatureChecker {

    public static boolean isEnabled() {
        return Fdlockkf.z(94);
    }

    public static boolean checkFlags(String... flags) {
        // Wrapping flags keeps the array as one argument instead of spreading it.
        return Fdlockkf.z(95, new Object[]{flags});
    }

}
