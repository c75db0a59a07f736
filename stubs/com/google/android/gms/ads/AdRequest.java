// Stand-in for the Google Mobile Ads SDK, which is not served here at any version.
// An empty request object; nothing is ever fetched with it.
package com.google.android.gms.ads;

public final class AdRequest
{
    private AdRequest()
    {
    }

    public static final class Builder
    {
        public Builder()
        {
        }

        public AdRequest build()
        {
            return new AdRequest();
        }
    }
}
