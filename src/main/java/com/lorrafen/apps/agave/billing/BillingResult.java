package com.lorrafen.apps.agave.billing;

/**
 * Outcome of a billing call: the store's response code (0 = success, 1 = cancelled by the user,
 * 7 = already owned) and a message for the log.
 */
public class BillingResult {

    private final int responseCode;
    private final String message;

    public BillingResult(int responseCode, String message) {
        this.responseCode = responseCode;
        this.message = message;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return responseCode == BillingClient.RESPONSE_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (" + responseCode + ")";
    }
}
