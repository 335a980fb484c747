/*
 * Plain holder of a code and a message. Success depends on the code alone: only 0 counts, so a
 * nonzero service code or any of IabHelper's negative codes is a failure.
 */
package ir.galverex.bazarkamion.payment.util;

/**
 * The outcome of an in-app billing operation: a response code (the billing service's codes, or
 * IabHelper's own negative ones) and a message.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() { return mResponse; }
    public String getMessage() { return mMessage; }
    public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
    public boolean isFailure() { return !isSuccess(); }
}
