/*
 * Shows the loaded playlist's titles and drives playback by starting SoundboardService with an
 * action name; the list's positions double as track indices. The playlist comes from the playlist
 * manager service, which answers by local broadcast; when nothing was stored, a new playlist is
 * requested from string arrays. A long press reads tags on a worker thread, and postMediaInfo
 * moves each result to the main thread, where one handler removes dialog 3, clears infoFetcher and
 * fills the track fields. onCreateDialog reads those fields, so they must be set before
 * showDialog(2).
 */
package com.lorrolia.laguthomasaryamp3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: lists the playlist's tracks, plays the tapped one through SoundboardService
 * and shows a track's tags on a long press (dialog 2, with dialog 3 while they are read).
 */
public class Audioplayer_1599386028_1d43c257b0 extends AppCompatActivity
{
    /**
     * The same name is given to the load request and to the expand-and-save request.
     */
    static final String PLAYLIST_FILE = "Audioplayer_1599386028_1d43c257b0.playlist";
    /**
     * soundboardIntent appends the command, so "PLAY" becomes this prefix followed by PLAY.
     */
    private static final String SOUNDBOARD_ACTION = "com.lorrolia.laguthomasaryamp3.soundboard.action.";
    /**
     * Prefix of the extra keys sent with the expand request, such as this prefix followed by
     * FILENAME.
     */
    private static final String EXTRA = "com.lorrolia.laguthomasaryamp3.PlaylistManager.extra.";

    /**
     * Written on the fetcher's thread by onWarning, cleared before each fetch, and appended to
     * dialog 2's message when not null.
     */
    String lastWarning;
    /**
     * This and the next five fields are what dialog 2 shows; each handler sets them before calling
     * showDialog(2).
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackLocation;
    boolean trackDialogRequested;
    // The fetch under way; a long press while it runs is ignored.
    MediaInfoFetcher infoFetcher;

    private ListView trackList;
    /**
     * A not-loaded answer starts the expand; a loaded or expanded answer refreshes the list.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (Audioplayer_1599386028_1d43c257b0_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction()))
                expandPlaylist();
            else
                showTracks();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        trackList = findViewById(R.id.tracks);
        // The position passed here is the track's index, because showTracks adds titles in
        // playlist order.
        trackList.setOnItemClickListener((parent, view, position, id) ->
                startService(soundboardIntent("PLAY").putExtra(AudioService.EXTRA_TRACK_INDEX, position)));
        // The listener returns showTrackInfo's result, so a press that starts no fetch is not
        // consumed.
        trackList.setOnItemLongClickListener((parent, view, position, id) -> showTrackInfo(position));
        findViewById(R.id.rewind).setOnClickListener(v -> startService(soundboardIntent("REWIND")));
        findViewById(R.id.play).setOnClickListener(v -> startService(soundboardIntent("PLAY")));
        findViewById(R.id.pause).setOnClickListener(v -> startService(soundboardIntent("PAUSE")));
        findViewById(R.id.skip).setOnClickListener(v -> startService(soundboardIntent("SKIP")));
        findViewById(R.id.stop).setOnClickListener(v -> startService(soundboardIntent("STOP")));

        // The receiver is registered before the load is requested at the end of onCreate, so the
        // answer has a listener.
        IntentFilter filter = new IntentFilter(Audioplayer_1599386028_1d43c257b0_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1599386028_1d43c257b0_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1599386028_1d43c257b0_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1599386028_1d43c257b0_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy()
    {
        // Pairs with the registration in onCreate; a destroyed screen no longer receives playlist
        // broadcasts.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        if (id == 3)
        {
            // Has no cancel handling; it stays up until a result handler removes dialog 3.
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        if (id == 2)
        {
            // The string's arguments are artist, album, genre, comment and location, in that
            // order.
            String info = getString(R.string.track_info, trackArtist, trackAlbum, trackGenre, trackComment, trackLocation);
            if (lastWarning != null)
                info += "\n\n" + lastWarning;
            return new AlertDialog.Builder(this)
                    .setTitle(trackTitle)
                    .setMessage(info)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        // Ids other than 2 and 3 fall back to the platform's default.
        return super.onCreateDialog(id);
    }

    // No playlist was stored: a new one is made from the player's string arrays and saved.
    private void expandPlaylist()
    {
        // An empty playlist, named after the file and titled with the app name, is set as loaded
        // before the expand request is sent.
        Audioplayer_1599386028_1d43c257b0_PlaylistManager.setLoadedPlaylist(
                new Playlist(PLAYLIST_FILE, getString(R.string.app_name), new ArrayList<AudioItem>()));
        startService(new Intent(Audioplayer_1599386028_1d43c257b0_PlaylistManager.EXPAND, null, this, Audioplayer_1599386028_1d43c257b0_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", PLAYLIST_FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private void showTracks()
    {
        Playlist playlist = Audioplayer_1599386028_1d43c257b0_PlaylistManager.getLoadedPlaylist();
        // Without a loaded playlist the list keeps whatever adapter it had.
        if (playlist == null)
            return;
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.tracks)
            titles.add(item.title);
        trackList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    private Intent soundboardIntent(String action)
    {
        return new Intent(SOUNDBOARD_ACTION + action, null, this, SoundboardService.class);
    }

    @SuppressWarnings("deprecation")
    private boolean showTrackInfo(int position)
    {
        Playlist playlist = Audioplayer_1599386028_1d43c257b0_PlaylistManager.getLoadedPlaylist();
        // Example: with 3 tracks, a press at position 3 returns false; a second press during a
        // fetch also returns false.
        if (infoFetcher != null || playlist == null || position >= playlist.tracks.size())
            return false;
        AudioItem item = playlist.tracks.get(position);
        // Cleared so that a warning from an earlier track is not shown with this one.
        lastWarning = null;
        // The progress dialog goes up before the fetch starts; each of the three result paths
        // removes it.
        showDialog(3);
        // Set before the fetch begins, so the guard above holds until a result handler clears it.
        infoFetcher = new MediaInfoFetcher(new MediaInfoListener(this, item));
        infoFetcher.fetch(item.location);
        return true;
    }

    // Hands a fetch's result on to the main thread: none fetched, no tags to read, or the tags.
    static void postMediaInfo(final Audioplayer_1599386028_1d43c257b0 activity, final AudioItem item, MediaInfo mediaInfo)
    {
        // Runs on the fetcher's thread; every UI change is posted with runOnUiThread. A null
        // result means the track could not be opened.
        if (mediaInfo == null)
        {
            activity.runOnUiThread(() ->
            {
                clearInfoFetcher(activity);
                new TrackInfoErrorToast(activity).run();
            });
        }
        else if (mediaInfo.isEmpty())
        {
            // Empty means all three tags are null, which gives a dialog with blank tags.
            activity.runOnUiThread(new BlankTrackInfoDialogOpener(activity, item));
        }
        else
        {
            // The tags are copied into a TrackInfo on the worker thread before posting.
            final TrackInfo trackInfo = new TrackInfo(mediaInfo);
            activity.runOnUiThread(() -> new TrackInfoDialogOpener(activity, item).onTrackInfo(trackInfo));
        }
    }

    // Tags that the track lacks are shown blank.
    static void blankMissingTags(Audioplayer_1599386028_1d43c257b0 activity)
    {
        // Example: artist "X" with null album and genre leaves "X", "" and "".
        if (activity.trackArtist == null)
            activity.trackArtist = "";
        if (activity.trackAlbum == null)
            activity.trackAlbum = "";
        if (activity.trackGenre == null)
            activity.trackGenre = "";
    }

    // The fetch has answered: a new long press may start another.
    static void clearInfoFetcher(Audioplayer_1599386028_1d43c257b0 activity)
    {
        activity.infoFetcher = null;
    }

    // Dialog 2 is built anew by showDialog(2), with the fields as they are then.
    @SuppressWarnings("deprecation")
    static void removeTrackDialog(Audioplayer_1599386028_1d43c257b0 activity)
    {
        activity.removeDialog(2);
    }

    /**
     * Its callbacks run on the fetcher's thread; the fetcher sends any warning before the info, so
     * lastWarning is set before the result is posted.
     */
    static final class MediaInfoListener
        implements MediaInfoFetcher.Listener
    {
        final Audioplayer_1599386028_1d43c257b0 activity;
        final AudioItem item;

        MediaInfoListener(Audioplayer_1599386028_1d43c257b0 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onInfoLoaded(MediaInfo mediaInfo)
        {
            postMediaInfo(activity, item, mediaInfo);
        }

        @Override
        public final void onWarning(String message, int code)
        {
            // Only missing or absent tags are kept as the activity's last warning; an unreadable
            // file's warning is dropped.
            if ((code == MediaInfoFetcher.WARNING_MISSING_TAGS) || (code == MediaInfoFetcher.WARNING_NO_TAGS)) {
                // Read later on the main thread when dialog 2 is built.
                activity.lastWarning = message;
            }
        }
    }

    static final class TrackInfoDialogOpener
        implements TrackInfoListener
    {
        final Audioplayer_1599386028_1d43c257b0 activity;
        final AudioItem item;

        TrackInfoDialogOpener(Audioplayer_1599386028_1d43c257b0 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // The progress dialog is removed before the fields change and the track dialog opens.
            activity.removeDialog(3);

            clearInfoFetcher(activity);
            activity.trackTitle = item.title;
            if (trackInfo != null)
            {
                activity.trackArtist = trackInfo.artist;
                activity.trackAlbum = trackInfo.album;
                activity.trackGenre = trackInfo.genre;
            }
            else
            {
                activity.trackArtist = "";
                activity.trackAlbum = "";
                activity.trackGenre = "";
            }
            // The comment is always blank, because no comment tag is read.
            activity.trackComment = "";
            activity.trackLocation = item.location;

            blankMissingTags(activity);

            activity.trackDialogRequested = true;

            // Without removing dialog 2 first, showDialog(2) would reuse the dialog built for an
            // earlier track.
            removeTrackDialog(activity);
            activity.showDialog(2);
        }
    }

    static final class BlankTrackInfoDialogOpener
        implements Runnable
    {
        final Audioplayer_1599386028_1d43c257b0 activity;
        final AudioItem item;

        BlankTrackInfoDialogOpener(Audioplayer_1599386028_1d43c257b0 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(3);

            clearInfoFetcher(activity);

            // Done before the fields are set; this order is harmless here because the dialog is
            // only rebuilt when showDialog(2) runs.
            removeTrackDialog(activity);

            // Only the title and location come from the item; every tag field is blank.
            activity.trackTitle = item.title;
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
            activity.trackComment = "";
            activity.trackLocation = item.location;

            blankMissingTags(activity);

            activity.trackDialogRequested = true;
            activity.showDialog(2);
        }
    }

    /**
     * Used when track info cannot be fetched: it removes dialog 3 and shows a long toast.
     */
    static final class TrackInfoErrorToast
        implements Runnable
    {
        final Audioplayer_1599386028_1d43c257b0 activity;

        TrackInfoErrorToast(Audioplayer_1599386028_1d43c257b0 activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            // infoFetcher was already cleared by the posted lambda in postMediaInfo before this
            // runs.
            activity.removeDialog(3);

            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
