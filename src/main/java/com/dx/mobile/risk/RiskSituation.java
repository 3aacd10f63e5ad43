/*
 * Declares the calls on one app id's situation: reports with optional parameters and an optional
 * millisecond value, scene begin and end markers, an event handler, and data passed in from other
 * SDKs.
 */
package com.dx.mobile.risk;

import java.util.Map;

/**
 * The situation reports, scenes and event data of one app id.
 */
public interface RiskSituation {

    RiskApp getRiskApp();

    void scheduleUpdateSituation();

    void scheduleUpdateSituation(Map<String, String> map);

    void scheduleUpdateSituation(long ms, Map<String, String> map);

    void scheduleUpdateSituation(long ms);

    void beginScene(String scene) throws DXRiskErrorException;

    void endScene() throws DXRiskErrorException;

    void setSituationEventHandler(RiskSituationEventHandler eventHandler);

    void updateThirdPartSDKData(String data) throws DXRiskErrorException;
}
