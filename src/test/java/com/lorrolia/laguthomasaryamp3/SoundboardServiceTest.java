/*
 * Drives SoundboardService directly through a ServiceController. Three tracks are known to the
 * shadow media player and are handed to AudioService as a loaded playlist. Each command is
 * followed by idling the main looper, so preparation and completion callbacks run before the
 * assertions. The tests check the playback state, the foreground notification, audio focus
 * requests and abandonment, and reactions to the noisy-output broadcast and to focus changes.
 */
package com.lorrolia.laguthomasaryamp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest
{
    /**
     * The service's actions are this prefix plus a name such as PLAY or SKIP.
     */
    private static final String ACTION = "com.lorrolia.laguthomasaryamp3.soundboard.action.";

    private ServiceController<SoundboardService> controller;
    private SoundboardService service;
    /**
     * The shadow lets a test script the next focus response and inspect the focus requests made.
     */
    private ShadowAudioManager audio;

    @Before
    public void setUp()
    {
        // The host's part: the decoder knows each track; a playlist manager told AudioService of them.
        List<AudioItem> tracks = new ArrayList<>();
        // Gives indices 0, 1 and 2 the titles "Track One", "Track Two" and "Track Three".
        for (String name : new String[]{"One", "Two", "Three"})
        {
            String location = "https://tracks.test/" + name + ".mp3";
            // 60000 ms duration with no preparation delay, so a track prepares as soon as the
            // looper runs.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(location), new ShadowMediaPlayer.MediaInfo(60000, 0));
            tracks.add(new AudioItem(location, "Track " + name, "", "mp3"));
        }
        // Must precede the service's creation so that track indices resolve against this playlist.
        AudioService.onPlaylistLoaded(new Playlist("test", "Test", tracks));
        // Only created here. Each test delivers its own commands through the same controller, so
        // service and controller stay the same instance.
        controller = Robolectric.buildService(SoundboardService.class).create();
        service = controller.get();
        audio = shadowOf((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE));
    }

    private void send(String action, int trackIndex)
    {
        Intent intent = new Intent(ACTION + action);
        // A negative index means send no index extra at all.
        if (trackIndex >= 0)
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action)
    {
        send(action, -1);
    }

    @Test
    public void playShowsAPlayingNotificationAndTheActionsDrivePlayback()
    {
        // Index 1 is "Track Two", which the notification text shows with "(playing)".
        send("PLAY", 1);
        assertEquals(PlaybackState.Playing, service.playbackState);
        assertTrue(service.player.isPlaying());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Track Two (playing)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(5, notification.actions.length);
        assertEquals(FocusState.Focused, service.audioFocusState);

        send("PAUSE");
        assertEquals(PlaybackState.Paused, service.playbackState);
        send("PLAY_IF_PAUSED");
        assertTrue(service.player.isPlaying());
        // SKIP moves from index 1 to 2, and REWIND moves back to 1.
        send("SKIP");
        assertEquals("Track Three", service.getCurrentTitle());
        send("REWIND");
        assertEquals("Track Two", service.getCurrentTitle());
        send("PAUSE_IF_PLAYING");
        assertEquals(PlaybackState.Paused, service.playbackState);
        // A second PAUSE_IF_PLAYING while paused leaves the state unchanged.
        send("PAUSE_IF_PLAYING");
        assertEquals(PlaybackState.Paused, service.playbackState);

        // STOP releases the player, leaves the foreground and abandons audio focus.
        send("STOP");
        assertEquals(PlaybackState.Stopped, service.playbackState);
        assertNull(service.player);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(FocusState.NoFocusNoDuck, service.audioFocusState);
        assertNotNull(audio.getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void urlPlaysTheGivenAddress()
    {
        String url = "https://stream.test/live.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // A URL command plays the given address, and the current title is the address itself.
        controller.withIntent(new Intent(ACTION + "URL").putExtra(AudioService.EXTRA_URL, url)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaybackState.Playing, service.playbackState);
        assertEquals(url, service.getCurrentTitle());
    }

    @Test
    public void playWhilePlayingRestartsFromTheBeginning()
    {
        send("PLAY", 0);
        // Advances the shadow clock 5 s, so the playing position reaches at least 5000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(service.player.getCurrentPosition() >= 5000);
        // A second PLAY of the same index while playing restarts at position 0.
        send("PLAY", 0);
        assertEquals(0, service.player.getCurrentPosition());
        assertEquals(PlaybackState.Playing, service.playbackState);
    }

    @Test
    public void skipPastTheLastTrackStops()
    {
        // Index 2 is the last of three tracks, so SKIP has nowhere to go.
        send("PLAY", 2);
        send("SKIP");
        assertEquals(PlaybackState.Stopped, service.playbackState);
    }

    @Test
    public void noisyOutputPauses()
    {
        send("PLAY", 0);
        // Delivered through the application, so it reaches a receiver the service registered while
        // playing.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaybackState.Paused, service.playbackState);
    }

    @Test
    public void refusedFocusPlaysNothing()
    {
        // With focus refused, PLAY never creates a player.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        send("PLAY", 0);
        assertEquals(PlaybackState.Stopped, service.playbackState);
        assertNull(service.player);
    }

    @Test
    public void losingFocusPausesAndRegainingItResumes()
    {
        send("PLAY", 0);
        // Uses the listener registered with the service's last focus request.
        AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(PlaybackState.Paused, service.playbackState);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(PlaybackState.Playing, service.playbackState);
        // After a permanent loss, a later gain does not resume playback.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(PlaybackState.Paused, service.playbackState);
    }
}
