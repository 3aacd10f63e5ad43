package com.dx.mobile.risk;

/**
 * Set by the host app on a RiskSituation to receive its events.
 */
public interface RiskSituationEventHandler {
}
