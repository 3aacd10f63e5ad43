/*
 * Walks a host app through each public SDK call in one Robolectric test and prints each result,
 * reading FeatureFlags statics where a call returns nothing. Token calls run on a single-thread
 * executor, because getToken on the test thread throws DXRiskErrorException, which the example
 * catches and prints; an empty sid to generateBusinessSign is caught as IllegalStateException. The
 * steps go in order: initialize, per-app setup and init, token calls, business signs, the
 * situation calls, then updateAppList.
 */
package com.dx.mobile.risk;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.dx.mobile.risk.collect.FeatureFlags;
import com.dx.mobile.risk.collect.RiskSdkImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host app's part, run by the README's example command and left out of the default test run:
 * each SDK call, printing what comes back. Where a call returns nothing, the engine stand-in's
 * kept state is printed instead.
 */
@RunWith(RobolectricTestRunner.class)
public class RiskSdkExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RiskSdk sdk = RiskSdkImpl.initialize(app);
        print("initialize", sdk);
        RiskApp client = sdk.getRiskApp("example-app");
        // Two app ids give two clients, each reporting its own id.
        print("getRiskApp", client.getAppId() + ", " + sdk.getRiskApp("example-other").getAppId());
        sdk.setAllowPrivacyList(1);
        print("setAllowPrivacyList", FeatureFlags.privacyMask);
        Map<String, String> parameters = new HashMap<>();
        parameters.put("channel", "demo");
        client.init(parameters);
        // init records the parameters under the app id as a flat key, value array, joined here
        // with commas.
        print("init", String.join(",", FeatureFlags.initParameters.get("example-app")));

        // One worker thread runs the token calls in order, off the test thread that getToken
        // rejects.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        String token = worker.submit(() -> client.getToken(parameters)).get();
        print("getToken", token);
        // The shared map is changed after the first call, so the second token is made from
        // different parameters.
        parameters.put("user", "42");
        print("getToken, other parameters", worker.submit(() -> client.getToken(parameters)).get());
        try {
            client.getToken();
        } catch (DXRiskErrorException e) {
            print("getToken on the main thread, rejected", e.getMessage());
        }
        String degrade = worker.submit(() -> client.getDegradeToken(parameters)).get();
        // Shutting down after the last task is enough, since each task's result has already been
        // read with get.
        worker.shutdown();
        print("getDegradeToken", degrade);
        print("isDegradeToken(degrade token)", client.isDegradeToken(degrade));
        print("isDegradeToken(token)", client.isDegradeToken(token));
        print("generateBusinessSign", client.generateBusinessSign("order-1", parameters));
        try {
            client.generateBusinessSign("", parameters);
        } catch (IllegalStateException e) {
            print("generateBusinessSign with an empty sid, rejected", e.getMessage());
        }

        RiskSituation situation = client.getRiskSituation();
        situation.beginScene("checkout");
        situation.endScene();
        print("beginScene, endScene", FeatureFlags.scenes.get("example-app"));
        // The report is recorded as a string of app id, parameters and millisecond value, as
        // RiskSdkTest checks.
        situation.scheduleUpdateSituation(1000, parameters);
        print("scheduleUpdateSituation", FeatureFlags.reports);
        situation.setSituationEventHandler(new RiskSituationEventHandler() {
        });
        print("setSituationEventHandler", FeatureFlags.handlerSet);
        situation.updateThirdPartSDKData("{\"partner\":\"demo\"}");
        print("updateThirdPartSDKData", FeatureFlags.signals);
        List<PackageInfo> packages = app.getPackageManager().getInstalledPackages(0);
        sdk.updateAppList(packages);
        // The stored values are printed to show where the package list ended up.
        print("updateAppList", packages.size() + " package(s), stored list " + FeatureFlags.values.values());
    }

    private static void print(String call, Object result) {
        System.out.println(call + ": " + result);
    }
}
