package com.lorrolia.laguthomasaryamp3;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Waits for work on the app's worker threads, running the main looper meanwhile, and records
 * local broadcasts.
 */
final class Waiting
{
    static void until(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 10000;
        while (true)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out");
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    /** Local broadcasts with the given actions, in the order they came. */
    static final class Broadcasts extends BroadcastReceiver
    {
        final List<Intent> received = new CopyOnWriteArrayList<>();

        Broadcasts(Context context, String... actions)
        {
            IntentFilter filter = new IntentFilter();
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            for (String action : actions)
                filter.addAction(action);
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            received.add(intent);
        }

        // Takes the first broadcast of the action, waiting for it if need be.
        Intent await(String action)
        {
            until(() -> find(action) != null);
            Intent intent = find(action);
            received.remove(intent);
            return intent;
        }

        Intent find(String action)
        {
            for (Intent intent : received)
                if (action.equals(intent.getAction()))
                    return intent;
            return null;
        }
    }
}
