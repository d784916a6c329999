package com.lorrolia.laguthomasaryamp3;

/**
 * What the player of an AudioService is doing.
 */
enum PlaybackState
{
    Stopped,
    Preparing,
    Playing,
    Paused
}
