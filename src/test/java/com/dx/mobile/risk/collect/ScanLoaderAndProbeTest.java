/*
 * Exercises, on an initialized SDK under Robolectric, the background APK scan, ApkChecker's size
 * window and CRC/MD5 match, NativeLibLoader's extraction, ABI ordering and load failures,
 * RiskSdkImpl's invocation-exception handling, and NetworkProbe's permission-gated and reflective
 * readers. Expected values are built by joining the stored tokens, so every assertion compares
 * opaque strings rather than readable text. Shared static state, namely ApkChecker.entries and the
 * singleton's exceptionFilter, is changed inside try blocks and restored in finally so one test
 * cannot leak into the next. The scan reports from its own thread, so that test polls for its
 * signal.
 */
package com.dx.mobile.risk.collect;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationListener;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipException;

import com.dx.mobile.risk.InitializedSdk;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Tokens taken from the code's string tables, as they are stored. */
public class ScanLoaderAndProbeTest extends InitializedSdk {
    /**
     * Each constant is compared or concatenated exactly as written; none is decoded here.
     */
    private static final String APK_ENTRY = "Y2xhc3Nlcy5kZXg=";
    private static final String SCAN_PREFIX = "bWFnaXNrIHN0dWIg";
    private static final String LIB_PREFIX = "bGli";
    private static final String LIB_SEPARATOR = "Xw==";
    private static final String LIB_SUFFIX = "LnNv";
    private static final String ARMEABI = "YXJtZWFiaQ==";
    private static final String ARMEABI_V7A = "YXJtZWFiaS12N2E=";
    private static final String REJECTED_PART = "Lw==";
    private static final String REJECTED_MESSAGE = "bGliTmFtZSBpcyBub3QgdmFsaWRhdGUg";
    private static final String LOG_TAG = "RFhSaXNr";
    private static final String MACHINE_FALLBACK = "Z2V0IG1hY2hpbmUgYWJpIGVycm9yLCB0cnkgYXJt";
    private static final String ACCESS_NETWORK_STATE = "YW5kcm9pZC5wZXJtaXNzaW9uLkFDQ0VTU19ORVRXT1JLX1NUQVRF";
    private static final String UNKNOWN_NETWORK = "dW5rbm93bg==";
    private static final String READ_PHONE_STATE = "YW5kcm9pZC5wZXJtaXNzaW9uLlJFQURfUEhPTkVfU1RBVEU=";
    private static final String LIB_FILE = "bGliJXMuc28=";

    /**
     * A fixed seed makes the contents repeatable across runs, and separate seeds (1, 2, 3) give
     * separate archives separate contents.
     */
    private static byte[] randomBytes(int size, long seed) {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        return data;
    }

    /**
     * Only the package name and applicationInfo.sourceDir are filled in; every other field keeps
     * its default.
     */
    private static PackageInfo packageAt(String name, File apk) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.sourceDir = apk.getPath();
        return info;
    }

    /** Adds the entry's CRC and MD5 to ApkChecker's list; the caller removes it again. */
    private static ApkHashEntry known(byte[] data) throws Exception {
        // CRC32.getValue returns 0 to 2^32-1 as a long, and the int cast keeps the low 32 bits, so
        // 0xFFFFFFFF becomes -1; the MD5 becomes 32 upper-case hex digits, two per byte.
        CRC32 crc = new CRC32();
        crc.update(data);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02X", b));
        ApkHashEntry entry = new ApkHashEntry((int) crc.getValue(), hex.toString());
        ApkChecker.entries.add(entry);
        return entry;
    }

    @Test
    public void updateAppListScansInTheBackgroundAndReportsTheKnownApk() throws Exception {
        byte[] data = randomBytes(20000, 1);
        ApkHashEntry entry = known(data);
        try {
            PackageInfo other = packageAt("com.example.other", zip(folder.newFile("other.apk"), APK_ENTRY, randomBytes(20000, 2)));
            PackageInfo tool = packageAt("com.example.tool", zip(folder.newFile("tool.apk"), APK_ENTRY, data));
            // The call returns before the scan finishes, so the loop below waits up to 100 polls
            // of 50 ms, five seconds in all.
            sdk.updateAppList(Arrays.asList(other, tool));
            // The signal list stores "type:code:data", so this is type 8, code 32, with
            // SCAN_PREFIX followed by the package name as data.
            String expected = "8:32:" + SCAN_PREFIX + "com.example.tool";
            for (int i = 0; i < 100 && !FeatureFlags.signals.contains(expected); i++) Thread.sleep(50);
            assertTrue(FeatureFlags.signals.contains(expected));
            // The other archive's contents differ, so its CRC and MD5 are not in the list and it
            // must not be reported.
            assertFalse(FeatureFlags.signals.contains("8:32:" + SCAN_PREFIX + "com.example.other"));
        } finally {
            ApkChecker.entries.remove(entry);
        }
    }

    @Test
    public void apkCheckerOpensOnlyArchivesInRangeAndComparesTheDigest() throws Exception {
        // Sizes of 200 and 102401 bytes fall outside the window and return false without being
        // opened, while 20000 zero bytes fall inside, so opening them as a zip throws
        // ZipException.
        File small = folder.newFile("small.apk");
        Files.write(small.toPath(), new byte[200]);
        File large = folder.newFile("large.apk");
        Files.write(large.toPath(), new byte[102401]);
        File inRange = folder.newFile("range.apk");
        Files.write(inRange.toPath(), new byte[20000]);
        assertFalse(ApkChecker.isKnownApk(small));
        assertFalse(ApkChecker.isKnownApk(large));
        assertThrows(ZipException.class, () -> ApkChecker.isKnownApk(inRange));

        byte[] data = randomBytes(20000, 3);
        File apk = zip(folder.newFile("same-crc.apk"), APK_ENTRY, data);
        ApkHashEntry entry = known(data);
        try {
            assertTrue(ApkChecker.isKnownApk(apk));
            // The replacement keeps the CRC but changes the digest, proving a CRC match alone is
            // not enough; since the list now holds a new object, cleanup removes by CRC instead of
            // by reference.
            ApkChecker.entries.set(ApkChecker.entries.indexOf(entry), new ApkHashEntry(entry.crc, "00112233445566778899AABBCCDDEEFF"));
            assertFalse(ApkChecker.isKnownApk(apk));
        } finally {
            ApkChecker.entries.removeIf(e -> e.crc == entry.crc);
        }
    }

    @Test
    public void extractEntryTakesTheFirstArchiveReusesItsOutputAndPrunesOldCopies() throws Exception {
        File dir = folder.newFolder("libs");
        // The stale copy shares the library name "risk" with the request, while the unrelated one
        // does not, so pruning must remove only copies of the same library.
        File old = new File(dir, LIB_PREFIX + "risk" + LIB_SEPARATOR + "0001" + LIB_SUFFIX);
        File unrelated = new File(dir, LIB_PREFIX + "other" + LIB_SEPARATOR + "0001" + LIB_SUFFIX);
        assertTrue(old.createNewFile() && unrelated.createNewFile());
        // The first archive lacks the entry and both splits hold it, so reading "first" shows the
        // earliest archive that contains the entry wins, in list order.
        List<File> apks = Arrays.asList(
                zip(folder.newFile("base.apk"), "assets/a.txt", new byte[1]),
                zip(folder.newFile("split1.apk"), "lib/x/librisk.so", "first".getBytes(StandardCharsets.UTF_8)),
                zip(folder.newFile("split2.apk"), "lib/x/librisk.so", "second".getBytes(StandardCharsets.UTF_8)));

        File out = NativeLibLoader.extractEntry(apks, "lib/x/librisk.so", dir, "id", "x", "risk");
        assertEquals("first", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
        assertEquals(dir, out.getParentFile());
        assertFalse(old.exists());
        assertTrue(unrelated.exists());

        // Overwriting the output and calling again returns the same file with "kept" intact, so an
        // existing output is reused rather than extracted anew.
        Files.write(out.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        assertEquals(out, NativeLibLoader.extractEntry(apks, "lib/x/librisk.so", dir, "id", "x", "risk"));
        assertEquals("kept", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
        // With only the archive that lacks the entry, nothing is found and null comes back.
        assertNull(NativeLibLoader.extractEntry(apks.subList(0, 1), "lib/x/librisk.so", dir, "id", "x", "risk"));
    }

    @Test
    public void abiCandidatesAreOrderedWithoutDuplicates() {
        List<String> abis = new ArrayList<>();
        // The expected list puts the third call's token ahead of the second's, and the repeated
        // "x86" appears only once.
        NativeLibLoader.addAbiCandidate(abis, "x86");
        NativeLibLoader.addAbiCandidate(abis, ARMEABI);
        NativeLibLoader.addAbiCandidate(abis, ARMEABI_V7A);
        NativeLibLoader.addAbiCandidate(abis, "x86");
        assertEquals(Arrays.asList("x86", ARMEABI_V7A, ARMEABI), abis);
    }

    @Test
    public void loadLibraryTriesEveryFallbackThenRethrowsTheFirstError() {
        // All fallbacks fail here, and the error that escapes still names the requested library.
        UnsatisfiedLinkError error = assertThrows(UnsatisfiedLinkError.class, () -> NativeLibLoader.loadLibrary(app, "absent"));
        assertTrue(error.getMessage().contains("absent"));
        // The machine's executable is named by a hidden string, so it is never read and the
        // fallback ABI is logged.
        assertTrue(ShadowLog.getLogsForTag(LOG_TAG).stream().anyMatch(log -> log.msg.equals(MACHINE_FALLBACK)));
    }

    @Test
    public void loadLibraryFailsWhenTheLibraryFoundCannotBeLoaded() throws IOException {
        // Pointing the native library directory at the temp folder makes the file named by
        // LIB_FILE discoverable, but a one-byte file cannot be loaded, so the call still throws.
        app.getApplicationInfo().nativeLibraryDir = folder.getRoot().getPath();
        File found = new File(folder.getRoot(), LIB_FILE);
        Files.write(found.toPath(), new byte[] {1});
        assertThrows(UnsatisfiedLinkError.class, () -> NativeLibLoader.loadLibrary(app, "absent"));
        // Rewriting the same file as a zip archive with an unrelated entry does not make it
        // loadable either.
        zip(found, "other", new byte[] {1});
        assertThrows(UnsatisfiedLinkError.class, () -> NativeLibLoader.loadLibrary(app, "absent"));
    }

    @Test
    public void loadLibraryRejectsANullContextAndAnInvalidName() {
        // A null context is reported as UnsatisfiedLinkError rather than any other exception type.
        assertThrows(UnsatisfiedLinkError.class, () -> NativeLibLoader.loadLibrary(null, "risk"));
        UnsatisfiedLinkError error = assertThrows(UnsatisfiedLinkError.class,
                () -> NativeLibLoader.loadLibrary(app, "a" + REJECTED_PART + "b"));
        // The message is REJECTED_MESSAGE followed directly by the rejected name, with no
        // separator.
        assertEquals(REJECTED_MESSAGE + "a" + REJECTED_PART + "b", error.getMessage());
    }

    @Test
    public void handleInvocationExceptionRethrowsFiltersOrSwallows() throws Throwable {
        // The singleton is shared by all tests, so the finally block resets its filter to null.
        RiskSdkImpl sdk = RiskSdkImpl.instance;
        Method run = Runnable.class.getMethod("run");
        Method located = LocationListener.class.getMethod("onLocationChanged", Location.class);
        IllegalStateException cause = new IllegalStateException();
        try {
            // With no filter, the wrapped cause itself is rethrown, and AbstractMethodError is
            // swallowed with a null result for onLocationChanged but rethrown for Runnable.run.
            sdk.exceptionFilter = null;
            assertSame(cause, assertThrows(IllegalStateException.class,
                    () -> sdk.handleInvocationException(new InvocationTargetException(cause), null, null, run, null)));
            assertNull(sdk.handleInvocationException(new InvocationTargetException(new AbstractMethodError()), null, null, located, null));
            assertThrows(AbstractMethodError.class,
                    () -> sdk.handleInvocationException(new InvocationTargetException(new AbstractMethodError()), null, null, run, null));

            // A filter's returned throwable is what gets thrown, and here it wraps the original
            // cause.
            sdk.exceptionFilter = (throwable, proxy, target, method, args) -> new IOException(throwable);
            assertSame(cause, assertThrows(IOException.class,
                    () -> sdk.handleInvocationException(new InvocationTargetException(cause), null, null, run, null)).getCause());
            // A filter that returns null makes the call swallow the exception and return null.
            sdk.exceptionFilter = (throwable, proxy, target, method, args) -> null;
            assertNull(sdk.handleInvocationException(new InvocationTargetException(cause), null, null, run, null));
        } finally {
            sdk.exceptionFilter = null;
        }
    }

    @Test
    public void networkProbeReadersNeedTheirPermission() {
        // Without permissions, every reader gives an empty string for slot 0.
        assertEquals("", NetworkProbe.readSlotCode(0));
        assertEquals("", NetworkProbe.readSlotAttribute(0));
        assertEquals("", NetworkProbe.readFlaggedValueSecondary(0));
        assertEquals("", NetworkProbe.getSlotLabel(0));
        assertEquals("", NetworkProbe.getNetworkTypeName(0));
        shadowOf(app).grantPermissions(ACCESS_NETWORK_STATE);
        // The connectivity service's name is an opaque token here, so no manager answers: unknown.
        assertEquals(UNKNOWN_NETWORK, NetworkProbe.getNetworkTypeName(0));
        shadowOf(app).grantPermissions(READ_PHONE_STATE);
        // This device's TelephonyManager gives no SIM state, so the slot isn't ready.
        assertEquals("", NetworkProbe.readSlotCode(0));
    }

    @Test
    public void reflectiveCallsReturnNullOnAnyFailure() {
        // invokeMethod returns the boxed result, so length gives Integer 3, and invokeIntMethod
        // passes one int argument, so charAt(1) gives Character 'b'.
        assertEquals(3, NetworkProbe.invokeMethod("abc", "length"));
        assertEquals('b', NetworkProbe.invokeIntMethod("abc", "charAt", 1));
        // A null target, a missing method and a call that throws, such as charAt(5) on a
        // three-letter string, each yield null instead of an exception.
        assertNull(NetworkProbe.invokeMethod(null, "length"));
        assertNull(NetworkProbe.invokeIntMethod(null, "charAt", 1));
        assertNull(NetworkProbe.invokeMethod("abc", "noSuchMethod"));
        assertNull(NetworkProbe.invokeIntMethod("abc", "charAt", 5));
        // No slot id can be resolved for slot 0 here, so the reader's -1 result is expected.
        assertEquals(-1, NetworkProbe.resolveSlotId(0));
    }
}
