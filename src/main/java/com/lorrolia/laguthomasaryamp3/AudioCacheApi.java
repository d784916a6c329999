package com.lorrolia.laguthomasaryamp3;

/**
 * What the audio cache offers; its StatusListener hears of each item's status change.
 */
public interface AudioCacheApi
{
    interface StatusListener
    {
        void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
    }
}
