// Stand-in for the Play billing client 3.x API, which is not served here (only 4.0.0 is, and it
// lacks Purchase.getSku()). It does no network work and answers "not purchased".
package com.android.billingclient.api;

public final class BillingResult
{
    private final int responseCode;

    BillingResult(int responseCode)
    {
        this.responseCode = responseCode;
    }

    public int getResponseCode()
    {
        return responseCode;
    }
}
