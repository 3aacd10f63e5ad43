/*
 * Binds one app id to a shared RiskSdkImpl engine and exposes the RiskApp and RiskSituation calls
 * for that pairing. Most calls check their arguments, flatten the parameter map with
 * RiskSdkImpl.flattenMap and pass it, with engine.handle and appId, to a FeatureFlags call that
 * produces the result. Keys, default values and error messages are all taken from ENCODED_STRINGS
 * through StringDecoder.decode. Scene state carries across calls through PrefStore: beginScene
 * records the scene that endScene later reads. Situation reports go through engine.report with a
 * delay, either one the caller asks for or one set when an update response changes the stored
 * list.
 */
package com.dx.mobile.risk.collect;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.text.TextUtils;

import com.dx.mobile.risk.DXRiskErrorException;
import com.dx.mobile.risk.RiskApp;
import com.dx.mobile.risk.RiskSdk;
import com.dx.mobile.risk.RiskSituation;
import com.dx.mobile.risk.RiskSituationEventHandler;
import com.dx.mobile.risk.collect.StringDecoder;

import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as both the RiskApp and its RiskSituation; getRiskApp and getRiskSituation
 * return this same object.
 */
public final class AppRiskClient implements RiskApp, RiskSituation {
    public final String appId;
    public final RiskSdkImpl engine;
    /**
     * Stays null until setSituationEventHandler receives a non-null handler; it is public, so
     * other code can also read or replace it directly.
     */
    public RiskSituationEventHandler situationEventHandler;
    /**
     * Read only through StringDecoder.decode; each use picks its entry with a selector built from
     * a fixed string's length and a constant, so changing this text or a constant changes which
     * key or message a call gets.
     */
    private static final String ENCODED_STRINGS = "~dXBkYXRlUmlza0xpc3Q=~cmlza0FwcExpc3Q=~dGhpcmQgcGFydCBzZGsgZGF0YSBpcyBudWxs~aGFuZGxlciA9PSBudWxs~dXBkYXRlUmlza0xpc3QgbXVzdCBoYXZlIGFyZ3M=~UGFyYW1ldGVycyBzaWQgY2FuIG5vdCBiZSBudWxsLg==~c2NlbmU=~YXJncw==~ZGVmYXVsdA==~cmlza0FwcFJlc3VsdFZlcg==~dG9rZW4gY2FuIG5vdCBiZSBudWxs~Z2V0VG9rZW4gbXVzdCBiZSBjYWxsZWQgaW4gbm8tVUkgdGhyZWFkIQ==~TmF0aXZlIEV4Y2VwdGlvbg==~YWN0aW9u~LWVuZA==~";

    public AppRiskClient(String appId, RiskSdkImpl engine) {
        this.appId = appId;
        this.engine = engine;
    }

    /**
     * A null response, or one whose action differs from the expected value (a missing action takes
     * a default), is ignored. A matching action without args throws. Args must hold at least two
     * strings, or getString throws JSONException. Element 0 is compared with the stored value, and
     * element 1 is the version used to intersect apps. Example: if the stored value equals
     * args[0], both values are rewritten and nothing is scheduled.
     */
    public void handleUpdateResponse(JSONObject response) throws JSONException {
        if (response == null) return;
        String action = response.optString(StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/u".length() ^ 0x148).toString(), StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/u".length() ^ 0x16).toString());
        JSONArray args = response.optJSONArray(StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/u".length() ^ 0xd6).toString());
        if (!StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/u".length() ^ 0x17).toString().equals(action)) return;
        if (args == null)
            throw new DXRiskErrorException(StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/u".length() ^ 0x77).toString());
        String remote = args.getString(0);
        String riskListVer = args.getString(1);
        // The previous value has to be read before the store below overwrites it, or the
        // comparison below would always match.
        String previous = FeatureFlags.ef13fa9(engine.handle, StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/u".length() ^ 0xc0).toString());
        // Both values are stored whether or not anything changed.
        FeatureFlags.eda9fef(engine.handle, StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/u".length() ^ 0).toString(), riskListVer);
        FeatureFlags.eda9fef(engine.handle, StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/u".length() ^ 0xc0).toString(), remote);
        if (remote.equals(previous)) {
            return;
        }
        // Value changed: schedule a delayed update when the new list yields any match
        if (!engine.intersectApps(riskListVer).isEmpty()) {
            // The third argument is the same delay that scheduleUpdateSituation(long ms) passes,
            // so this report is deferred by 10000 ms.
            engine.report(appId, null, 10000);
        }
    }

    @Override
    public String getAppId() {
        return appId;
    }

    @Override
    public void updateAppList(Collection<PackageInfo> packages) throws DXRiskErrorException {
        this.engine.updateAppList(packages);
    }

    @Override
    public void setAllowPrivacyList(long mask) throws DXRiskErrorException {
        try {
            // A LinkageError from this call is swallowed, so if the link fails the mask is dropped
            // without any error reaching the caller.
            FeatureFlags.e63ee40(mask);
        } catch (LinkageError ignored) {
        }
    }

    @Override
    public void init(Map<String, String> parameters) {
        // A delay parameter must hold an int; it is checked before the parameters are encoded.
        RiskSdkImpl.validateDelay(parameters);
        FeatureFlags.e14f7fc(engine.handle, appId, RiskSdkImpl.flattenMap(parameters));
    }

    @Override
    public String getDegradeToken(Map<String, String> parameters) throws DXRiskErrorException {
        // Calls from the main thread are rejected. Unlike getToken, the delay is not checked here.
        if (Looper.getMainLooper().getThread() == Thread.currentThread())
            throw new DXRiskErrorException(StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/u".length() ^ 0x11a).toString());
        return FeatureFlags.ee29318(engine.handle, appId, RiskSdkImpl.flattenMap(parameters));
    }

    @Override
    public String getToken(Map<String, String> parameters) throws DXRiskErrorException {
        // The check compares the calling thread with the main looper's thread, so token generation
        // must run off the UI thread.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            throw new DXRiskErrorException(StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/u".length() ^ 0x11a).toString());
        }
        // The delay is checked only after the thread check, so a main-thread call gets the thread
        // error even when its delay is also bad.
        RiskSdkImpl.validateDelay(parameters);
        return FeatureFlags.e19e709(engine.handle, appId, RiskSdkImpl.flattenMap(parameters));
    }

    @Override
    public String getToken() throws DXRiskErrorException {
        // A null map is passed on to getToken(Map), which hands it to validateDelay and
        // flattenMap.
        return getToken(null);
    }

    @Override
    public boolean isDegradeToken(String token) {
        // A null or empty token is reported as not degraded rather than raising an error. A
        // non-empty token also needs a non-empty appId before FeatureFlags decides.
        if (TextUtils.isEmpty(token)) return false;
        if (!TextUtils.isEmpty(token)) {
            RiskSdkImpl.requireNonEmpty(appId);
            return FeatureFlags.e922a9b(engine.handle, appId, token);
        }
        throw new DXRiskErrorException(StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/u".length() ^ 0xf9).toString());
    }

    @Override
    public RiskSituation getRiskSituation() throws DXRiskErrorException {
        return this;
    }

    @Override
    public String generateBusinessSign(String sid, Map<String, String> parameters) throws DXRiskErrorException {
        // An empty sid raises IllegalStateException, not DXRiskErrorException, so callers that
        // catch only the SDK exception will not catch it.
        if (TextUtils.isEmpty(sid))
            throw new IllegalStateException(StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/u".length() ^ 0x9c).toString());
        RiskSdkImpl.validateDelay(parameters);
        return FeatureFlags.e1fe8b6(engine.handle, appId, RiskSdkImpl.flattenMap(parameters), sid);
    }

    @Override
    public RiskApp getRiskApp() {
        return this;
    }

    @Override
    public void scheduleUpdateSituation() {
        // Reports at once with no extra parameters; the overloads below differ only in which map
        // and delay they pass.
        engine.report(appId, null, 0);
    }

    @Override
    public void scheduleUpdateSituation(Map<String, String> map) {
        engine.report(appId, map, 0);
    }

    @Override
    public void scheduleUpdateSituation(long ms, Map<String, String> map) {
        engine.report(appId, map, ms);
    }

    @Override
    public void scheduleUpdateSituation(long ms) {
        engine.report(appId, null, ms);
    }

    @Override
    public void beginScene(String scene) throws DXRiskErrorException {
        if (TextUtils.isEmpty(scene)) {
            // A null or empty scene is replaced by the same default name that endScene falls back
            // to.
            scene = StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/u".length() ^ 0xdf).toString();
        }
        // This check sits outside the try, so its failure is not wrapped in the scene error below.
        RiskSdkImpl.requireNonEmpty(appId);
        try {
            FeatureFlags.efa82dd(engine.handle, appId, scene);
            // The scene is saved only after the engine call succeeds, so a failed begin leaves the
            // earlier stored scene for endScene.
            PrefStore.putPref(StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/u".length() ^ 0xa1).toString(), scene);
        } catch (Throwable e) {
            throw new DXRiskErrorException(StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/u".length() ^ 0x153).toString(), e);
        }
    }

    @Override
    public void endScene() throws DXRiskErrorException {
        RiskSdkImpl.requireNonEmpty(appId);
        try {
            // Reads the scene saved by beginScene. It is not cleared here, so repeated endScene
            // calls send the same name.
            String current = PrefStore.getPref(StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/u".length() ^ 0xa1).toString());
            String scene = StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/u".length() ^ 0xdf).toString();
            if (!TextUtils.isEmpty(current)) {
                // With a stored scene, the engine gets that name plus a fixed suffix; otherwise it
                // gets the default name unchanged. Example: after beginScene("pay"), endScene
                // sends "pay" followed by the suffix.
                scene = current + StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/u".length() ^ 0x171).toString();
            }
            FeatureFlags.efa82dd(engine.handle, appId, scene);
        } catch (Throwable e) {
            throw new DXRiskErrorException(StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/u".length() ^ 0x153).toString(), e);
        }
    }

    @Override
    public void setSituationEventHandler(RiskSituationEventHandler eventHandler) {
        if (eventHandler != null) {
            // The handler is stored before the engine is notified. A null handler throws and
            // leaves any earlier handler in place.
            this.situationEventHandler = eventHandler;
            FeatureFlags.e9cb1c6(engine.handle);
        } else
            throw new DXRiskErrorException(StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/u".length() ^ 0x5a).toString());
    }

    @Override
    public void updateThirdPartSDKData(String data) throws DXRiskErrorException {
        if (TextUtils.isEmpty(data))
            throw new DXRiskErrorException(StringDecoder.decode(ENCODED_STRINGS, "com/dx/mobile/risk/a/u".length() ^ 0x31).toString());
        try {
            // Errors from passing the data on are swallowed; only empty input reaches the caller
            // as an exception.
            FeatureFlags.e513ceb(1000, 7, data);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public RiskSdk getRiskSdk() {
        // Returns the engine this client shares, not a copy.
        return this.engine;
    }
}
