/*
 * Implements two archive operations chosen by an integer code: 6 resolves a path string to its
 * canonical path, and 7 opens every file in a List of File as a zip and gathers all entry names
 * into one set. Any other code throws IllegalArgumentException, and I/O failures reach the caller
 * as IOException.
 */
package com.dx.mobile.risk.collect;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The bodies behind ZipLookup, chosen by code.
 */
public final class ArchiveBridge {

    @SuppressWarnings("unchecked")
    public static Object callObject(int code, Object... args) throws IOException {
        switch (code) {
            case 6:
                return new File((String) args[0]).getCanonicalPath();
            case 7: {
                Set<String> names = new HashSet<>();
                for (File file : (List<File>) args[0]) {
                    // A name found in several archives is kept once, and try-with-resources closes
                    // each ZipFile even when reading its entries fails.
                    try (ZipFile zip = new ZipFile(file)) {
                        Enumeration<? extends ZipEntry> entries = zip.entries();
                        while (entries.hasMoreElements()) names.add(entries.nextElement().getName());
                    }
                }
                return names;
            }
            default:
                throw new IllegalArgumentException("unknown code " + code);
        }
    }
}
