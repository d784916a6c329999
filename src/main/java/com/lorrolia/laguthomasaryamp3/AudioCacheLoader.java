/*
 * Runs on the IntentService worker thread. It loads the saved cache map for the given file name
 * with the current cache limit, registers it with AudioCacheService, and reports the outcome as a
 * local broadcast whose action ends in the result word. A failed load registers nothing, so the
 * service keeps whatever map it already held for that name.
 */
package com.lorrolia.laguthomasaryamp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map saved under FILENAME and hands it to AudioCacheService; answers LOADED,
 * FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.lorrolia.laguthomasaryamp3.extra.FILENAME");
        String result;
        // FileNotFoundException is a subclass of IOException, so its catch must stay first to tell
        // a missing file apart from an unreadable one.
        try
        {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename, AudioCacheService.getCacheLimit()));
            result = "LOADED";
        }
        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent("com.lorrolia.laguthomasaryamp3.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lorrolia.laguthomasaryamp3.extra.FILENAME", filename);
        broadcastIntent.putExtra("com.lorrolia.laguthomasaryamp3.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.lorrolia.laguthomasaryamp3.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
