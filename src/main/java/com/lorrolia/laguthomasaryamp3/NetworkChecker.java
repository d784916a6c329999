/*
 * Answers whether the active network is connected, using a context stored once at startup.
 */
package com.lorrolia.laguthomasaryamp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network is up, through the application context that MainApplication hands it.
 */
final class NetworkChecker
{
    private static Context appContext;

    static void init(Context context)
    {
        // Keeping the application context rather than an activity keeps no screen alive.
        appContext = context.getApplicationContext();
    }

    @SuppressWarnings("deprecation")
    static boolean isNetworkAvailable()
    {
        // Before init runs, the answer is that no network is up.
        if (appContext == null)
            return false;
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
