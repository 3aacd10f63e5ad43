package com.dx.mobile.risk.collect;

/**
 * Stand-in for the SDK's string decoder, which can't be had. It decodes nothing: a string is the
 * table's text from the offset up to the next '~', exactly as stored, so every key, name and
 * message stays an opaque token.
 */
public final class StringDecoder {

    public static String decode(String table, int offset) {
        return table.substring(offset, table.indexOf('~', offset));
    }

    public static final class Core {
        public static final class Table {
            public static String decode(String table, int offset) {
                return StringDecoder.decode(table, offset);
            }
        }
    }
}
