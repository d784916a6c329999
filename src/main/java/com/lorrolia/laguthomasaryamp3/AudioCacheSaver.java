/*
 * Writes one registered cache map to the app-private file of the same name on the IntentService
 * worker thread, then reports SAVED or ERROR as a local broadcast carrying the file name. A name
 * with no map registered in AudioCacheService gives ERROR and nothing is written; a failed write
 * also gives ERROR.
 */
package com.lorrolia.laguthomasaryamp3;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService keeps under FILENAME to the app's private file of
 * that name; answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Done in onCreate so the foreground notice is up before the first intent is handled;
        // AudioCacheUpdater reuses this helper.
        startInForeground(this);
    }

    // Started with startForegroundService, so from Android O on it must show itself at once.
    static void startInForeground(Service service)
    {
        // Below Android O no notification is posted, and the service runs as an ordinary started
        // service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .build());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.lorrolia.laguthomasaryamp3.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (cacheMap != null)
        {
            try
            {
                cacheMap.save(this, filename);
                result = "SAVED";
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent("com.lorrolia.laguthomasaryamp3.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lorrolia.laguthomasaryamp3.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
