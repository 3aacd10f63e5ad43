package com.dx.mobile.risk.collect;

/**
 * One collected value under its key.
 */
public class CollectedItem {
    public final String key;
    public final String value;

    public CollectedItem(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
