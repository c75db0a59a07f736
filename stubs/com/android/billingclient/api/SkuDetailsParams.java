// Stand-in for the Play billing client 3.x API, which is not served here (only 4.0.0 is, and it
// lacks Purchase.getSku()). It does no network work and answers "not purchased".
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class SkuDetailsParams
{
    final List<String> skus;
    final String type;

    private SkuDetailsParams(List<String> skus, String type)
    {
        this.skus = skus;
        this.type = type;
    }

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private List<String> skus;
        private String type;

        private Builder()
        {
        }

        public Builder setSkusList(List<String> skus)
        {
            this.skus = skus == null ? null : new ArrayList<>(skus);
            return this;
        }

        public Builder setType(String type)
        {
            this.type = type;
            return this;
        }

        public SkuDetailsParams build()
        {
            return new SkuDetailsParams(skus, type);
        }
    }
}
