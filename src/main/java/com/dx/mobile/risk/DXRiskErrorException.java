package com.dx.mobile.risk;

/**
 * Thrown by the SDK calls when a parameter is rejected or the native engine fails.
 */
public class DXRiskErrorException extends RuntimeException {

    public DXRiskErrorException(String message) {
        super(message);
    }

    public DXRiskErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
