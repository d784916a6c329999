package com.lorrolia.laguthomasaryamp3;

/**
 * What the track dialog shows of a track's tags.
 */
class TrackInfo
{
    final String artist;
    final String album;
    final String genre;

    TrackInfo(MediaInfo info)
    {
        artist = info.artist;
        album = info.album;
        genre = info.genre;
    }
}
