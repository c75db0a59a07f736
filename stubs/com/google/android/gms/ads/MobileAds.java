// Stand-in for the Google Mobile Ads SDK, which is not served here at any version.
// It does no network work: initialize() only accepts its arguments.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds
{
    private MobileAds()
    {
    }

    public static void initialize(Context context, String applicationId)
    {
    }
}
