/*
 * Feeds ByteBuffers into one MD5 digest in the order given and returns the 16-byte result; digest
 * also resets the state, so a later update starts a new hash.
 */
package com.dx.mobile.risk.collect;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 over every buffer given to update, in order.
 */
public class HashAccumulator {
    private final MessageDigest md5;

    public HashAccumulator() {
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void update(ByteBuffer buffer) {
        md5.update(buffer);
    }

    public byte[] digest() {
        return md5.digest();
    }
}
