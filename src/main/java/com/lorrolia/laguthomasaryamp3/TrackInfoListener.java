/*
 * Callback that is handed a TrackInfo holding a track's artist, album and genre.
 */
package com.lorrolia.laguthomasaryamp3;

interface TrackInfoListener
{
    void onTrackInfo(TrackInfo trackInfo);
}
