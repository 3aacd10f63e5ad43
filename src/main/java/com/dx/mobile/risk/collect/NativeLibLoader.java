/*
 * Loads a native library, falling back step by step when the platform loader fails. loadLibrary
 * first tries System.loadLibrary, then a copy in the app's native library directory or one the
 * class loader can find, and finally extracts the library from the app's archives for each
 * candidate ABI and loads it. Extraction goes through extractEntry, which writes into the app data
 * directory under a name carrying a hash of the entry's metadata, reuses an existing file of that
 * name, and removes older copies. All literal strings come from one delimited table, decoded on
 * use by index.
 */
package com.dx.mobile.risk.collect;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class NativeLibLoader {

    /**
     * Delimited table read by StringDecoder.Core.Table.decode; each index below is a constant
     * XORed with the length of a fixed string.
     */
    private static final String encodedTable = "bGli~JXMhL2xpYi9hcm02NC12OGEvbGliJXMuc28=~LnNv~RFhSaXNr~ZmFpbCB0byBleHRyYWN0IG00~YXJtZWFiaQ==~Y29udGV4dCBpcyBudWxs~bGliJXMuc28=~SDE3MTk1NTk1NTUyNzYxMzI1NTI3NjgyMDkxODM5MzAy~eDg2XzY0~ZmFpbCBsb2FkIA==~YXJtZWFiaS12N2E=~L3Byb2Mvc2VsZi9leGU=~Xw==~bTI=~bTQ=~VVRGLTg=~dG1wX3Jpc2s=~IS8=~Lw==~JXNISEhIJTA4eCUwOHglMDh4~cg==~Z2V0IG1hY2hpbmUgYWJpIGVycm9yLCB0cnkgYXJt~Y29kZV9jYWNoZS9saWJfcmlza18lc18lcy9saWIlc18lMDh4LnNv~eDg2~bGliL2FybTY0LXY4YS9saWIlcy5zbw==~bGliTmFtZSBpcyBub3QgdmFsaWRhdGUg~bGliLyVzL2xpYiVzLnNv~YXJtNjQtdjhh~";

    /**
     * Load a native library with the given Context. If needed, this method will unpack
     * native libraries from the app APK to the filesystem in order to load it.
     *
     * @param context Application context
     * @param libName native library name to load
     * @throws LinkageError if the library cannot be found.
     */
    public static void loadLibrary(Context context, String libName) throws LinkageError {
        // A null context is rejected before anything else, because every fallback below needs
        // getApplicationInfo().
        if (context == null) throw new UnsatisfiedLinkError(StringDecoder.Core.Table.decode(encodedTable, 72 ^ "com/dx/mobile/risk/a/a".length()).toString());

        // A name containing the decoded table entry is refused with an error naming the library,
        // so it is never formatted into a path.
        if (libName.contains(StringDecoder.Core.Table.decode(encodedTable, 257 ^ "com/dx/mobile/risk/a/a".length()).toString())) {
            throw new UnsatisfiedLinkError(StringDecoder.Core.Table.decode(encodedTable, 424 ^ "com/dx/mobile/risk/a/a".length()).toString() + libName);
        }

        // The LinkageError from this first attempt is kept as e and rethrown at the end if no
        // fallback succeeds, so callers see the platform loader's own error.
        try {
            // Attempt 1: load library normally
            System.loadLibrary(libName);
            return;

        } catch (LinkageError e) {

            // Attempt 2: load library directly from the filesystem,
            // if it was already extracted there
            File libFile = new File(context.getApplicationInfo().nativeLibraryDir,
                    String.format(StringDecoder.Core.Table.decode(encodedTable, 101 ^ "com/dx/mobile/risk/a/a".length()).toString(), libName));
            // Only when the expected file is absent does the class loader's findLibrary get asked;
            // a result containing the decoded entry is ignored and the missing file stays in
            // place.
            if (!libFile.exists()) {
                try {
                    ClassLoader classLoader = NativeLibLoader.class.getClassLoader();
                    if (classLoader instanceof BaseDexClassLoader) {
                        String libFileName = ((BaseDexClassLoader) classLoader).findLibrary(libName);
                        if (libFileName != null && !libFileName.contains(StringDecoder.Core.Table.decode(encodedTable, 260 ^ "com/dx/mobile/risk/a/a".length()).toString())) {
                            libFile = new File(libFileName);
                        }
                    }
                } catch (Exception ignore) {}
            }

            // If a file was found but fails to load, extraction from the archives is not tried;
            // control falls through to rethrow e.
            if (libFile.exists()) {
                try {
                    loadFromFile(context, libName, libFile, null);
                    return;
                } catch (LinkageError ignore) {}
            } else {
                // Candidate ABIs are ordered with the detected machine architecture first, then
                // the device's supported ABIs, with duplicates dropped by addAbiCandidate.
                List<String> abis = new ArrayList<>();
                String machine = null;
                try {
                    machine = detectMachineArch();
                } catch (Exception ignore) {}

                // Detection returns null for an unrecognised machine code and leaves it null if
                // reading failed, so both cases log and fall back to a default table entry.
                if (machine == null) {
                    Log.e(StringDecoder.Core.Table.decode(encodedTable, 57 ^ "com/dx/mobile/risk/a/a".length()).toString(), StringDecoder.Core.Table.decode(encodedTable, 300 ^ "com/dx/mobile/risk/a/a".length()).toString());
                    machine = StringDecoder.Core.Table.decode(encodedTable, 209 ^ "com/dx/mobile/risk/a/a".length()).toString();
                }
                addAbiCandidate(abis, machine);

                for (String abi : getSupportedAbis()) {
                    addAbiCandidate(abis, abi);
                }

                // Each ABI is tried in order and the first successful load returns; a missing
                // entry moves on, a failed load is skipped silently and any other exception is
                // logged before the next ABI.
                for (String abi : abis) {

                    // Attempt 3: load library from APK
                    try {
                        File nativeFile = extractFromApks(context, libName, abi);
                        if (nativeFile == null || !nativeFile.exists()) continue;
                        loadFromFile(context, libName, nativeFile, abi);
                        return;
                    } catch (LinkageError ignore) {
                    } catch (Exception ex) {
                        Log.e(StringDecoder.Core.Table.decode(encodedTable, 57 ^ "com/dx/mobile/risk/a/a".length()).toString(), StringDecoder.Core.Table.decode(encodedTable, 160 ^ "com/dx/mobile/risk/a/a".length()).toString(), ex);
                    }

                }
            }

            throw e;
        }
    }

    /**
     * Searches the base archive and, on API 21 and later, any split archives, for the library
     * entry under the given ABI, and extracts it into the data directory.
     */
    public static File extractFromApks(Context context, String libName, String abi) throws IOException {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        String dataDirPath = applicationInfo.dataDir;
        List<File> apks = new ArrayList<>();
        apks.add(new File(applicationInfo.sourceDir));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && applicationInfo.splitSourceDirs != null) {
            for (String split : applicationInfo.splitSourceDirs) {
                apks.add(new File(split));
            }
        }
        String relPath = String.format(StringDecoder.Core.Table.decode(encodedTable, 457 ^ "com/dx/mobile/risk/a/a".length()).toString(), abi, libName);
        return extractEntry(apks, relPath, new File(dataDirPath), StringDecoder.Core.Table.decode(encodedTable, 228 ^ "com/dx/mobile/risk/a/a".length()).toString(), abi, libName);
    }

    /**
     * On API 23 and later, first tries System.load on a path formatted from the file's absolute
     * path and the library name; failing that, or on older releases, it extracts from the file and
     * loads the extracted copy.
     */
    public static void loadFromFile(Context context, String libName, File file, String abi) throws LinkageError {
        // Attempt 1: direct load from File
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String libPath = String.format(StringDecoder.Core.Table.decode(encodedTable, 19 ^ "com/dx/mobile/risk/a/a".length()).toString(), file.getAbsolutePath(), libName);
            try {
                System.load(libPath);
                return;
            } catch (LinkageError ignore) {}
        }

        // Attempt 2: extract to app folder and then load
        try {
            File nativeFile = extractFromFile(context, file, libName, abi);
            // A null result means the file has no matching entry; this error is thrown inside the
            // try, and being a LinkageError rather than an Exception it is not wrapped below.
            if (nativeFile == null) throw new UnsatisfiedLinkError(StringDecoder.Core.Table.decode(encodedTable, 46 ^ "com/dx/mobile/risk/a/a".length()).toString());
            // A LinkageError from this load, or from a missing entry, is not an Exception, so it
            // is not caught below and reaches the caller.
            System.load(nativeFile.getAbsolutePath());
        } catch (Exception e) {
            // Any Exception from extraction, such as an IOException opening the file as an
            // archive, is logged and rethrown as UnsatisfiedLinkError with the original as its
            // cause.
            Log.w(StringDecoder.Core.Table.decode(encodedTable, 57 ^ "com/dx/mobile/risk/a/a".length()).toString(), StringDecoder.Core.Table.decode(encodedTable, 46 ^ "com/dx/mobile/risk/a/a".length()).toString(), e);
            throw (UnsatisfiedLinkError) new UnsatisfiedLinkError(StringDecoder.Core.Table.decode(encodedTable, 46 ^ "com/dx/mobile/risk/a/a".length()).toString()).initCause(e);
        }
    }

    /**
     * Treats the given file as the only archive and looks up an entry path built from the library
     * name alone, so abi only affects the output file name; abi may be null, as when called from
     * the first fallback.
     */
    public static File extractFromFile(Context context, File file, String libName, String abi) throws IOException {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        String dataDirPath = applicationInfo.dataDir;
        List<File> apks = Arrays.asList(new File[] { file });
        String relPath = String.format(StringDecoder.Core.Table.decode(encodedTable, 395 ^ "com/dx/mobile/risk/a/a".length()).toString(), libName);
        return extractEntry(apks, relPath, new File(dataDirPath), StringDecoder.Core.Table.decode(encodedTable, 225 ^ "com/dx/mobile/risk/a/a".length()).toString(), abi, libName);
    }

    /**
     * Adds an ABI once, with a pairing rule: one table entry is rewritten to a second, and
     * whenever that second entry is newly added the first is appended right after it. For example,
     * an empty list given the first entry ends up holding the second then the first. abi must be
     * non-null.
     */
    public static void addAbiCandidate(List<String> abis, String abi) {
        if (abi.equals(StringDecoder.Core.Table.decode(encodedTable, 71 ^ "com/dx/mobile/risk/a/a".length()).toString())) abi = StringDecoder.Core.Table.decode(encodedTable, 209 ^ "com/dx/mobile/risk/a/a".length()).toString();
        if (!abis.contains(abi)) {
            abis.add(abi);

            if (abi.equals(StringDecoder.Core.Table.decode(encodedTable, 209 ^ "com/dx/mobile/risk/a/a".length()).toString())) {
                abis.add(StringDecoder.Core.Table.decode(encodedTable, 71 ^ "com/dx/mobile/risk/a/a".length()).toString());
            }
        }
    }

    /**
     * Returns the extracted file from the first archive that holds the entry, or null if none
     * does; an archive that cannot be opened throws IOException and stops the search.
     */
    public static File extractEntry(List<File> apks, String zipfileEntryPath, File targetDir, String fileId, String abi, String libName) throws IOException {
        for (File apk : apks) {
            ZipFile zip = new ZipFile(apk);
            try {
                ZipEntry zipEntry = zip.getEntry(zipfileEntryPath);
                if (zipEntry == null) continue;
                // The key string combines the entry's time, CRC and size, so a changed entry
                // yields a different hash and therefore a new output file name.
                String toChecksum = String.format(StringDecoder.Core.Table.decode(encodedTable, 266 ^ "com/dx/mobile/risk/a/a".length()).toString(), StringDecoder.Core.Table.decode(encodedTable, 150 ^ "com/dx/mobile/risk/a/a".length()).toString(), zipEntry.getTime(), zipEntry.getCrc(), zipEntry.getSize());
                // Stays 666 if the encoding lookup throws, in which case all versions share one
                // file name.
                int hashCode = 666;
                try {
                    byte[] input = toChecksum.getBytes(StringDecoder.Core.Table.decode(encodedTable, 234 ^ "com/dx/mobile/risk/a/a".length()).toString());

                    // Hash follows the 32-bit MurmurHash2 layout: 4-byte little-endian blocks
                    // mixed in, then the tail and a final avalanche.
                    int H = 0x9747b28c ^ input.length;
                    int length = input.length / 4;
                    for (int i = 0; i < length; i++) {
                        int j = i * 4;
                        int k = (input[j + 0] & 0xff) + ((input[j + 1] & 0xff) << 8) + ((input[j + 2] & 0xff) << 16) + ((input[j + 3] & 0xff) << 24);
                        k *= 0x5bd1e995;
                        k ^= k >>> 24;
                        k *= 0x5bd1e995;
                        H *= 0x5bd1e995;
                        H ^= k;
                    }
                    int off = length * 4;
                    // Cases fall through on purpose; for a 10-byte input two blocks cover bytes 0
                    // to 7, off is 8, and case 2 mixes byte 9 then case 1 mixes byte 8 and
                    // multiplies.
                    switch (input.length % 4) {
                        case 3:
                            H ^= (input[off + 2] & 0xff) << 16;
                        case 2:
                            H ^= (input[off + 1] & 0xff) << 8;
                        case 1:
                            H ^= (input[off] & 0xff);
                            H *= 0x5bd1e995;
                    }
                    H ^= H >>> 13;
                    H *= 0x5bd1e995;
                    H ^= H >>> 15;

                    hashCode = H;
                } catch (UnsupportedEncodingException ignore) {
                }

                File outputFile = new File(targetDir, String.format(StringDecoder.Core.Table.decode(encodedTable, 373 ^ "com/dx/mobile/risk/a/a".length()).toString(), fileId, abi, libName, hashCode));
                // An existing file with the same hashed name is taken as already extracted and
                // returned without rewriting.
                if (outputFile.exists()) {
                    return outputFile;
                }

                outputFile.getParentFile().mkdirs();
                // Data is written to a temporary file in the same directory and renamed
                // afterwards, so a partly copied library never appears under the final name.
                File tempFile = File.createTempFile(StringDecoder.Core.Table.decode(encodedTable, 275 ^ "com/dx/mobile/risk/a/a".length()).toString(), StringDecoder.Core.Table.decode(encodedTable, 60 ^ "com/dx/mobile/risk/a/a".length()).toString(), outputFile.getParentFile());
                InputStream input = zip.getInputStream(zipEntry);
                OutputStream output = null;
                try {
                    output = new FileOutputStream(tempFile);
                    byte[] buffer = new byte[4096];
                    int length;
                    while ((length = input.read(buffer)) > 0) {
                        output.write(buffer, 0, length);
                    }
                } finally {
                    if (output != null) output.close();
                    input.close();
                }
                tempFile.renameTo(outputFile);
                try {
                    // Cleanup failures are ignored because the new copy is already in place and
                    // usable.
                    deleteOldCopies(outputFile.getParentFile(), libName, outputFile.getName());
                } catch (Exception ignore) {
                }
                return outputFile;
            } finally {
                zip.close();
            }
        }
        return null;
    }

    /**
     * Deletes regular files in dir whose names start with a prefix built around libName and end
     * with the same suffix as the temporary files, except the name given as keep; a null listing
     * deletes nothing.
     */
    public static void deleteOldCopies(File dir, String libName, String keep) throws IOException {
        final String prefix = StringDecoder.Core.Table.decode(encodedTable, 22 ^ "com/dx/mobile/risk/a/a".length()).toString() + libName + StringDecoder.Core.Table.decode(encodedTable, 251 ^ "com/dx/mobile/risk/a/a".length()).toString();

        File[] fileList = dir.listFiles();
        if (fileList != null) {
            for (File f : fileList) {
                if (!f.isFile()) continue;
                String name = f.getName();
                if (name.equals(keep)) continue;
                if (!name.endsWith(StringDecoder.Core.Table.decode(encodedTable, 60 ^ "com/dx/mobile/risk/a/a".length()).toString())) continue;
                if (!name.startsWith(prefix)) continue;
                f.delete();
            }
        }
    }

    /**
     * Reads the byte at offset 18 of a file opened through table entries and maps four known
     * machine codes to ABI names; any other value, including -1 at end of file, gives null.
     */
    public static String detectMachineArch() throws IOException {
        File file = new File(StringDecoder.Core.Table.decode(encodedTable, 206 ^ "com/dx/mobile/risk/a/a".length()).toString());
        RandomAccessFile raf = new RandomAccessFile(file, StringDecoder.Core.Table.decode(encodedTable, 291 ^ "com/dx/mobile/risk/a/a".length()).toString());
        try {

            // Seek offset e_machine field in ELF header
            raf.seek(18);

            String machine = null;
            // Only one byte of the two-byte e_machine field is read, which is enough for the four
            // codes handled here.
            switch (raf.read()) {
                case 0x3E: machine = StringDecoder.Core.Table.decode(encodedTable, 187 ^ "com/dx/mobile/risk/a/a".length()).toString(); break;
                case 0x28: machine = StringDecoder.Core.Table.decode(encodedTable, 209 ^ "com/dx/mobile/risk/a/a".length()).toString(); break;
                case 0xB7: machine = StringDecoder.Core.Table.decode(encodedTable, 482 ^ "com/dx/mobile/risk/a/a".length()).toString(); break;
                case 0x03: machine = StringDecoder.Core.Table.decode(encodedTable, 398 ^ "com/dx/mobile/risk/a/a".length()).toString(); break;
            }
            return machine;

        } finally {
            raf.close();
        }
    }

    /**
     * Prefers Build.SUPPORTED_ABIS on API 21 and later when it is non-empty; otherwise returns
     * CPU_ABI, followed by CPU_ABI2 only when that is non-empty.
     */
    public static String[] getSupportedAbis() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String[] supportedAbis = Build.SUPPORTED_ABIS;
            if (supportedAbis.length > 0) {
                return supportedAbis;
            }
        }

        // Deprecated API
        String abi2 = Build.CPU_ABI2;
        if (!TextUtils.isEmpty(abi2)) {
            return new String[] { Build.CPU_ABI, abi2 };
        } else {
            return new String[] { Build.CPU_ABI };
        }
    }

}
