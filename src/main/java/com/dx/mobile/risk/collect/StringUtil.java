/*
 * Null-safe emptiness test and a joiner that turns each item into text with String.valueOf, so a
 * null item prints as "null".
 */
package com.dx.mobile.risk.collect;

import java.util.Collection;
import java.util.stream.Collectors;

public final class StringUtil {

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static String join(String separator, Collection<?> items) {
        return items.stream().map(String::valueOf).collect(Collectors.joining(separator));
    }
}
