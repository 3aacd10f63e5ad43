/*
 * Checked exception a collector throws when it rejects its input, such as an empty key.
 */
package com.dx.mobile.risk.collect;

public class CollectException extends Exception {

    public CollectException(String message) {
        super(message);
    }
}
