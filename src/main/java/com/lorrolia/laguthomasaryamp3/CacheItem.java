package com.lorrolia.laguthomasaryamp3;

/**
 * What the cache knows of one URI.
 */
public class CacheItem
{
    public enum CacheStatus
    {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    CacheStatus status = CacheStatus.READY;
    int size;
    boolean downloaded;
    String localPath;
    String partialPath;
    // When the file was downloaded; the oldest goes first when the cache is full.
    long downloadTime;

    public static CacheItem empty()
    {
        return new CacheItem();
    }

}
