/*
 * Robolectric tests of the player activity, its playlist, its long-press tag dialog and playback
 * in SoundboardService. setUp clears the loaded playlist in the playlist manager and in
 * AudioService, so each test loads it anew. It gives every location in R.array.playlist_files a
 * ShadowMediaPlayer entry of 180000 duration and zero preparation delay so the player can prepare
 * them, then runs the activity through setup. The tests expect a three-track playlist titled Track
 * One to Three. Their waits go through host.runUntil, because loading, playback and tag reading
 * finish asynchronously.
 */
package com.lorrolia.laguthomasaryamp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest
{
    private Application app;
    private Host host;
    private String[] locations;
    private ActivityController<Audioplayer_1599386028_1d43c257b0> controller;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        host = new Host(app);
        // A new process: no playlist is loaded yet.
        Audioplayer_1599386028_1d43c257b0_PlaylistManager.setLoadedPlaylist(null);
        AudioService.onPlaylistLoaded(null);
        locations = app.getResources().getStringArray(R.array.playlist_files);
        for (String location : locations)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(location), new ShadowMediaPlayer.MediaInfo(180000, 0));
        controller = Robolectric.buildActivity(Audioplayer_1599386028_1d43c257b0.class).setup();
    }

    @After
    public void tearDown()
    {
        // The local broadcast manager outlives the test: the screen's receiver goes with it.
        controller.pause().stop().destroy();
    }

    private ListView trackList()
    {
        ListView list = controller.get().findViewById(R.id.tracks);
        // The adapter arrives once the playlist has loaded, so the test waits for it and for all
        // three rows.
        assertTrue(host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3, 10000));
        return list;
    }

    private SoundboardService awaitPlayback(PlaybackState state)
    {
        // Waits for the service to exist and reach the wanted state.
        assertTrue(host.runUntil(() -> host.service(SoundboardService.class) != null
                && host.service(SoundboardService.class).playbackState == state, 10000));
        return host.service(SoundboardService.class);
    }

    private void click(int id)
    {
        controller.get().findViewById(id).performClick();
    }

    @Test
    public void screenListsThePlaylistPlaysTheTappedTrackAndTheControlsWork()
    {
        ListView list = trackList();
        assertEquals("Track One", list.getAdapter().getItem(0));
        // Position 1 is the second row, so Track Two plays.
        list.performItemClick(null, 1, 1);
        SoundboardService service = awaitPlayback(PlaybackState.Playing);
        assertEquals("Track Two", service.getCurrentTitle());
        // Playback runs in the foreground with a notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        click(R.id.pause);
        awaitPlayback(PlaybackState.Paused);
        click(R.id.play);
        awaitPlayback(PlaybackState.Playing);
        click(R.id.skip);
        // Skip moves from Track Two to Track Three. Rewind then returns to Track Two.
        assertTrue(host.runUntil(() -> "Track Three".equals(service.getCurrentTitle()), 10000));
        click(R.id.rewind);
        assertTrue(host.runUntil(() -> "Track Two".equals(service.getCurrentTitle()), 10000));
        click(R.id.stop);
        awaitPlayback(PlaybackState.Stopped);

        // Clearing the loaded playlist before recreating forces a fresh load, which must again
        // yield three tracks and the FRESH status.
        Audioplayer_1599386028_1d43c257b0_PlaylistManager.setLoadedPlaylist(null);
        controller.recreate();
        assertEquals("Track Three", trackList().getAdapter().getItem(2));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1599386028_1d43c257b0_PlaylistManager.loadStatus(app));
    }

    private void longPress(int position)
    {
        ListView list = trackList();
        // Invokes the listener directly with a null view, which is enough to start the tag lookup.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        // A ProgressDialog is shown while the tags are read.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
    }

    private String trackDialogMessage()
    {
        // Done once the latest dialog is the result dialog rather than the progress one.
        assertTrue(host.runUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 10000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        // The shadow still holds the message after dismissal.
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void longPressShowsTheTrackTags()
    {
        ShadowMediaMetadataRetriever.addMetadata(locations[0], MediaMetadataRetriever.METADATA_KEY_ARTIST, "Thomas Arya");
        ShadowMediaMetadataRetriever.addMetadata(locations[0], MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
        // Only artist and genre are registered for the first location, so album and comment print
        // blank and the message reports some tags missing.
        longPress(0);
        String message = trackDialogMessage();
        assertTrue(message, message.startsWith("Artist: Thomas Arya\nAlbum: \nGenre: Pop\nComment: \nLocation: " + locations[0]));
        assertTrue(message, message.endsWith("Some tags are missing in " + locations[0]));
        assertEquals("Track One", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void longPressOnATrackWithoutTagsShowsBlankFields()
    {
        longPress(1);
        String message = trackDialogMessage();
        // A track with no registered metadata prints every field blank and reports no tags.
        assertTrue(message, message.startsWith("Artist: \nAlbum: \nGenre: \nComment: \nLocation: " + locations[1]));
        assertTrue(message, message.endsWith("No tags in " + locations[1]));
    }

    @Test
    public void longPressOnAnUnreadableTrackShowsAToast()
    {
        // Reading the third location throws, so a toast appears instead of the tag dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(locations[2]), new IllegalArgumentException("no such file"));
        longPress(2);
        assertTrue(host.runUntil(() -> ShadowToast.getLatestToast() != null, 10000));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // No dialog is kept under id 3.
        assertNull(shadowOf(controller.get()).getDialogById(3));
        // The answered fetch lets another long press start one.
        longPress(1);
    }
}
