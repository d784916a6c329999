package com.lorrolia.laguthomasaryamp3;

import android.content.Context;

/**
 * Identifies the screen that a feed is shown on.
 */
final class FeedSourceHelper
{
    static int getSourceId(Context context)
    {
        return context.getClass().getName().hashCode();
    }
}
