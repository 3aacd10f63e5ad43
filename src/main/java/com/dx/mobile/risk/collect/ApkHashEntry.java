package com.dx.mobile.risk.collect;

/**
 * A CRC-32 of an APK's inner entry and the hex MD5 its data must have.
 */
public class ApkHashEntry {
    public final int crc;
    public final String hash;

    public ApkHashEntry(int crc, String hash) {
        this.crc = crc;
        this.hash = hash;
    }
}
