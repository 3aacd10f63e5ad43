/*
 * Abstract root of the SDK: it hands out a RiskApp for each app id and takes the privacy mask and
 * installed-package list for the whole SDK.
 */
package com.dx.mobile.risk;

import android.content.pm.PackageInfo;

import java.util.Collection;

/**
 * The SDK entry object that RiskSdkImpl.initialize returns.
 */
public abstract class RiskSdk {

    public abstract RiskApp getRiskApp(String appId);

    public abstract void setAllowPrivacyList(long mask) throws DXRiskErrorException;

    public abstract void updateAppList(Collection<PackageInfo> packageInfos) throws DXRiskErrorException;
}
