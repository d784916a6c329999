package com.lorrolia.laguthomasaryamp3;

/**
 * Commands that an AudioPlayer may or may not accept in its current state.
 */
final class PlayerCommand
{
    enum PlayerCommandType
    {
        SEEK_TO
    }
}
