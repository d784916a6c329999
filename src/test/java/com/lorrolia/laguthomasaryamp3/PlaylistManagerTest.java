/*
 * Runs the same intent-driven scenarios against two playlist manager services, one run per
 * parameter row. Each row supplies the service class, its action and broadcast prefix, and static
 * functions to set, read and report on the manager's loaded playlist. A test starts a service
 * through the application, which only queues the intent, then waits through Broadcasts for the
 * named result broadcast and checks its extras. The loaded playlist is static state shared by both
 * runs and every test, so setUp clears it first. One scenario also hands the expanded playlist to
 * SoundboardService to show that playback sees it.
 */
package com.lorrolia.laguthomasaryamp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Both playlist managers, driven by intents as the host delivers them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Extra keys share this one fixed prefix for both managers, while actions and broadcasts use
     * each manager's own prefix.
     */
    private static final String EXTRA = "com.lorrolia.laguthomasaryamp3.PlaylistManager.extra.";

    /**
     * The name pattern labels each run with its first parameter, the manager class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers()
    {
        // Each row holds the class, prefix, setter, getter and status function. The casts give the
        // method references a target type, since an Object[] cannot supply one.
        return Arrays.asList(new Object[][]{
                {Audioplayer_1599386028_1d43c257b0_PlaylistManager.class, Audioplayer_1599386028_1d43c257b0_PlaylistManager.getPrefix(),
                        (Consumer<Playlist>) Audioplayer_1599386028_1d43c257b0_PlaylistManager::setLoadedPlaylist,
                        (Supplier<Playlist>) Audioplayer_1599386028_1d43c257b0_PlaylistManager::getLoadedPlaylist,
                        (Function<Application, PlaylistStatus>) Audioplayer_1599386028_1d43c257b0_PlaylistManager::loadStatus},
                {Audioplayer_1599385071_40daccd2b8_PlaylistManager.class, Audioplayer_1599385071_40daccd2b8_PlaylistManager.getActionPrefix(),
                        (Consumer<Playlist>) Audioplayer_1599385071_40daccd2b8_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audioplayer_1599385071_40daccd2b8_PlaylistManager::getCurrentPlaylist,
                        (Function<Application, PlaylistStatus>) Audioplayer_1599385071_40daccd2b8_PlaylistManager::getStatus},
        });
    }

    private final Class<? extends IntentService> manager;
    private final String prefix;
    private final Consumer<Playlist> setPlaylist;
    private final Supplier<Playlist> playlist;
    private final Function<Application, PlaylistStatus> status;
    /**
     * Rebuilt in setUp for every test.
     */
    private Application app;
    private Broadcasts broadcasts;

    public PlaylistManagerTest(Class<? extends IntentService> manager, String prefix, Consumer<Playlist> setPlaylist,
                               Supplier<Playlist> playlist, Function<Application, PlaylistStatus> status)
    {
        this.manager = manager;
        this.prefix = prefix;
        this.setPlaylist = setPlaylist;
        this.playlist = playlist;
        this.status = status;
    }

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // Without this reset, a playlist left by an earlier test or by the other manager's run
        // would still be loaded.
        setPlaylist.accept(null);
        // Broadcasts is given the five broadcast names to listen for. The Host lets it run the
        // services that the tests start.
        broadcasts = new Broadcasts(app, new Host(app), prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    private void start(Intent intent)
    {
        // setClass points the action intent at the parameterised manager. startService only queues
        // it until the Host runs it.
        app.startService(intent.setClass(app, manager));
    }

    private Intent await(String broadcast)
    {
        // Prefixes the short name, so "PLAYLIST_LOADED" becomes prefix +
        // "broadcast.PLAYLIST_LOADED".
        return broadcasts.await(prefix + "broadcast." + broadcast);
    }

    private static Intent expandIntent(String action, String fileName)
    {
        // Names the four string-array resources the tracks are expanded from. SAVE_AFTER_EXPANDING
        // makes one start produce both an EXPANDED and a SAVED broadcast.
        return new Intent(action)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", fileName)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void missingPlaylistIsExpandedSavedAndLoadedAgain()
    {
        // An age limit of 0 disables the age check, so the only reason for NOT_FOUND is that
        // songs.json does not exist yet.
        start(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "songs.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        Playlist created = new Playlist("list-1", "Songs", new ArrayList<>());
        created.description = "My songs";
        created.trackIndex = 2;
        setPlaylist.accept(created);
        start(expandIntent(prefix + "action.EXPAND", "songs.json"));
        assertEquals("list-1", await("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A second await on the same start: the save was requested inside the expand intent.
        assertEquals("songs.json", await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status.apply(app));
        assertEquals(3, playlist.get().tracks.size());
        // AudioService was handed the expanded playlist: its third track plays.
        String third = app.getResources().getStringArray(R.array.playlist_files)[2];
        // Gives the shadow player a 60000 ms track with no preparation delay at this location, so
        // it can prepare and play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(third), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Track index 2 is the third track. Playback succeeds only if the expanded playlist
        // reached the audio side.
        SoundboardService player = Robolectric.buildService(SoundboardService.class).create()
                .withIntent(new Intent("com.lorrolia.laguthomasaryamp3.soundboard.action.PLAY").putExtra(AudioService.EXTRA_TRACK_INDEX, 2))
                .startCommand(0, 1).get();
        // Runs the prepare and start callbacks queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PlaybackState.Playing, player.playbackState);

        // Clearing the playlist forces the next LOAD to read songs.json back from disk.
        setPlaylist.accept(null);
        start(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "songs.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertEquals("list-1", await("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = playlist.get();
        // Title, location, description and trackIndex all survive the save and load round trip,
        // and the status turns from SAVED to FRESH.
        assertEquals("Track Two", loaded.tracks.get(1).title);
        assertEquals("https://example.com/laguthomasarya/track3.mp3", loaded.tracks.get(2).location);
        assertEquals("My songs", loaded.description);
        assertEquals(2, loaded.trackIndex);
        assertEquals(PlaylistStatus.FRESH, status.apply(app));
    }

    @Test
    public void playlistOlderThanTheMaximumAgeIsStale() throws Exception
    {
        // Two days is 2 * 86,400,000 = 172,800,000 ms. That exceeds the one-day default.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L;
        try (FileOutputStream out = app.openFileOutput("old.json", 0))
        {
            // Writes the JSON straight into the app's private files, where LOAD reads it. The
            // timestamp sets the playlist's age.
            out.write(("{\"id\":\"old\",\"name\":\"Old\",\"timestamp\":" + twoDaysAgo + ",\"tracks\":[]}").getBytes("UTF-8"));
        }
        // Without a maximum age the default of one day applies.
        start(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "old.json"));
        assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // A stale playlist is reported but never installed.
        assertNull(playlist.get());
        // An age of 0 accepts a playlist of any age.
        start(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertEquals("old", await("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    @Test
    public void unreadablePlaylistIsAnErrorAndNoFileNameToo() throws Exception
    {
        try (FileOutputStream out = app.openFileOutput("broken.json", 0))
        {
            out.write("not json".getBytes("UTF-8"));
        }
        start(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "broken.json"));
        assertEquals("ERROR_LOADING", await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // With no file name at all, the outcome arrives as the ERROR broadcast rather than
        // PLAYLIST_NOT_LOADED.
        start(new Intent(prefix + "action.LOAD"));
        assertEquals("ERROR_LOADING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelEndsTheQueuedExpandAsCancelled()
    {
        setPlaylist.accept(new Playlist("list-2", "Songs", new ArrayList<>()));
        start(new Intent(prefix + "action.CANCEL"));
        start(expandIntent(prefix + "action.EXPAND", "songs.json"));
        Intent error = await("ERROR");
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals("list-2", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(0, playlist.get().tracks.size());
    }

    @Test
    public void expandOrSaveWithoutAPlaylistFails()
    {
        // setUp left no playlist loaded, so there is nothing to expand or save.
        start(expandIntent(prefix + "action.EXPAND", "songs.json"));
        assertEquals("ERROR_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        start(new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", "songs.json"));
        assertEquals("ERROR_SAVING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status.apply(app));
    }
}
