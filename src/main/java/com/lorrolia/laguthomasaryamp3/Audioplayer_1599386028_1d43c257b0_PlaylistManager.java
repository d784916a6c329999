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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Audioplayer_1599386028_1d43c257b0_PlaylistManager extends IntentService {
    static final String LOAD = "com.lorrolia.laguthomasaryamp3.Audioplayer_1599386028_1d43c257b0.PlaylistManager.action.LOAD";
    static final String EXPAND = "com.lorrolia.laguthomasaryamp3.Audioplayer_1599386028_1d43c257b0.PlaylistManager.action.EXPAND";
    static final String SAVE = "com.lorrolia.laguthomasaryamp3.Audioplayer_1599386028_1d43c257b0.PlaylistManager.action.SAVE";
    static final String CANCEL = "com.lorrolia.laguthomasaryamp3.Audioplayer_1599386028_1d43c257b0.PlaylistManager.action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = "com.lorrolia.laguthomasaryamp3.Audioplayer_1599386028_1d43c257b0.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lorrolia.laguthomasaryamp3.Audioplayer_1599386028_1d43c257b0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.lorrolia.laguthomasaryamp3.Audioplayer_1599386028_1d43c257b0.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.lorrolia.laguthomasaryamp3.Audioplayer_1599386028_1d43c257b0.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.lorrolia.laguthomasaryamp3.Audioplayer_1599386028_1d43c257b0.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.lorrolia.laguthomasaryamp3.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.lorrolia.laguthomasaryamp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.lorrolia.laguthomasaryamp3.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.lorrolia.laguthomasaryamp3.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILES_RES_ID = "com.lorrolia.laguthomasaryamp3.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.lorrolia.laguthomasaryamp3.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorrolia.laguthomasaryamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorrolia.laguthomasaryamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorrolia.laguthomasaryamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String PREFS_NAME = "com.lorrolia.laguthomasaryamp3.Audioplayer_1599386028_1d43c257b0.PlaylistManager";
    static final String PREF_STATUS = "STATUS";

    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistBuilder expander;
    // The manager keeps a reference to the latest loaded or created playlist
    private static Playlist loadedPlaylist;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * @param loadedPlaylist the playlist to set
     */
    static void setLoadedPlaylist( Playlist loadedPlaylist ) {
        Audioplayer_1599386028_1d43c257b0_PlaylistManager.loadedPlaylist = loadedPlaylist;
    } //- setLoadedPlaylist

    /**
     * @return the loadedPlaylist
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    } //- getLoadedPlaylist

    /**
     * Creates the service with a named worker thread.
     */
    public Audioplayer_1599386028_1d43c257b0_PlaylistManager() {
        super( "Audioplayer_1599386028_1d43c257b0_PlaylistManager" );
        status = PlaylistStatus.UNKNOWN;
    } //- Constructor

    @Override
    public void onCreate( ) {
        super.onCreate( );
        broadcastManager = LocalBroadcastManager.getInstance( this );
    } //- onCreate

    @Override
    public void onDestroy() {
        // Cancel ongoing loading unless saving is in progress
        if( ( status != PlaylistStatus.SAVING ) && ( loader != null )
            && ( loader.isPending( ) || loader.isRunning( ) ) ) {
            loader.state = Playlist.PlaylistStore.State.CANCELLED;
        } // if

        if( ( expander != null )
            && ( expander.isPending( ) || expander.isRunning( ) ) ) {
            expander.cancel( );
        } //- IF

        super.onDestroy();
    } //- onDestroy

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        // Flag command for cancellation if we are notified to do so
        if( intent != null ) {
            final String action = intent.getAction( );
            if( CANCEL.equals( action ) ) {
                // This runs on the main thread before the queued intent is handled, so the flag
                // and the cancel calls reach work already running in onHandleIntent.
                cancelled = true;
                if( loader != null ) {
                    loader.state = Playlist.PlaylistStore.State.CANCELLED;
                } // if
                if( expander != null ) {
                    expander.cancel( );
                }
                stopSelf( );
            } // if
        } //- IF intent != null

        // The CANCEL intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand( intent, flags, startId );
    } //- onStartCommand

    @Override
    protected void onHandleIntent( final Intent intent ) {
        if( intent != null ) {
            final String action = intent.getAction( );

            // Load any available playlist on a background thread
            if( LOAD.equals( action ) ) {
                setStatus( PlaylistStatus.LOADING );
                final String fileName = intent.getStringExtra( EXTRA_FILENAME );
                // Without this extra the default is one day, while createLoadIntent passes 0,
                // which loadPlaylist treats as no age limit.
                final long maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS );
                if( fileName != null && !"".equals( fileName ) ) {
                    Playlist playlist = loadPlaylist( fileName, maxAgeMillis );

                    // Only broadcast a result when neither this service nor its loader or builder
                    // was cancelled, since a CANCEL handled in onStartCommand can arrive while
                    // loadPlaylist is still running.
                    if( ! cancelled
                        && ( loader == null || ! loader.isCancelled( ) )
                        && ( expander == null || ! expander.isCancelled( ) ) ) {
                        // Notify listeners that a playlist is ready to be used
                        if( playlist != null ) {
                            final Intent intentLoaded = new Intent( );
                            intentLoaded.setAction( BROADCAST_PLAYLIST_LOADED );
                            intentLoaded.addCategory( Intent.CATEGORY_DEFAULT );
                            setLoadedPlaylist( playlist ); // store loaded playlist
                            intentLoaded.putExtra( EXTRA_FILENAME, fileName );
                            intentLoaded.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                            broadcastManager.sendBroadcast( intentLoaded );
                        } //- IF playlist not null
                        else {
                            // Include the status so that listeners themselves can decide what to do
                            final Intent intentNotLoaded = new Intent( );
                            intentNotLoaded.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                            intentNotLoaded.addCategory( Intent.CATEGORY_DEFAULT );
                            // The status here is FRESH-free: it is STALE, NOT_FOUND or ERROR_LOADING.
                            intentNotLoaded.putExtra( EXTRA_STATUS, status.name( ) );
                            intentNotLoaded.putExtra( EXTRA_FILENAME, fileName );
                            broadcastManager.sendBroadcast( intentNotLoaded );
                        }
                    }
                    else {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( fileName, null );
                    } //- ELSE IF cancelled
                } else {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( fileName, null );
                } //- ELSE no file name
            } else if( EXPAND.equals( action ) ) {
                setStatus( PlaylistStatus.EXPANDING );
                Playlist p = null;
                final Playlist pl = getLoadedPlaylist( );
                boolean saveAfterExpanding = false;
                String fileName = null;
                String playlistId = null;
                if( pl != null ) {
                    playlistId = pl.id;
                    // A missing resource id defaults to 0, which getStringArray cannot resolve.
                    final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                    fileName = intent.getStringExtra( EXTRA_FILENAME );
                    // A null file name still passes this check; savePlaylist rejects it later and
                    // broadcasts ERROR_SAVING.
                    saveAfterExpanding =
                        !"".equals( fileName ) // provide a filename or set boolean to false
                        && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
                    // Expand the loaded playlist with the passed string array resources
                    if( cancelled ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, pl.id );
                    } else if( pl != null ) {
                        Resources r = getResources( );
                        if( r != null ) {
                            // Keep a reference to the builder so that it can be cancelled
                            expander = new Playlist.PlaylistBuilder( pl.id, pl.name );
                            if( expander != null ) {
                                String[] fileNames = r.getStringArray( filesResId );
                                String[] titles = r.getStringArray( titlesResId );
                                String[] descriptions = r.getStringArray( descriptionsResId );
                                String[] trackTypes = r.getStringArray( trackTypesResId );
                                // Carry the settings of the loaded playlist over to the expanded one
                                expander.description = pl.description;
                                expander.trackIndex = pl.trackIndex;
                                expander.trackPosition = pl.trackPosition;
                                expander.playbackMode = pl.playbackMode;
                                p = expander.addTracks(
                                    fileNames, titles, descriptions, trackTypes
                                ).build( );
                            } //- IF expander not null
                        } // IF r not null
                    } //- ELSE IF pl not null
                } //- IF loadedPlaylist available

                if( pl == null ) {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
                // Check whether expanding was cancelled before broadcasting an expanded playlist
                else if( expander != null && expander.isCancelled( ) ) {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, playlistId );
                }
                // Notify listeners that a playlist has been expanded and is ready to be used
                else if( p != null ) {
                    setStatus( PlaylistStatus.EXPANDED );
                    // Notify the audio service about the expanded playlist
                    AudioService.onPlaylistExpanded( p );

                    if( p != null ) {
                        final Intent intentExpanded = new Intent();
                        intentExpanded.setAction( BROADCAST_PLAYLIST_EXPANDED );
                        intentExpanded.addCategory( Intent.CATEGORY_DEFAULT );
                        // The expanded playlist replaces the loaded one before the broadcast, so
                        // listeners that read getLoadedPlaylist see the new tracks.
                        setLoadedPlaylist( p );
                        intentExpanded.putExtra( EXTRA_PLAYLIST_ID, p.id );
                        broadcastManager.sendBroadcast( intentExpanded );
                    } //- IF playlist not null

                    // Save the expanded playlist if requested
                    if( saveAfterExpanding ) {
                        // Saving happens after the expanded broadcast, so listeners get the
                        // expanded playlist before any saved or error broadcast.
                        savePlaylist( p, fileName );
                    } //- IF should save
                }
                else {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, playlistId );
                }

            } //- EXPAND the loaded playlist
            else if( SAVE.equals( action ) ) {
                setStatus( PlaylistStatus.SAVING );
                final String fileName = intent.getStringExtra( EXTRA_FILENAME );
                // Saves whatever playlist is currently loaded; with none loaded or no file name,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist( getLoadedPlaylist(), fileName );
            } //- IF action matches
            else if( CANCEL.equals( action ) ) {
                // cancelling is handled in onStartCommand
            } //- ELSE IF cancel request
        } //- IF intent not null
    } //- onHandleIntent

    /**
     * @param fileName file name where set data is stored
     * @param maxAgeMillis maximum age for set to be considered fresh/current
     * @return a playlist with all fields populated, or null if playlist could not be found.
     */
    private Playlist loadPlaylist( final String fileName, final long maxAgeMillis ) {
        loader = new Playlist.PlaylistStore( );
        Playlist p = null;
        if( loader != null ) {
            try {
                final long now = System.currentTimeMillis( );
                loader.load( this, fileName );
                // Only use the result if loading was not cancelled and did not fail
                if( ! loader.isCancelled( ) && ! loader.hasFailed( ) ) {
                    // The age is measured against the time taken before load() ran, so time spent
                    // reading the file does not count towards it.
                    final long age = now - loader.timestamp;
                    // Check if playlist should be considered stale
                    if( maxAgeMillis <= 0L
                        || ( age >= 0L && age <= maxAgeMillis ) ) {
                        p = loader.createPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );

                        // Tell audioService about the new List
                        AudioService.onPlaylistLoaded( p );
                    }
                    else {
                        setStatus( PlaylistStatus.STALE );
                    }
                }
                else if( loader.hasFailed( ) ) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                }
            } catch( FileNotFoundException fnfe ) {
                setStatus( PlaylistStatus.NOT_FOUND );
            } catch( IOException ioe ) {
                ioe.printStackTrace( );
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        } //- load previous playlist if exists
        // Loaded playlist (or null if not found, stale or broken)
        return p;
    } //- loadPlaylist

    /**
     * @param playlist playlist to save
     * @param fileName filename to store playlist in
     */
    private void savePlaylist( Playlist playlist, String fileName ) {
        if (playlist != null
            && fileName != null
            && !"".equals( fileName )) {
            setStatus( PlaylistStatus.SAVING );

            // Store playlist
            loader = new Playlist.PlaylistStore( playlist );
            if( loader == null ) {
                return;
            }
            try {
                loader.save( this, fileName );
                setStatus( PlaylistStatus.SAVED );
                // Listeners should refresh controls when set was saved
                broadcastSaved( fileName );
                return;
            } catch (IOException ignore) {
                ignore.printStackTrace();
            }
        }
        // Reached on null playlist, null or empty file name, or an IOException while writing.
        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( fileName, null );
    } //- savePlaylist

    /**
     * @param status the status to set
     */
    private void setStatus( PlaylistStatus status ) {
        this.status = status;
        // The status is written to preferences on every change so that other components can read
        // it through loadStatus without binding to the service.
        saveStatus( PREF_STATUS, status );
    } //- setStatus

    /**
     * @param key key to retrieve status for
     * @param statusToSave status to save under key
     */
    private void saveStatus( String key, PlaylistStatus statusToSave ) {
        final SharedPreferences settings = getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
        if( settings != null ) {
            final SharedPreferences.Editor ed = settings.edit( );
            if( ed != null ) {
                ed.putString( key, statusToSave.name( ) );
                // commit writes synchronously on the worker thread, so a status read right after
                // setStatus sees the new value.
                ed.commit( );
            }
        }
    } //- saveStatus

    /**
     * @param context context to read the saved status from
     * @return the last saved status, or UNKNOWN if none was saved
     */
    static PlaylistStatus loadStatus( ContextWrapper context ) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
        if( settings != null && settings.contains( PREF_STATUS ) ) {
            // valueOf throws if the stored name no longer matches a PlaylistStatus constant.
            status = PlaylistStatus.valueOf( settings.getString( PREF_STATUS, PlaylistStatus.UNKNOWN.name( ) ) );
        } //- IF has status
        return status;
    } //- loadStatus

    /**
     * @param context context to determine if the manager is running or not
     * @return true if playlist is being expanded, false otherwise
     */
    static boolean isExpanding( ContextWrapper context ) {
        return loadStatus( context ) == PlaylistStatus.EXPANDING;
    } //- isExpanding

    /**
     * @param context context to determine if the manager is running or not
     * @return true if playlist is being loaded or expanded, false otherwise
     */
    static boolean isLoadingOrExpanding( ContextWrapper context ) {
        final PlaylistStatus status = loadStatus( context );
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    } //- isLoadingOrExpanding

    /**
     * @param context context to determine if the manager is running or not
     * @return true if playlist is being saved or expanded, false otherwise
     */
    static boolean isSavingOrExpanding( ContextWrapper context ) {
        final PlaylistStatus status = loadStatus( context );
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    } //- isSavingOrExpanding

    /**
     * @param context application context
     * @param filename filepath for target playlist
     * @return Intent to load a playlist in background thread.
     */
    static Intent createLoadIntent( Context context, String filename ) {
      Intent intent = new Intent(
          LOAD,
          null, context, Audioplayer_1599386028_1d43c257b0_PlaylistManager.class
      );
      intent.putExtra( EXTRA_FILENAME, filename );
      // An age of 0 disables the staleness check, so a stored playlist of any age is accepted.
      intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
      return intent;
    } //- createLoadIntent

    /**
     * Broadcast message that indicates the playlist has been saved.
     */
    private void broadcastSaved( String fileName ) {
        final Intent intent = new Intent( );
        intent.setAction( BROADCAST_PLAYLIST_SAVED );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_FILENAME, fileName );
        broadcastManager.sendBroadcast( intent );
    } //- broadcastSaved

    /**
     * Broadcast message that indicates an error, including the current status.
     */
    private void broadcastError( String fileName, String playlistId ) {
        final Intent intentError = new Intent( );
        intentError.setAction( BROADCAST_ERROR );
        intentError.addCategory( Intent.CATEGORY_DEFAULT );
        intentError.putExtra( EXTRA_STATUS, status.name( ) );
        if( fileName != null ) {
            intentError.putExtra( EXTRA_FILENAME, fileName );
        } //- IF
        if( playlistId != null ) {
            intentError.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        } //- IF
        broadcastManager.sendBroadcast( intentError );
    } //- broadcastError

    /**
     * @return prefix string used for actions and shared prefs
     */
    public static String getPrefix( ) {
        return "com.lorrolia.laguthomasaryamp3.Audioplayer_1599386028_1d43c257b0.PlaylistManager.";
    } //- getPrefix

} //- PlaylistManager
