/*
 * Records a finished download in a named cache map on the IntentService worker thread, then saves
 * that map. It prefers the map AudioCacheService holds in memory for the name, falls back to the
 * saved file, and starts an empty map when no file exists. Either way it answers with a local
 * broadcast that echoes the key, path and autoplay extras, so the receiver can go on to play the
 * track.
 */
package com.lorrolia.laguthomasaryamp3;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is
 * not the current one, and saves that file; answers SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        AudioCacheSaver.startInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Any other action is dropped, and no broadcast is sent.
        if (!"com.lorrolia.laguthomasaryamp3.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.lorrolia.laguthomasaryamp3.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.lorrolia.laguthomasaryamp3.extra.KEY");
        String path = intent.getStringExtra("com.lorrolia.laguthomasaryamp3.extra.PATH");
        String result = "ERROR";
        try
        {
            // The map kept in memory for the file is the one to change; else the saved one.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null)
            {
                try
                {
                    cacheMap = AudioCacheMap.load(this, filename, AudioCacheService.getCacheLimit());
                }
                catch (FileNotFoundException e)
                {
                    // Only a missing file starts afresh; an unreadable one ends in ERROR.
                    cacheMap = new AudioCacheMap(AudioCacheService.getCacheLimit(), null);
                }
            }
            // The path is stored before setDownloaded, which measures the file at getLocalPath and
            // would otherwise look at the derived name. setDownloaded may also evict older files.
            cacheMap.setLocalPath(key, path);
            cacheMap.setDownloaded(key, true);
            cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            cacheMap.save(this, filename);
            result = "SAVED";
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        Intent broadcastIntent = new Intent("com.lorrolia.laguthomasaryamp3.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lorrolia.laguthomasaryamp3.extra.KEY", key);
        broadcastIntent.putExtra("com.lorrolia.laguthomasaryamp3.extra.PATH", path);
        // The autoplay extras are passed on for both results, with AUTOPLAY defaulting to false.
        broadcastIntent.putExtra("com.lorrolia.laguthomasaryamp3.extra.AUTOPLAY", intent.getBooleanExtra("com.lorrolia.laguthomasaryamp3.extra.AUTOPLAY", false));
        broadcastIntent.putExtra("com.lorrolia.laguthomasaryamp3.extra.AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra("com.lorrolia.laguthomasaryamp3.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
