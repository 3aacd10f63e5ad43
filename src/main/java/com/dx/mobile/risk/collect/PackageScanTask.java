/*
 * Scans installed packages for a known archive when run as a Runnable. Each package's source APK
 * is checked with ApkChecker.isKnownApk. On the first hit, run passes a decoded prefix plus the
 * package name to FeatureFlags.e513ceb with arguments 8 and 32, then stops.
 */
package com.dx.mobile.risk.collect;

import android.content.pm.PackageInfo;

import com.dx.mobile.risk.collect.StringDecoder;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class PackageScanTask implements Runnable {

    public final List<PackageInfo> packages;
    private static final String encodedPrefix = "bWFnaXNrIHN0dWIg~";

    public PackageScanTask(List<PackageInfo> packages) {
        this.packages = packages;
    }

    @Override
    public void run() {
        List<PackageInfo> list = this.packages;
        // Only the first 500 packages are checked; subList is a view of the caller's list, so that
        // list must not change size during the scan.
        if (list.size() > 500) {
            list = list.subList(0, 500);
        }

        Iterator<PackageInfo> iterator = list.iterator();

        while (iterator.hasNext()) {
            PackageInfo info = iterator.next();

            try {
                // A package with null applicationInfo throws here and is skipped by the catch
                // below.
                File apk = new File(info.applicationInfo.sourceDir);
                if (ApkChecker.isKnownApk(apk)) {
                    FeatureFlags.e513ceb(8, 32,
                            StringDecoder.decode(encodedPrefix,
                                    "com/dx/mobile/risk/a/p"
                                            .length()
                                            ^ 0x16).toString()
                                    + info.packageName);
                    // One report per run: no later package is checked after a match.
                    break;
                }
            } catch (Exception e) {
                // unreadable package, go on with the next one
            }
        }
    }
}
