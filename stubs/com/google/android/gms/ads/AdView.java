// Stand-in for the Google Mobile Ads SDK, which is not served here at any version.
// A plain placeholder banner, 50dp high, light text on a dark solid background. It does no
// network work: it stays blank until loadAd(), which only marks it loaded and shows "Ad".
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView
{
    private static final int HEIGHT_DP = 50;

    // Used by the layout inflater: the app places this view in layouts by its class name.
    public AdView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(0x37, 0x47, 0x4F));
        setTextColor(Color.WHITE);
        setTextSize(16);
        setTypeface(Typeface.DEFAULT_BOLD);
    }

    public void loadAd(AdRequest adRequest)
    {
        setText("Ad");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int height = Math.round(HEIGHT_DP * getResources().getDisplayMetrics().density);
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
