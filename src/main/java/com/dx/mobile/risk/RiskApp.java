/*
 * Declares the calls a host makes for one app id: setting the privacy mask and installed-package
 * list, passing init parameters, getting normal or degrade tokens and business signs, and reaching
 * the app's RiskSituation and its owning RiskSdk. Most of these calls declare
 * DXRiskErrorException, which is unchecked, so callers are not forced to catch it.
 */
package com.dx.mobile.risk;

import android.content.pm.PackageInfo;

import java.util.Collection;
import java.util.Map;

/**
 * One app id's view of the SDK.
 */
public interface RiskApp {

    String getAppId();

    void updateAppList(Collection<PackageInfo> packages) throws DXRiskErrorException;

    void setAllowPrivacyList(long mask) throws DXRiskErrorException;

    void init(Map<String, String> parameters);

    String getDegradeToken(Map<String, String> parameters) throws DXRiskErrorException;

    String getToken(Map<String, String> parameters) throws DXRiskErrorException;

    String getToken() throws DXRiskErrorException;

    boolean isDegradeToken(String token);

    RiskSituation getRiskSituation() throws DXRiskErrorException;

    String generateBusinessSign(String sid, Map<String, String> parameters) throws DXRiskErrorException;

    RiskSdk getRiskSdk();
}
