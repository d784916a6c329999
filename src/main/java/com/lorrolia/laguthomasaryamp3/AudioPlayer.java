package com.lorrolia.laguthomasaryamp3;

import android.media.MediaPlayer;

/**
 * A MediaPlayer that knows whether it is prepared, so that callers can ask before seeking.
 */
class AudioPlayer extends MediaPlayer
{
    private boolean prepared;

    AudioPlayer(final MediaPlayer.OnPreparedListener listener)
    {
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                prepared = true;
                listener.onPrepared(mp);
            }
        });
    }

    boolean supportsCommand(PlayerCommand.PlayerCommandType command)
    {
        // Seeking is only valid between prepare and stop or reset.
        return command == PlayerCommand.PlayerCommandType.SEEK_TO && prepared;
    }

    @Override
    public void stop()
    {
        prepared = false;
        super.stop();
    }

    @Override
    public void reset()
    {
        prepared = false;
        super.reset();
    }
}
