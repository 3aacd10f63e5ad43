/*
 * Base for Robolectric tests: before each test it clears RiskSdkImpl.initialized so that
 * initialize runs its full setup again against the current application, and it offers a temporary
 * folder and a helper that writes a zip with one entry.
 */
package com.dx.mobile.risk;

import android.app.Application;

import com.dx.mobile.risk.collect.RiskSdkImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts each test with the SDK freshly initialized on Robolectric's application. */
@RunWith(RobolectricTestRunner.class)
public abstract class InitializedSdk {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected Application app;
    protected RiskSdk sdk;

    @Before
    public void initialize() {
        app = RuntimeEnvironment.getApplication();
        // Without this reset initialize would skip its checks and setup, as RiskSdkTest shows for
        // a second call.
        RiskSdkImpl.initialized = false;
        sdk = RiskSdkImpl.initialize(app);
    }

    /** Writes an archive holding one entry. */
    protected static File zip(File file, String name, byte[] data) throws IOException {
        // Closing the stream writes the zip's central directory, which ZipFile needs to read the
        // file.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(name));
            out.write(data);
            out.closeEntry();
        }
        return file;
    }
}
