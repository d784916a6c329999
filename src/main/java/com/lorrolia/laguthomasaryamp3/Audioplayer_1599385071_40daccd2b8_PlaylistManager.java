/*
 * Runs playlist load, expand and save jobs one at a time in the background. Each job reports its
 * outcome through local broadcasts and records every status change in shared preferences, so other
 * components can poll the progress through the static query methods. onHandleIntent picks a job by
 * the intent's action. Load reads a stored playlist through a PlaylistStore and checks its age.
 * Expand rebuilds the current playlist from four resource string arrays through a PlaylistBuilder.
 * Save writes the current playlist to a file. The current playlist lives in a static field that
 * load, expand and setCurrentPlaylist write and that expand and save read.
 */
package com.lorrolia.laguthomasaryamp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1599385071_40daccd2b8_PlaylistManager extends IntentService
{
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread writes it in setStatus while onDestroy reads it on the
     * main thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Set on the main thread by a cancel intent and never cleared, so every later load or expand
     * job in this instance also reports cancellation.
     */
    private volatile boolean cancelled = false;
    
    /**
     * One field serves both loading and saving, so a cancel flags whichever store job ran most
     * recently.
     */
    private volatile Playlist.PlaylistStore loader;
    /**
     * Kept in a field so a cancel arriving on the main thread can stop a build that is still in
     * progress on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;


    public Audioplayer_1599385071_40daccd2b8_PlaylistManager()
    {
        // IntentService uses this string as the name of its worker thread.
        super("Audioplayer_1599385071_40daccd2b8_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }


    @Override
    public void onCreate()
    {
        super.onCreate();

        // onCreate runs before any intent is delivered, so the broadcaster exists before the first
        // job needs it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy()
    {
        // A store that is saving is left alone so a save that has started can finish, while a
        // pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistStore.State.CANCELLED;

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // This runs on the main thread even while onHandleIntent is busy with an earlier job,
            // which is why cancellation is handled here and not in the queue.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                // Unlike onDestroy, this also flags a store that is currently saving.
                if (loader != null)
                    loader.state = Playlist.PlaylistStore.State.CANCELLED;

                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }

        // The intent is still queued, so a cancel intent also reaches onHandleIntent, where its
        // branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit, and createLoadIntent passes 0, which
                // turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename))
                {
                    // loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or
                    // ERROR_LOADING) except when the store is cancelled, where it stays LOADING
                    // until the next line.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // The builder checked here can come from an earlier expand job in the same
                    // instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // The shared playlist is replaced only on a successful load, so a
                            // failed load keeps the previous one for expand and save.
                            currentPlaylist = playlist;

                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(i);
                        }
                    }
                    else
                    {
                        // Reached when the load was not cancelled but produced nothing; the status
                        // left by loadPlaylist lets receivers tell STALE from NOT_FOUND or
                        // ERROR_LOADING.
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(i);
                    }
                }
                else
                {
                    // A missing or empty filename fails at once without touching any store.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist oldPlaylist = currentPlaylist;

                // Expanding needs a loaded playlist; its id, name, description, track index,
                // track position and playback mode are carried over.
                if (oldPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                Playlist newPlaylist = null;

                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                boolean savePlaylist = false;
                // Only an empty string disables saving here; savePlaylist itself rejects a null or
                // empty name and reports ERROR_SAVING.
                if (!"".equals(filename))
                    savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                }
                else if (oldPlaylist != null)
                {
                    final Resources res = getResources();

                    if (res != null)
                    {
                        // Assigned before the arrays are read, so a cancel can reach this builder
                        // during addTracks and build.
                        expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);

                        if (expander != null)
                        {
                            final String[] files = res.getStringArray(filesResId),
                                    titles = res.getStringArray(titlesResId),
                                    descriptions = res.getStringArray(descriptionsResId),
                                    trackTypes = res.getStringArray(trackTypesResId);
                            
                            expander.description = oldPlaylist.description;
                            expander.trackIndex = oldPlaylist.trackIndex;
                            expander.trackPosition = oldPlaylist.trackPosition;
                            expander.playbackMode = oldPlaylist.playbackMode;

                            newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Catches cancellation that happened while the builder was adding tracks or
                // building.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                }
                else if (newPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService gets the expanded playlist, whose tracks skip and rewind walk.
                    AudioService.onPlaylistExpanded(newPlaylist);

                    if (newPlaylist != null)
                    {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        // The shared playlist is replaced only after AudioService has received the
                        // new one.
                        currentPlaylist = newPlaylist;

                        i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcaster.sendBroadcast(i);
                    }

                    // The save runs in the same job after the expanded broadcast, so the status
                    // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (savePlaylist)
                        savePlaylist(newPlaylist, filename);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // If there is no current playlist or no filename, savePlaylist goes straight to
                // ERROR_SAVING and broadcasts the error.
                setStatus(PlaylistStatus.SAVING);
                
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
            }
        }
    }


    /**
     * Returns a playlist only when the store loaded without failing or being cancelled and its
     * timestamp is within the age limit; otherwise it returns null.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistStore();

        if (loader != null)
        {
            try
            {
                // The time is read before the load so that the time the load takes is not counted
                // toward the playlist's age.
                final long now = System.currentTimeMillis();
                
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // Example: with a limit of 86,400,000 ms and a timestamp saved 25 hours
                    // earlier, the age is 90,000,000 ms, so the status is STALE and null is
                    // returned. A timestamp later than now gives a negative age, which is also
                    // treated as stale.
                    final long ageMillisecs = now - loader.timestamp;

                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
                        setStatus(PlaylistStatus.STALE);
                    else
                    {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh playlists; stale ones never reach
                        // it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException ex)
            {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass of IOException, and it gives a missing file its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
    

    /**
     * Every path ends with exactly one broadcast: saved on success, or an error carrying
     * ERROR_SAVING for a null playlist, an empty or null name, or an IOException.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the loader lets a cancel intent target this save, while onDestroy skips it
            // because the status is SAVING.
            loader = new Playlist.PlaylistStore(playlist);

            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    broadcastSaved(filename);
                    
                    return;
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * The field serves onDestroy and the error broadcasts, and the stored copy serves getStatus in
     * other components.
     */
    private void setStatus(final PlaylistStatus newPlaylistStatus)
    {
        status = newPlaylistStatus;
        persistStatus(PREFS_STATUS, newPlaylistStatus);
    }


    private void persistStatus(final String name, final PlaylistStatus val)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(name, val.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // updated before the job moves on to its next step.
                editor.commit();
            }
        }
    }


    /**
     * Prefixes the action and broadcast names; the extras use their own, different prefix.
     */
    public static String getActionPrefix()
    {
        return "com.lorrolia.laguthomasaryamp3.Audioplayer_1599385071_40daccd2b8.PlaylistManager.";
    }
    
    
    /**
     * These are private, and createLoadIntent is the only shown builder of a request, for LOAD.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD",
            ACTION_EXPAND = getActionPrefix() + "action.EXPAND",
            ACTION_SAVE = getActionPrefix() + "action.SAVE",
            ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";


    private void broadcastSaved(final String filename)
    {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);
    }
    
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    
    
    /**
     * Includes the current status name so receivers can tell which operation failed or was
     * cancelled; the filename and id are added only when they are known.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(i);
    }


    private static final String EXTRA_STATUS = "com.lorrolia.laguthomasaryamp3.PlaylistManager.extra.STATUS",
            EXTRA_PLAYLIST_ID = "com.lorrolia.laguthomasaryamp3.PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_FILENAME = "com.lorrolia.laguthomasaryamp3.PlaylistManager.extra.FILENAME",
            EXTRA_FILES_RES_ID = "com.lorrolia.laguthomasaryamp3.PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = "com.lorrolia.laguthomasaryamp3.PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = "com.lorrolia.laguthomasaryamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = "com.lorrolia.laguthomasaryamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING = "com.lorrolia.laguthomasaryamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            EXTRA_MAX_AGE_MILLISECS = "com.lorrolia.laguthomasaryamp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    
    /**
     * Passing 0 as the age limit makes the load accept a playlist of any age.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        Intent intent = new Intent(context, Audioplayer_1599385071_40daccd2b8_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }
    
    
    private static final String PREFS_NAME = "com.lorrolia.laguthomasaryamp3.Audioplayer_1599385071_40daccd2b8.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    
    
    /**
     * Returns UNKNOWN when no status has been stored; a stored value is always an enum name
     * written by setStatus, so valueOf can map it back.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREFS_STATUS))
            ret = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        
        return ret;
    }
    
    
    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
  
    
    /**
     * Age limit used when a load intent carries no limit of its own: one day.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
    
    
    /**
     * Static, so the playlist outlives the service instance that loaded or expanded it and is
     * shared with other callers.
     */
    private static Playlist currentPlaylist;

    
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
}
