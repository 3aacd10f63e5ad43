/*
 * Tests DeviceInfo, WifiInfoCollector, NetworkProbe and ZipLookup on Robolectric's shadowed device
 * after a fresh initialize. Shadows set the Wi-Fi connection, extra displays and interactivity so
 * each result can be compared with known values, and temporary zip files feed ZipLookup. Several
 * checks also read the static fields that the collectors leave behind.
 */
package com.dx.mobile.risk.collect;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.display.DisplayManager;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.PowerManager;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.dx.mobile.risk.InitializedSdk;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowWifiInfo;

public class CollectorsTest extends InitializedSdk {
    @Test
    public void deviceCollectorsReadTheRunningDevice() throws Exception {
        // The managers are set during initialize, and NetworkProbe shares the same
        // TelephonyManager instance.
        assertNotNull(DeviceInfo.wifiManager);
        assertNotNull(DeviceInfo.telephonyManager);
        assertSame(DeviceInfo.telephonyManager, NetworkProbe.telephonyManager);

        JSONObject json = new JSONObject();
        // fillJson fills the given object in place and keeps that same object.
        DeviceInfo.fillJson(json);
        assertSame(json, DeviceInfo.deviceJson);
        assertTrue(json.getString("device").contains(Build.MODEL));
        // hardware begins with Build.HARDWARE and a comma, the first of its three fields.
        assertTrue(json.getString("hardware").startsWith(Build.HARDWARE + ","));
        assertTrue(json.getString("system").endsWith(Build.FINGERPRINT));
        assertEquals(Build.VERSION.RELEASE, DeviceInfo.osVersion);
        // kernel holds the first line of /proc/version on the machine running the test, read here
        // directly, so the test needs that file to exist.
        assertEquals(Files.readAllLines(Paths.get("/proc/version")).get(0), json.getString("kernel"));
        assertTrue(json.getString("software").startsWith(app.getPackageName() + ","));
        assertTrue(json.getString("environment").startsWith("rooted=" + DeviceInfo.rooted + ","));

        // The SDK property is served by Robolectric's system properties.
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), DeviceInfo.lookup("ro.build.version.sdk"));
        // An unknown property gives the empty string, yet it is still cached.
        assertEquals("", DeviceInfo.lookup("no.such.property"));
        assertTrue(DeviceInfo.infoCache.containsKey("no.such.property"));

        // With the power shadow set to non-interactive, checkState reports false.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        assertFalse(DeviceInfo.checkState());
        assertTrue(DeviceInfo.checkContext(app));
        assertFalse(DeviceInfo.checkContext(null));

        Location location = new Location("gps");
        location.setLatitude(31.5);
        assertEquals(31.5, DeviceInfo.locationToJson(location).getDouble("latitude"), 0);
        assertNull(DeviceInfo.locationToJson(null));

        JSONObject values = new JSONObject();
        // A null value and an empty string are both skipped, so only c is written.
        DeviceInfo.putValue(values, "a", null);
        DeviceInfo.putString(values, "b", "");
        DeviceInfo.putString(values, "c", "x");
        assertEquals("{\"c\":\"x\"}", values.toString());
    }

    @Test
    public void addValuesNeedsAKeyAndBytesToStringHasTwoModes() throws Exception {
        Set<String> set = new HashSet<>();
        // Each value becomes one key=value entry in the set.
        DeviceInfo.addValues(set, "k", "1", "2");
        assertEquals(new HashSet<>(Arrays.asList("k=1", "k=2")), set);
        // An empty key throws the checked CollectException through the bridge unwrapped.
        assertThrows(CollectException.class, () -> DeviceInfo.addValues(set, "", "3"));

        byte[] bytes = "Ok".getBytes(StandardCharsets.UTF_8);
        assertEquals("Ok", DeviceInfo.bytesToString(bytes, 0));
        // Mode 1 gives lowercase hex: "Ok" is the bytes 0x4f 0x6b.
        assertEquals("4f6b", DeviceInfo.bytesToString(bytes, 1));
    }

    @Test
    public void checkDisplaysAddsEachSecondDisplayOnce() {
        DisplayManager manager = app.getSystemService(DisplayManager.class);
        Set<String> names = new HashSet<>();
        // Only the default display exists at first, so nothing is added.
        assertFalse(DeviceInfo.checkDisplays(manager, names));
        // The qualifier string sets the new display's size.
        int id = ShadowDisplayManager.addDisplay("w100dp-h200dp");
        assertTrue(DeviceInfo.checkDisplays(manager, names));
        assertEquals(new HashSet<>(Arrays.asList(manager.getDisplay(id).getName())), names);
        // The same display again adds nothing, so the result is false.
        assertFalse(DeviceInfo.checkDisplays(manager, names));
        // True because at least one display is on.
        assertTrue(DeviceInfo.checkDisplay(manager));
    }

    @Test
    public void wifiCollectorsReadTheConnection() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The address is stored as the packed int that getWifiIp turns back into dotted form.
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.4.21"));
        shadowOf(info).setMacAddress("a4:5e:60:c1:02:9f");
        shadowOf(info).setBSSID("a4:5e:60:c1:02:00");
        shadowOf(info).setRssi(-60);
        // From here on, DeviceInfo.wifiManager returns this connection info.
        shadowOf(DeviceInfo.wifiManager).setConnectionInfo(info);

        assertEquals("192.168.4.21", WifiInfoCollector.getWifiIp());
        assertEquals("a4:5e:60:c1:02:9f", WifiInfoCollector.getWifiMacAddress());
        String description = WifiInfoCollector.describeWifi(info);
        // describeWifi joins SSID, BSSID and RSSI with commas; the SSID is taken from info, since
        // its default text is set by the shadow.
        assertEquals(info.getSSID() + ",a4:5e:60:c1:02:00,-60", description);
        Map<String, String> details = WifiInfoCollector.getWifiDetails();
        assertEquals("a4:5e:60:c1:02:9f", details.get("mac"));
        assertEquals("192.168.4.21", details.get("ip"));
        assertEquals(description, details.get("description"));
    }

    @Test
    public void isValidMacTakesSixHexPairsThatMeanSomething() {
        assertTrue(WifiInfoCollector.isValidMac("A4:5e:60:c1:02:9F"));
        for (String bad : new String[]{null, "", "a4:5e:60:c1:02", "a4-5e-60-c1-02-9f", "g4:5e:60:c1:02:9f",
                "00:00:00:00:00:00", "02:00:00:00:00:00"}) {
            // The bad input is passed as the message, so a failure names it.
            assertFalse(bad, WifiInfoCollector.isValidMac(bad));
        }
    }

    @Test
    public void zipLookupNamesEntriesAndResolvesPaths() throws Exception {
        File first = zip(folder.newFile("a.zip"), "lib/a.so", new byte[1]);
        File second = zip(folder.newFile("b.zip"), "res/b.xml", new byte[1]);
        // Entry names from both archives are merged into one set.
        assertEquals(new HashSet<>(Arrays.asList("lib/a.so", "res/b.xml")), ZipLookup.collectNames(Arrays.asList(first, second)));

        // The root is taken in canonical form too, so a temporary folder reached through a symlink
        // still compares equal.
        String dir = folder.getRoot().getCanonicalPath();
        // The sub/.. step is removed, so the result names the file directly in the folder.
        assertEquals(dir + File.separator + "a.zip", ZipLookup.resolveName(dir + "/sub/../a.zip"));
    }
}
