package com.lorrolia.laguthomasaryamp3;

/**
 * The tags that MediaInfoFetcher read from a track; a tag the track lacks is null.
 */
class MediaInfo
{
    final String artist;
    final String album;
    final String genre;

    MediaInfo(String artist, String album, String genre)
    {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    boolean isEmpty()
    {
        return artist == null && album == null && genre == null;
    }
}
