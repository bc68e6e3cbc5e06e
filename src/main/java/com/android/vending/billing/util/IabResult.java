package com.android.vending.billing.util;

/**
 * Outcome of a billing operation: response 0 is success, any other code a failure.
 */
public class IabResult {
    private int mResponse;
    private String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isFailure() {
        return mResponse != 0;
    }
}
