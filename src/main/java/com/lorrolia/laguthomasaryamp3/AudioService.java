/*
 * Drives a single AudioPlayer through playlist tracks or a lone URL, moving between the states
 * Stopped, Preparing, Playing and Paused. Every start or resume first asks the subclass for audio
 * focus, and goes ahead only when audioFocusState is Focused afterwards. Playlists arrive through
 * a static field set by the playlist managers and are walked by index. Completion advances to the
 * next track, and errors stop everything. While Playing, a main-thread runnable reports the
 * position to the subclass each second.
 */
package com.lorrolia.laguthomasaryamp3;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.util.List;

/**
 * A MediaPlayer based playback service. It plays the tracks of the playlist that the playlist
 * managers hand it, or a given address, keeps audio focus while playing and shows a foreground
 * notification whose buttons send the actions that the subclass names.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    static final String EXTRA_TRACK_INDEX = "com.lorrolia.laguthomasaryamp3.extra.TRACK_INDEX";
    static final String EXTRA_URL = "com.lorrolia.laguthomasaryamp3.extra.URL";
    static final String EXTRA_TITLE = "com.lorrolia.laguthomasaryamp3.extra.TITLE";

    private static final String CHANNEL_ID = "audio_playback";

    // The latest playlist that a playlist manager loaded or expanded, walked by skip and rewind.
    private static volatile Playlist playlist;

    PlaybackState playbackState = PlaybackState.Stopped;
    AudioPlayer player;
    AudioFocusHelper audioFocusHelper;
    FocusState audioFocusState = FocusState.NoFocusNoDuck;

    /**
     * Stays -1 while no playlist track is chosen, as after playFromUrl.
     */
    private int trackIndex = -1;
    private String currentSource;
    private String currentTitle = "";
    // Set when focus loss paused playback, so that regaining focus resumes it.
    private boolean pausedForFocus;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 1000 ms only while Playing, so any other state ends the chain at its
     * next run; 61500 ms is reported as 61 seconds.
     */
    private final Runnable positionUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (playbackState == PlaybackState.Playing && player != null)
            {
                onPositionUpdate(currentTitle, player.getCurrentPosition() / 1000);
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Replacing the playlist leaves trackIndex as it is, so skip and rewind continue by index in
     * the new list.
     */
    static void onPlaylistLoaded(Playlist loaded)
    {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded)
    {
        playlist = expanded;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        audioFocusHelper = new AudioFocusHelper(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy()
    {
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        super.onDestroy();
    }

    /**
     * playSource and resumePlayback read audioFocusState right after requestAudioFocus, so the
     * subclass must update it before returning.
     */
    abstract AudioFocusRequest buildFocusRequest();

    abstract void requestAudioFocus();

    abstract void abandonAudioFocus();

    abstract int getStreamType();

    abstract int getFocusType();

    protected abstract void onPlayerIdle();

    protected abstract void onPlayerStopped();

    protected abstract void onPlayerReset();

    protected abstract void onPlayerReleased();

    protected abstract void onSourceChanged(String oldSource);

    protected abstract void onPositionUpdate(String title, long seconds);

    /**
     * The five action names become notification PendingIntents whose request codes are their hash
     * codes.
     */
    public abstract String getPlayAction();

    public abstract String getPauseAction();

    public abstract String getStopAction();

    public abstract String getSkipAction();

    public abstract String getRewindAction();

    AudioAttributes buildAudioAttributes()
    {
        return new AudioAttributes.Builder().setLegacyStreamType(getStreamType()).build();
    }

    void setPlaybackState(PlaybackState state)
    {
        playbackState = state;
        if (state == PlaybackState.Playing)
        {
            // Removing first keeps a single update chain when Playing is set again.
            handler.removeCallbacks(positionUpdater);
            handler.post(positionUpdater);
        }
    }

    String getCurrentTitle()
    {
        return currentTitle;
    }

    /**
     * Plays the playlist's track at TRACK_INDEX; without one it resumes a paused track, or starts
     * the current one when stopped.
     */
    void playFromIntent(Intent intent)
    {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        // With index 2 while track 2 is Paused, the track resumes; while it is Playing or
        // Preparing, nothing happens; while Stopped, it plays again. With no index in Preparing or
        // Playing, the call does nothing.
        if (index >= 0 && (index != trackIndex || playbackState == PlaybackState.Stopped))
            playTrack(index);
        else if (playbackState == PlaybackState.Paused)
            resumePlayback();
        else if (playbackState == PlaybackState.Stopped)
            playTrack(Math.max(trackIndex, 0));
    }

    void playFromUrl(Intent intent)
    {
        String url = intent.getStringExtra(EXTRA_URL);
        if (url == null || url.length() == 0)
            return;
        String title = intent.getStringExtra(EXTRA_TITLE);
        // Dropping the index makes a later skip start the playlist at track 0.
        trackIndex = -1;
        playSource(url, title != null ? title : url);
    }

    void pausePlayback(boolean byUser)
    {
        if (playbackState == PlaybackState.Playing && player != null)
        {
            player.pause();
            // Only a pause the user did not ask for may be undone when focus is regained.
            pausedForFocus = !byUser;
            setPlaybackState(PlaybackState.Paused);
        }
    }

    void pauseIfPlaying()
    {
        if (playbackState == PlaybackState.Playing)
            pausePlayback(true);
    }

    void playIfPaused(Intent intent)
    {
        if (playbackState == PlaybackState.Paused)
            resumePlayback();
    }

    // Past the last track playback stops.
    void skipTrack()
    {
        List<AudioItem> tracks = playlist != null ? playlist.tracks : null;
        if (tracks != null && trackIndex + 1 < tracks.size())
            playTrack(trackIndex + 1);
        else
            stopPlayback();
    }

    // Goes back one track; on the first track it starts that one again.
    void rewindTrack()
    {
        // At index 0, or -1 after a URL, it seeks to the start, but only once the player is
        // prepared.
        if (trackIndex > 0)
            playTrack(trackIndex - 1);
        else if (player != null && player.supportsCommand(PlayerCommand.PlayerCommandType.SEEK_TO))
            player.seekTo(0);
    }

    void stopPlayback()
    {
        // Also works with no player: it still resets the state, gives up focus and removes the
        // notification.
        if (player != null)
        {
            player.stop();
            onPlayerStopped();
        }
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        abandonAudioFocus();
        stopForeground(true);
    }

    void startPlayer()
    {
        if (player != null)
            player.start();
    }

    void setNotificationText(String text)
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.rewind), actionIntent(getRewindAction()))
                .addAction(android.R.drawable.ic_media_pause, getString(R.string.pause), actionIntent(getPauseAction()))
                .addAction(android.R.drawable.ic_media_play, getString(R.string.play), actionIntent(getPlayAction()))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.skip), actionIntent(getSkipAction()))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.stop), actionIntent(getStopAction()));
        // Each call reposts under the same id, replacing the shown notification and keeping the
        // service in the foreground.
        startForeground(R.id.audio_playback_notification, builder.build());
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // onPlayerIdle is told before the next track replaces the player's source.
        onPlayerIdle();
        skipTrack();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        stopPlayback();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and skip ahead.
        return true;
    }

    void onAudioFocusChange(int focusChange)
    {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
        {
            audioFocusState = FocusState.Focused;
            // A track paused by the user stays paused when focus comes back.
            if (pausedForFocus && playbackState == PlaybackState.Paused)
                resumePlayback();
        }
        else if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
        {
            audioFocusState = FocusState.NoFocusNoDuck;
            // Passing true treats a permanent loss like a user pause, so a later gain does not
            // resume.
            pausePlayback(true);
        }
        else
        {
            // A transient loss, ducking included: the focus request asks to pause when ducked.
            audioFocusState = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ? FocusState.NoFocusCanDuck : FocusState.NoFocusNoDuck;
            pausePlayback(false);
        }
    }

    private PendingIntent actionIntent(String action)
    {
        // Targets getClass(), so the buttons reach the running subclass; FLAG_UPDATE_CURRENT
        // refreshes an existing PendingIntent's extras.
        Intent intent = new Intent(action, null, this, getClass());
        return PendingIntent.getService(this, action.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void playTrack(int index)
    {
        List<AudioItem> tracks = playlist != null ? playlist.tracks : null;
        // No playlist, or an index past its end, leaves trackIndex and playback unchanged.
        if (tracks == null || index >= tracks.size())
            return;
        trackIndex = index;
        AudioItem item = tracks.get(index);
        playSource(item.location, item.title);
    }

    private void resumePlayback()
    {
        requestAudioFocus();
        if (audioFocusState != FocusState.Focused)
            return;
        pausedForFocus = false;
        // The state is set before start; the position runnable it posts runs later on the main
        // looper.
        setPlaybackState(PlaybackState.Playing);
        startPlayer();
    }

    // Nothing plays without audio focus.
    private void playSource(String location, String title)
    {
        requestAudioFocus();
        if (audioFocusState != FocusState.Focused)
            return;
        if (player == null)
        {
            // The service is the prepared listener. The player is set up once and then reused,
            // with reset returning it to idle so setDataSource is valid again.
            player = new AudioPlayer(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setAudioAttributes(buildAudioAttributes());
        }
        else
        {
            player.reset();
            onPlayerReset();
        }
        String oldSource = currentSource;
        currentSource = location;
        currentTitle = title;
        // The subclass gets the previous source, null on the first play, after the new one is
        // stored.
        onSourceChanged(oldSource);
        try
        {
            player.setDataSource(location);
            setPlaybackState(PlaybackState.Preparing);
            // Preparing lasts until onPrepared, which the subclass implements.
            player.prepareAsync();
        }
        catch (IOException e)
        {
            stopPlayback();
        }
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            // Cleared so the next playSource builds a fresh player.
            player = null;
            onPlayerReleased();
        }
    }
}
