// Stand-in for the Play billing client 3.x API, which is not served here (only 4.0.0 is, and it
// lacks Purchase.getSku()). It does no network work and answers "not purchased".
package com.android.billingclient.api;

public final class BillingFlowParams
{
    final SkuDetails skuDetails;

    private BillingFlowParams(SkuDetails skuDetails)
    {
        this.skuDetails = skuDetails;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private SkuDetails skuDetails;

        private Builder()
        {
        }

        public Builder setSkuDetails(SkuDetails skuDetails)
        {
            this.skuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build()
        {
            return new BillingFlowParams(skuDetails);
        }
    }
}
