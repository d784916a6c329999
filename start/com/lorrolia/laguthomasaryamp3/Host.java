package com.lorrolia.laguthomasaryamp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Robolectric's part as the app's host: it hands the services that the app starts their intents,
 * one instance per service as Android keeps it, and runs the main looper while the app's worker
 * threads answer.
 */
public final class Host
{
    private final Application app;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    public Host(Application app)
    {
        this.app = app;
    }

    @SuppressWarnings("unchecked")
    public void runStartedServices()
    {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            String name = intent.getComponent().getClassName();
            try
            {
                if (!services.containsKey(name))
                    services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create());
            }
            catch (ClassNotFoundException e)
            {
                throw new IllegalStateException(e);
            }
            services.get(name).withIntent(intent).startCommand(0, 1);
        }
    }

    public <T extends Service> T service(Class<T> serviceClass)
    {
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        return controller != null ? serviceClass.cast(controller.get()) : null;
    }

    // Runs the app until the condition holds; false if it still fails after the given time.
    public boolean runUntil(BooleanSupplier condition, long millis)
    {
        long end = System.currentTimeMillis() + millis;
        while (true)
        {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
