// Stand-in for the Play billing client 3.x API, which is not served here (only 4.0.0 is, and it
// lacks Purchase.getSku()). It does no network work and answers "not purchased".
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams
{
    final String purchaseToken;

    private AcknowledgePurchaseParams(String purchaseToken)
    {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private String purchaseToken;

        private Builder()
        {
        }

        public Builder setPurchaseToken(String purchaseToken)
        {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgePurchaseParams build()
        {
            return new AcknowledgePurchaseParams(purchaseToken);
        }
    }
}
