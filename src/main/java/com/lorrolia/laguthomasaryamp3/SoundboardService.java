/*
 * Plays short sounds as a service that responds to action strings, and pauses itself when audio
 * output becomes noisy, such as when headphones are unplugged. Commands arrive as intents in
 * onStartCommand, which routes each known action to a playback method of the base class. The
 * action getters return those same strings, so intents built from them come back to the matching
 * branch. The noisy receiver is registered in onCreate and unregistered in onDestroy, and it feeds
 * a pause intent straight into onStartCommand. Audio focus is requested as transient with ducking
 * allowed, through one cached AudioFocusRequest on Android O and later and the stream-based call
 * before it, and audioFocusState records the outcome.
 */
package com.lorrolia.laguthomasaryamp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

/**
 * An AudioService that pauses playback when the audio output becomes noisy (e.g. headphones are unplugged)
 */
public class SoundboardService extends AudioService
{
    /**
     * Built lazily by buildFocusRequest and then reused, so requesting and abandoning focus on
     * Android O and later pass the same request object.
     */
    protected AudioFocusRequest focusRequest = null;

    /**
     * Registered on the application context in onCreate, for the becoming-noisy broadcast only.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
            {
                // This intent is not sent through the system; it is handed directly to this
                // instance's onStartCommand, where the PAUSE branch calls pausePlayback(true).
                Intent pauseIntent = new Intent("com.lorrolia.laguthomasaryamp3.soundboard.action.PAUSE", null, context, AudioService.class);
                pauseIntent.putExtra("com.lorrolia.laguthomasaryamp3.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        try
        {
            // Any exception from registration is swallowed, and the service keeps running without
            // the noisy-output pause.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        }
        catch (Exception ex)
        {
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        try
        {
            // Swallowing the exception lets teardown go on when the receiver was never registered,
            // since unregisterReceiver throws for an unknown receiver.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        }
        catch (Exception ex)
        {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent or an unrecognised action falls through without touching playback.
        if (null != intent)
        {
            String action = intent.getAction();
            if ("com.lorrolia.laguthomasaryamp3.soundboard.action.PLAY".equals(action))
            {
                playFromIntent(intent);
            }
            else if ("com.lorrolia.laguthomasaryamp3.soundboard.action.PAUSE".equals(action))
            {
                pausePlayback(true);
            }
            else if ("com.lorrolia.laguthomasaryamp3.soundboard.action.SKIP".equals(action))
            {
                skipTrack();
            }
            else if ("com.lorrolia.laguthomasaryamp3.soundboard.action.STOP".equals(action))
            {
                stopPlayback();
            }
            else if ("com.lorrolia.laguthomasaryamp3.soundboard.action.REWIND".equals(action))
            {
                rewindTrack();
            }
            else if ("com.lorrolia.laguthomasaryamp3.soundboard.action.URL".equals(action))
            {
                playFromUrl(intent);
            }

            else if ("com.lorrolia.laguthomasaryamp3.soundboard.action.PAUSE_IF_PLAYING".equals(action))
            {
                pauseIfPlaying();
            }
            else if ("com.lorrolia.laguthomasaryamp3.soundboard.action.PLAY_IF_PAUSED".equals(action))
            {
                playIfPaused(intent);
            }
        }

        // do not recreate the service after the onStartCommand method executes
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // A new binder wrapping this service is created for each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    final void playFromIntent(Intent intent)
    {
        // When a sound is already playing and the player can seek, it is first moved back to
        // position zero before the base class handles the new intent.
        if (playbackState == PlaybackState.Playing && player != null && player.supportsCommand(PlayerCommand.PlayerCommandType.SEEK_TO))
            player.seekTo(0);
        super.playFromIntent(intent);
    }

    @Override
    final AudioFocusRequest buildFocusRequest()
    {
        // AudioFocusRequest.Builder needs API 26, and in this class it is reached only from the
        // Android O branches of requestAudioFocus and abandonAudioFocus.
        // setWillPauseWhenDucked(true) stops the system from lowering the volume by itself, so the
        // loss is reported to audioFocusHelper instead.
        if (null == focusRequest)
        {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(buildAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return focusRequest;
    }

    @Override
    final void requestAudioFocus()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Focus is requested only when it is not already held and a helper exists. The state
            // becomes Focused only if the helper reports success, so a refused request leaves it
            // unchanged and a later call tries again.
            if (audioFocusState != FocusState.Focused && audioFocusHelper != null && audioFocusHelper.requestFocus(buildFocusRequest()))
                audioFocusState = FocusState.Focused;
        }
        else
        {
            if (audioFocusState != FocusState.Focused && audioFocusHelper != null &&
                    audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))
                audioFocusState = FocusState.Focused;
        }
    }

    @Override
    final void abandonAudioFocus()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Mirrors requestAudioFocus: the state drops to NoFocusNoDuck only when focus was held
            // and the helper reports a successful release.
            if (audioFocusState == FocusState.Focused && audioFocusHelper != null && audioFocusHelper.abandonFocus(buildFocusRequest()))
                audioFocusState = FocusState.NoFocusNoDuck;
        }
        else
        {
            if (audioFocusState == FocusState.Focused && audioFocusHelper != null && audioFocusHelper.abandonFocus())
                audioFocusState = FocusState.NoFocusNoDuck;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // State and notification text are set before the player starts, so the notification shows
        // the current title followed by the localized playing label.
        setPlaybackState(PlaybackState.Playing);
        setNotificationText(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    final int getStreamType()
    {
        // Sounds are played on the system stream.
        return AudioManager.STREAM_SYSTEM;
    }

    @Override
    final int getFocusType()
    {
        return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
    }

    /**
     * The player lifecycle and position hooks are left empty, so this service shows no progress
     * and does nothing when the source changes.
     */
    @Override
    protected final void onPlayerIdle()
    {
    }

    @Override
    protected final void onPlayerStopped()
    {
    }

    @Override
    protected final void onPlayerReset()
    {
    }

    @Override
    protected final void onPlayerReleased()
    {
    }

    @Override
    protected final void onSourceChanged(String oldSource)
    {
    }

    @Override
    protected final void onPositionUpdate(String title, long seconds)
    {
    }

    @Override
    public final String getPlayAction()
    {
        // Each action getter returns the exact string that onStartCommand matches.
        return "com.lorrolia.laguthomasaryamp3.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction()
    {
        return "com.lorrolia.laguthomasaryamp3.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction()
    {
        return "com.lorrolia.laguthomasaryamp3.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction()
    {
        return "com.lorrolia.laguthomasaryamp3.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction()
    {
        return "com.lorrolia.laguthomasaryamp3.soundboard.action.REWIND";
    }
}
