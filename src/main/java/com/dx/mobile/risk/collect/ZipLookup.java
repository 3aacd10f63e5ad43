/*
 * Provides two static archive lookups that pass their argument to ArchiveBridge.callObject with
 * the selector 6 or 7 and cast the object it returns.
 */
package com.dx.mobile.risk.collect;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipException;

public final class ZipLookup {

    public static String resolveName(String archiveName) throws IOException {
        return (String) ArchiveBridge.callObject(6, archiveName);
    }

    public static Set<String> collectNames(List<File> archiveFiles) throws ZipException, IOException {
        return (Set<String>) ArchiveBridge.callObject(7, archiveFiles);
    }
}
