package com.lorrolia.laguthomasaryamp3;

import android.content.Context;

/**
 * Column settings of the grid, kept as resources (res/values/columns.xml).
 */
final class ColumnSettings
{
    static boolean isAdaptive(Context context)
    {
        return context.getResources().getBoolean(R.bool.column_adaptive);
    }

    // In pixels, for the screen's density.
    static int getTargetWidth(Context context)
    {
        return context.getResources().getDimensionPixelSize(R.dimen.column_target_width);
    }
}
