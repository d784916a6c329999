/*
 * Robolectric tests of the span count chosen by ColumnGridLayoutManager. The mdpi qualifiers make
 * 1dp equal to 1px, e.g. a 1080px-wide window. newList builds a RecyclerView whose manager
 * requests 2 columns. spanCountOnScreen makes the list the activity's content view, runs the main
 * looper so layout happens, and reads the resulting count. The tests check adaptive sizing, its
 * ceiling, keeping the count after re-attaching, and turning adaptivity off through
 * R.bool.column_adaptive.
 */
package com.lorrolia.laguthomasaryamp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest
{
    private static RecyclerView newList(Context context)
    {
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new ColumnGridLayoutManager(context, 2));
        return list;
    }

    // Lays the list out across the whole window, as the video screen does, and gives its span count.
    private static int spanCountOnScreen(Activity activity, RecyclerView list)
    {
        activity.setContentView(list);
        // Layout passes are posted to the main looper. Without idling it, the count would still be
        // the requested 2.
        shadowOf(Looper.getMainLooper()).idle();
        return ((ColumnGridLayoutManager) list.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1080dp-h600dp-mdpi")
    public void gridPicksTheColumnCountClosestToTheTargetWidthAndKeepsItWhenAttachedAgain()
    {
        // 360dp over a starting count of 2 gives 180px columns: 1080 / 6.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = newList(activity);
        assertEquals(6, spanCountOnScreen(activity, list));
        // Replacing the content view detaches the list. The second call re-attaches it, and the
        // count must stay 6.
        activity.setContentView(new View(activity));
        assertEquals(6, spanCountOnScreen(activity, list));
    }

    @Test
    @Config(qualifiers = "w4000dp-h600dp-mdpi")
    public void gridTriesAtMostNineCounts()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A 4000px window would hold far more 180px columns, yet the count stops at 10.
        assertEquals(10, spanCountOnScreen(activity, newList(activity)));
    }

    @Test
    @Config(qualifiers = "w1080dp-h600dp-mdpi")
    public void gridKeepsTheRequestedCountWhenAdaptivityIsOff()
    {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final Resources base = activity.getResources();
        // Delegates every lookup except column_adaptive, which reads false.
        final Resources notAdaptive = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration())
        {
            @Override
            public boolean getBoolean(int id)
            {
                return id != R.bool.column_adaptive && super.getBoolean(id);
            }
        };
        // Only the list sees the patched resources. The activity hosting it keeps its own.
        Context context = new ContextWrapper(activity)
        {
            @Override
            public Resources getResources()
            {
                return notAdaptive;
            }
        };
        // With adaptivity off, the requested 2 stays despite the 1080px width.
        assertEquals(2, spanCountOnScreen(activity, newList(context)));
    }
}
