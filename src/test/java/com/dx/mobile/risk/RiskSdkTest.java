/*
 * Exercises each public SDK call on a freshly initialized SDK and asserts what FeatureFlags,
 * PrefStore and RiskSdkImpl record. Token calls run through onWorker, because the test thread is
 * rejected for them. FeatureFlags lists are shared statics, so tests either clear them first or
 * key their checks by their own app id. The constants are kept in their stored, encoded form and
 * compared as raw strings without decoding.
 */
package com.dx.mobile.risk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.dx.mobile.risk.collect.AppRiskClient;
import com.dx.mobile.risk.collect.FeatureChecker;
import com.dx.mobile.risk.collect.FeatureFlags;
import com.dx.mobile.risk.collect.NetworkProbe;
import com.dx.mobile.risk.collect.PrefStore;
import com.dx.mobile.risk.collect.RiskSdkImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Tokens taken from the code's string tables, as they are stored. */
public class RiskSdkTest extends InitializedSdk {
    private static final String DELAY_KEY = "S0VZX0RFTEFZX01TX1RJTUU=";
    private static final String READ_PHONE_STATE = "YW5kcm9pZC5wZXJtaXNzaW9uLlJFQURfUEhPTkVfU1RBVEU=";
    private static final String SCENE_END = "LWVuZA==";
    private static final String DEFAULT_SCENE = "ZGVmYXVsdA==";
    private static final String ACTION_KEY = "YWN0aW9u";
    private static final String UPDATE_ACTION = "dXBkYXRlUmlza0xpc3Q=";
    private static final String ARGS_KEY = "YXJncw==";
    private static final String LIST_SEPARATOR = "LA==";

    /**
     * Runs one call on a fresh single-thread executor and waits; get wraps any failure in
     * ExecutionException, and the executor is shut down either way.
     */
    private static <T> T onWorker(Callable<T> call) throws Exception {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            return worker.submit(call).get();
        } finally {
            worker.shutdown();
        }
    }

    @Test
    public void initializeBindsTheHostAppOnceAndRejectsANullContext() {
        assertSame(RiskSdkImpl.instance, sdk);
        assertSame(app, RiskSdkImpl.instance.context);
        assertEquals(app.getPackageName(), RiskSdkImpl.hostPackageInfo.packageName);
        // Clearing the flag sends initialize through its checks again, where a null context throws
        // DXRiskErrorException.
        RiskSdkImpl.initialized = false;
        assertThrows(DXRiskErrorException.class, () -> RiskSdkImpl.initialize(null));
        // The flag is already set, so a second call skips the checks.
        assertSame(sdk, RiskSdkImpl.initialize(null));
    }

    @Test
    public void getRiskAppKeepsOneClientPerAppId() {
        RiskApp first = sdk.getRiskApp("app-1");
        // Clients are cached per app id, so the same id gives the same object and another id a new
        // one.
        assertSame(first, sdk.getRiskApp("app-1"));
        assertNotSame(first, sdk.getRiskApp("app-2"));
        assertEquals("app-1", first.getAppId());
        assertSame(sdk, first.getRiskSdk());
        // An empty app id is rejected.
        assertThrows(DXRiskErrorException.class, () -> sdk.getRiskApp(""));
    }

    @Test
    public void initHandsTheParametersOnAndRejectsANonIntegerDelay() {
        // A LinkedHashMap keeps insertion order, which the flattened key, value array below
        // depends on.
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("channel", "store");
        parameters.put(DELAY_KEY, "500");
        RiskApp client = sdk.getRiskApp("app-init");
        client.init(parameters);
        assertArrayEquals(new String[]{"channel", "store", DELAY_KEY, "500"}, FeatureFlags.initParameters.get("app-init"));
        // A non-numeric value such as soon under the same key makes init throw.
        parameters.put(DELAY_KEY, "soon");
        assertThrows(DXRiskErrorException.class, () -> client.init(parameters));
    }

    @Test
    public void getTokenFollowsTheParametersOnAWorkerThreadOnly() throws Exception {
        RiskApp client = sdk.getRiskApp("app-token");
        String plain = onWorker(client::getToken);
        String withUser = onWorker(() -> client.getToken(Collections.singletonMap("user", "u1")));
        // A token has 64 characters and changes when the parameters change.
        assertEquals(64, plain.length());
        assertNotEquals(plain, withUser);
        // The same call on the test thread, which is Robolectric's main thread, throws.
        assertThrows(DXRiskErrorException.class, client::getToken);
    }

    @Test
    public void degradeTokenIsRecognisedForItsAppIdOnly() throws Exception {
        RiskApp client = sdk.getRiskApp("app-degrade");
        // A null parameter map is accepted for the degrade token.
        String degrade = onWorker(() -> client.getDegradeToken(null));
        String plain = onWorker(client::getToken);
        assertTrue(client.isDegradeToken(degrade));
        assertFalse(client.isDegradeToken(plain));
        assertFalse(client.isDegradeToken(""));
        // Recognition is tied to the app id that issued the token, so another client answers
        // false.
        assertFalse(sdk.getRiskApp("app-other").isDegradeToken(degrade));
        // The degrade token is also refused on the test thread.
        assertThrows(DXRiskErrorException.class, () -> client.getDegradeToken(null));
    }

    @Test
    public void businessSignFollowsTheSidAndRejectsAnEmptyOne() {
        RiskApp client = sdk.getRiskApp("app-sign");
        // Signing works on the test thread, unlike getToken; equal sids give equal signs.
        String sign = client.generateBusinessSign("sid-1", null);
        assertEquals(sign, client.generateBusinessSign("sid-1", null));
        assertNotEquals(sign, client.generateBusinessSign("sid-2", null));
        // An empty sid throws IllegalStateException, not DXRiskErrorException.
        assertThrows(IllegalStateException.class, () -> client.generateBusinessSign("", null));
    }

    @Test
    public void scenesAreMarkedAtBeginAndEnd() {
        RiskSituation situation = sdk.getRiskApp("app-scene").getRiskSituation();
        situation.beginScene("pay");
        situation.endScene();
        situation.beginScene(null);
        // endScene records the current scene with SCENE_END appended, and a null scene is recorded
        // as DEFAULT_SCENE.
        assertEquals(Arrays.asList("pay", "pay" + SCENE_END, DEFAULT_SCENE), FeatureFlags.scenes.get("app-scene"));
    }

    @Test
    public void scheduleUpdateSituationReportsInEveryForm() {
        RiskSituation situation = sdk.getRiskApp("app-report").getRiskSituation();
        Map<String, String> parameters = Collections.singletonMap("k", "v");
        // reports is shared by all app ids, so it is cleared before counting.
        FeatureFlags.reports.clear();
        situation.scheduleUpdateSituation();
        situation.scheduleUpdateSituation(parameters);
        situation.scheduleUpdateSituation(2000, parameters);
        situation.scheduleUpdateSituation(3000);
        // Each report reads "appId params ms": params is the flattened array or null, and ms is 0
        // when no value is given.
        assertEquals(Arrays.asList("app-report null 0", "app-report [k, v] 0", "app-report [k, v] 2000", "app-report null 3000"),
                FeatureFlags.reports);
    }

    @Test
    public void situationHandlerIsKeptAndANullOneRejected() {
        AppRiskClient client = (AppRiskClient) sdk.getRiskApp("app-handler");
        RiskSituationEventHandler handler = new RiskSituationEventHandler() {
        };
        // handlerSet is a shared static, so it is reset before the call.
        FeatureFlags.handlerSet = false;
        client.setSituationEventHandler(handler);
        assertTrue(FeatureFlags.handlerSet);
        // A null handler throws and leaves the earlier handler in place.
        assertThrows(DXRiskErrorException.class, () -> client.setSituationEventHandler(null));
        assertSame(handler, client.situationEventHandler);
    }

    @Test
    public void thirdPartyDataBecomesASignalAndEmptyDataIsRejected() {
        RiskSituation situation = sdk.getRiskApp("app-third").getRiskSituation();
        situation.updateThirdPartSDKData("{\"vendor\":1}");
        // The data is kept verbatim after a fixed prefix in the signal list.
        assertTrue(FeatureFlags.signals.contains("1000:7:{\"vendor\":1}"));
        // An empty string is rejected.
        assertThrows(DXRiskErrorException.class, () -> situation.updateThirdPartSDKData(""));
    }

    @Test
    public void allowPrivacyListOpensTheFlaggedReads() {
        // The permission is granted first, so the outcome below depends only on the privacy mask.
        shadowOf(app).grantPermissions(READ_PHONE_STATE);
        sdk.setAllowPrivacyList(0);
        // With mask 0 the flagged read is not attempted and gives the empty string.
        assertEquals("", NetworkProbe.readFlaggedValue(0));
        // Setting the mask through a RiskApp has the same effect as setting it on the SDK.
        sdk.getRiskApp("app-privacy").setAllowPrivacyList(1);
        // Now the read is attempted; this device's TelephonyManager has no such method, so null.
        assertNull(NetworkProbe.readFlaggedValue(0));
        // The mask is put back to 0, because it outlives this test.
        sdk.setAllowPrivacyList(0);
    }

    @Test
    public void updateResponseReportsOnceWhenTheRiskListMeetsInstalledApps() throws Exception {
        AppRiskClient client = (AppRiskClient) sdk.getRiskApp("app-update");
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.bank";
        // One package on the risk list below is installed, so the list meets the installed apps.
        sdk.updateAppList(Collections.singletonList(installed));
        JSONObject response = new JSONObject().put(ACTION_KEY, UPDATE_ACTION)
                .put(ARGS_KEY, new JSONArray().put("v1").put("com.example.game" + LIST_SEPARATOR + "com.example.bank"));
        FeatureFlags.reports.clear();
        // The first matching response schedules one report with 10000 ms; the repeat and the
        // unrelated action add nothing.
        client.handleUpdateResponse(response);
        client.handleUpdateResponse(response);
        client.handleUpdateResponse(new JSONObject().put(ACTION_KEY, "other"));
        assertEquals(Collections.singletonList("app-update null 10000"), FeatureFlags.reports);
        // A matching action with no args throws.
        assertThrows(DXRiskErrorException.class, () -> client.handleUpdateResponse(new JSONObject().put(ACTION_KEY, UPDATE_ACTION)));
    }

    @Test
    public void preferencesArePutAndReadBack() {
        // Robolectric gives each test a fresh application, so the key starts out absent.
        assertFalse(PrefStore.hasPref("k"));
        PrefStore.putPref("k", "v");
        assertTrue(PrefStore.hasPref("k"));
        assertEquals("v", PrefStore.getPref("k"));
    }

    @Test
    public void checkFlagsNeedsEveryPermissionGranted() {
        assertTrue(FeatureChecker.isEnabled());
        shadowOf(app).grantPermissions("a.PERMISSION");
        // checkFlags passes only when every listed permission is granted; one missing permission
        // fails it.
        assertTrue(FeatureChecker.checkFlags("a.PERMISSION"));
        assertFalse(FeatureChecker.checkFlags("a.PERMISSION", "b.PERMISSION"));
    }
}
