/*
 * Holds a track's location, title, description and type, each fixed at construction; AudioService
 * plays the location and shows the title.
 */
package com.lorrolia.laguthomasaryamp3;

/**
 * One track of a playlist.
 */
class AudioItem
{
    final String location;
    final String title;
    final String description;
    final String type;

    AudioItem(String location, String title, String description, String type)
    {
        this.location = location;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
