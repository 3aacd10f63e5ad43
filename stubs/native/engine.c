/*
 * Placeholder for the SDK's native engine library, which can't be had. The build compiles it
 * into the library that RiskSdkImpl.loadNative requires, so that the load succeeds; the engine's
 * entry points are the Java stand-in stubs/java/com/dx/mobile/risk/collect/FeatureFlags.java.
 */
int risk_engine_placeholder(void) {
    return 0;
}
