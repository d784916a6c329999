package com.lorrolia.laguthomasaryamp3;

import android.app.Application;

/**
 * Hands the parts that have no Context of their own the application context.
 */
public class MainApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        NetworkChecker.init(this);
    }
}
