/*
 * Test receiver that registers itself with the app's LocalBroadcastManager when constructed, and
 * must be unregistered by its owner. onReceive appends each matching intent to received. await
 * waits through host.runUntil until find sees the action, then removes and returns that first
 * match, so two awaits for one action need two broadcasts.
 */
package com.lorrolia.laguthomasaryamp3;

import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records the app's local broadcasts of the given actions, in the order they came.
 */
final class Broadcasts extends BroadcastReceiver
{
    /**
     * find iterates over a snapshot, so an append made during the scan cannot throw.
     */
    final List<Intent> received = new CopyOnWriteArrayList<>();
    private final Host host;

    Broadcasts(Context context, Host host, String... actions)
    {
        this.host = host;
        IntentFilter filter = new IntentFilter();
        // Intents carrying CATEGORY_DEFAULT only match a filter that also lists it.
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

    // Takes the first broadcast of the action, running the app until it comes.
    Intent await(String action)
    {
        // Fails with "no <action>" if nothing arrives within the limit.
        assertTrue("no " + action, host.runUntil(() -> find(action) != null, 10000));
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
