package com.lorrolia.laguthomasaryamp3;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads no ad and leaves the ad layout
 * as it is.
 */
final class AdLoader
{
    static void loadContentAd(Context context, LinearLayout adLayout)
    {
    }
}
