/*
 * Decides whether a file is one of a fixed set of known archives by checking one zip entry against
 * a table of CRC and hash pairs. The static initializer fills entries with ApkHashEntry rows, each
 * pairing a CRC with a string from StringDecoder.decode. isKnownApk then opens the file as a zip
 * and compares the entry's stored CRC with each row. Only for rows that match does it stream the
 * entry through HashAccumulator and compare the digest with that row's hex string. Class
 * initialization fills the table before isKnownApk can run.
 */
package com.dx.mobile.risk.collect;

import com.dx.mobile.risk.collect.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ApkChecker {

    /**
     * Source of every table hash and of the entry name, read only through StringDecoder.decode;
     * its second argument here is always 22, the length of the literal, XORed with a constant.
     */
    private static final String encodedStrings =
            "QTQzNEY1QjU2NzIyN0VCQjZGMzk3MEI1MzNFQTc4RkU=~NzA1MjYwMDY2QTM5NTlGMzMyMUYxRjg4Qzc4OTEyMzE=~NkZDQzBGMDg1RDA3RDlGNjM2REFDMkNBMzgwNDRDNjE=~RTRENTRBQ0YwQzFGNjRDNUExMUI2NjE3NTlERjExOTQ=~RkYzMzhEOUY5OTkxNTgxMTBGNDU3MTg4QTBDRDA1N0I=~N0I2MzZCODg4MENFRTg2MkVDNjhEQjg5MTczNkNGRjE=~NjcyRkU4QTY5MEE2NzI2Mjc0RjZENkFGM0IzRTg0Nzc=~MzhBQTJBREEwQkNBNDgxNTQwNkI2QThGQTc3NDI3Q0I=~OTRDODcxMTJGNkM1MUIzOEVEMzg2MzA5MEE0RDJFODY=~NkYzOTU1MDIxQTU3QTIyOEEzQkJGNUZGNTE2RTVCMEU=~NkM1RTMyNUVBNjdFNTkyODRCNUQwOTE5OUQ4Q0NGRjg=~M0I3MzNGMEJBOTc1NzE4NEE2MTZFNkYxNTY4RDI1MjM=~OUM5MUIyNUIxMzcwM0M0REI1NzRFMTlBQTA4Rjg4NTc=~QzQ4MjcyOTVBN0QzOTY5ODYwNjk0MERBMDgyNDcyNDU=~QzczMEU3RTlENjA2MzJGOTUxQjUzMTQyOTBBRkZFRUE=~QzIxREY1M0ZEMjM1MEQxOURFQTAzOUIxRUZFMjZEQUE=~Y2xhc3Nlcy5kZXg=~";

    /**
     * Public and mutable, so rows added before isKnownApk runs take part in the lookup, and rows
     * are tried in insertion order.
     */
    public static List<ApkHashEntry> entries;

    static {
        entries = new ArrayList<>();
        // Each row's hash must be an even-length hex string, because isKnownApk parses it two
        // characters per byte; its int is compared with the zip entry's CRC cast to int.
        entries.add(new ApkHashEntry(290229716, StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/r".length() ^ 0x260).toString()));
        entries.add(new ApkHashEntry(736473481, StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/r".length() ^ 0x17e).toString()));
        entries.add(new ApkHashEntry(-2015207750, StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/r".length() ^ 0x16).toString()));
        entries.add(new ApkHashEntry(1228936444, StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/r".length() ^ 0x2b5).toString()));
        entries.add(new ApkHashEntry(1541537644, StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/r".length() ^ 0x1f9).toString()));
        entries.add(new ApkHashEntry(-696269924, StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/r".length() ^ 0xf7).toString()));
        entries.add(new ApkHashEntry(205737735, StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/r".length() ^ 0x4c).toString()));
        entries.add(new ApkHashEntry(-2142773449, StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/r".length() ^ 0x3b).toString()));
        entries.add(new ApkHashEntry(-137042922, StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/r".length() ^ 0x20a).toString()));
        entries.add(new ApkHashEntry(1089514251, StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/r".length() ^ 0x183).toString()));
        entries.add(new ApkHashEntry(-1894885758, StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/r".length() ^ 0x91).toString()));
        entries.add(new ApkHashEntry(1341704396, StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/r".length() ^ 0x1d4).toString()));
        entries.add(new ApkHashEntry(-720384037, StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/r".length() ^ 0x12d).toString()));
        entries.add(new ApkHashEntry(-2095266636, StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/r".length() ^ 0xa2).toString()));
        entries.add(new ApkHashEntry(-1986761981, StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/r".length() ^ 0x118).toString()));
        entries.add(new ApkHashEntry(736473481, StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/r".length() ^ 0x17e).toString()));
        entries.add(new ApkHashEntry(993117216, StringDecoder.decode(encodedStrings, "com/dx/mobile/risk/a/r".length() ^ 0x25f).toString()));
    }

    public static boolean isKnownApk(File file) throws IOException {
        // Files outside 10240 to 102400 bytes (10 KiB to 100 KiB) return false without being
        // opened, so very small or large APKs are never parsed.
        if (file.length() >= 10240 && file.length() <= 102400) {
            try (ZipFile zipFile = new ZipFile(file)) {
                // A file that is not a valid zip throws from the ZipFile constructor, and that
                // IOException reaches the caller rather than yielding false.
                ZipEntry entry = zipFile.getEntry(StringDecoder.decode(encodedStrings,
                        "com/dx/mobile/risk/a/r".length() ^ 0x2c6).toString());
                // A missing entry means no match; getSize returns -1 when the size is unknown,
                // which passes this 5 MiB cap.
                if (entry == null || entry.getSize() > 5 * 1024 * 1024) {
                    return false;
                }
                // The CRC comes from zip metadata, so this cheap filter avoids hashing unless some
                // row shares it; the long is cut to its low 32 bits to match the int field.
                int crc = (int) entry.getCrc();
                for (ApkHashEntry apkEntry : entries) {
                    if (apkEntry.crc == crc) {
                        // A fresh stream and accumulator per matching row, so each row with the
                        // same CRC hashes the entry from the start.
                        try (InputStream is = zipFile.getInputStream(entry)) {
                            HashAccumulator accumulator = new HashAccumulator();
                            byte[] buffer = new byte[1024];

                            int bytesRead;
                            // Reads until read returns -1; wrapping only bytesRead bytes keeps
                            // stale buffer bytes from a short final read out of the digest.
                            for (bytesRead = is.read(buffer, 0, buffer.length); bytesRead > -1; bytesRead = is.read(buffer, 0, buffer.length)) {
                                accumulator.update(ByteBuffer.wrap(buffer, 0, bytesRead));
                            }

                            byte[] digest = accumulator.digest();
                            String expectedHex = apkEntry.hash;
                            byte[] expectedHash = new byte[expectedHex.length() / 2];

                            // Two hex characters make one byte, high nibble first: "A4" gives (10
                            // << 4) + 4 = 164, which the cast stores as -92.
                            for (int i = 0; i < expectedHex.length(); i += 2) {
                                expectedHash[i / 2] = (byte) (
                                        (Character.digit(expectedHex.charAt(i), 16) << 4)
                                                + Character.digit(expectedHex.charAt(i + 1), 16)
                                );
                            }

                            // On a mismatch the loop moves on, since another row may share the
                            // same CRC.
                            if (Arrays.equals(expectedHash, digest)) {
                                return true;
                            }
                        }
                    }
                }

                // Reached when no row matched both CRC and digest.
                return false;
            }
        } else {
            return false;
        }
    }
}
