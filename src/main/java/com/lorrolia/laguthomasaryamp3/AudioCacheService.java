/*
 * Keeps one in-memory audio cache map current, tied to a file name. It drives downloading, saving,
 * loading and deleting of cached clips by starting helper services with intents and listening for
 * their local broadcasts. Requests come in through onStartCommand actions or through direct calls
 * from clients bound via ServiceBinder. Four receivers registered in onCreate take the results,
 * update the current map, adjust the download bookkeeping and re-broadcast the outcomes under this
 * service's own actions. The download bookkeeping is downloadingFiles plus activeDownloadCount,
 * which decides when the foreground notification is removed. A static table shares cache maps by
 * file name, savingFileName and loadingFileName stop duplicate saves and loads, and lastChangeTime
 * against lastSaveTime decides whether a save is needed.
 */
package com.lorrolia.laguthomasaryamp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Also implements AudioCacheApi, so clients can call the public accessors directly on the instance
 * that onBind hands out, as well as through start intents.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Every broadcast this service sends adds CATEGORY_DEFAULT, and an IntentFilter only matches
     * when it lists each category of the intent, so listeners must add that category to their
     * filters.
     */
    static final String STATUS_CHANGE = "com.lorrolia.laguthomasaryamp3.AudioCache.broadcast.STATUS_CHANGE";
    static final String CACHE_SAVED = "com.lorrolia.laguthomasaryamp3.AudioCache.broadcast.SAVED";
    static final String CACHE_LOADED = "com.lorrolia.laguthomasaryamp3.AudioCache.broadcast.LOADED";
    static final String CACHE_CANCELLED = "com.lorrolia.laguthomasaryamp3.AudioCache.broadcast.CANCELLED";
    static final String CACHE_ERROR = "com.lorrolia.laguthomasaryamp3.AudioCache.broadcast.ERROR";
    static final String CACHE_DOWNLOADING = "com.lorrolia.laguthomasaryamp3.AudioCache.broadcast.DOWNLOADING";
    static final String CACHE_DOWNLOADED = "com.lorrolia.laguthomasaryamp3.AudioCache.broadcast.DOWNLOADED";
    static final String CACHE_DELETED = "com.lorrolia.laguthomasaryamp3.AudioCache.broadcast.DELETED";
    static final String CACHE_ALREADY_IN_CACHE = "com.lorrolia.laguthomasaryamp3.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Static, so every instance of the service in the process shares it, and it outlives
     * onDestroy. putCacheMap creates it lazily as a ConcurrentHashMap, so it stays null until the
     * first put, which getCacheMap allows for.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the file the current cache belongs to. It stays empty until switchCache sets it.
     * While it is empty, saveIfChanged does nothing, because startSaver rejects empty names.
     */
    private String currentFileName = "";
    /**
     * The map that every public accessor and receiver works on. It is replaced by switchCache and
     * by merge-and-delete loads, and onDestroy sets it to null, after which the accessors return
     * their fallback values.
     */
    private AudioCacheMap currentCache;
    /**
     * Name of the save in flight. startSaver refuses another save of the same name until the saver
     * receiver clears it on SAVED, CANCELLED or ERROR. An empty string means no save is running.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, set by startLoader and cleared by the loader receiver. Preloads
     * started by preloadFile do not set it.
     */
    private String loadingFileName;
    /**
     * A load to start once the running save ends. The saver receiver starts it after any of its
     * three outcomes, and startLoader clears it when that name is loaded directly.
     */
    private String pendingLoadFileName;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Handed to each cache map created or adopted here. It turns the map's delete reports into a
     * DELETED broadcast or an ERROR broadcast whose localized message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public void onDeleted(final String fromUri, final String filePath, final boolean success)
        {
            if (success)
                broadcastDeleted(fromUri, filePath);
            else
            {
                final String errmsg = getString(R.string.unable_to_delete_file, filePath);
                broadcastErrorMessage(fromUri, errmsg);
            }
        }
    };
    /**
     * Optional second listener, called after the STATUS_CHANGE broadcast has been sent. Null means
     * none.
     */
    private StatusListener clientStatusListener;
    /**
     * Attached to the current map as its status listener. Each status change stamps lastChangeTime
     * first, which makes hasUnsavedChanges true, and then broadcasts the enum name and the URI.
     * Example: setStatus(uri, QUEUED) sends STATUS "QUEUED" and FILE uri.
     */
    private StatusListener cacheStatusListener = new StatusListener()
    {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheStatus status)
        {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(STATUS_CHANGE);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.lorrolia.laguthomasaryamp3.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.lorrolia.laguthomasaryamp3.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(broadcastIntent);
            if (clientStatusListener != null)
                clientStatusListener.onStatusChanged(fromUri, status);
        }
    };
    /**
     * Wall-clock milliseconds. saveStartTime is taken when a save starts and is copied into
     * lastSaveTime only when that save is confirmed.
     */
    private long lastSaveTime, lastChangeTime, saveStartTime;
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of download requests that currently hold the foreground notification. Every decrement
     * path clamps it at zero before calling stopForeground.
     */
    private int activeDownloadCount;
    /**
     * URIs known to be downloading, whether this service started them or a DOWNLOADING broadcast
     * reported them. It is created lazily and set back to null when its last entry is removed, so
     * every reader checks for null.
     */
    private Set<String> downloadingFiles;

    /**
     * Builds a map before onCreate, so currentCache is never null on a fresh instance. The status
     * listener is attached only in onCreate. deleteListener calls getString only when it fires, so
     * it needs no Context here.
     */
    public AudioCacheService()
    {
        currentCache = new AudioCacheMap(getCacheLimit(), deleteListener);
        pendingLoadFileName = "";
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Clients get this instance wrapped in a ServiceBinder and call its methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // LocalBroadcastManager sends within this process only. Every broadcast and receiver in
        // this class goes through this one instance.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // From Android O on, notifications need a channel. The id "audio_cache" must match the
            // one in getNotificationBuilder. The channel is low importance, with no badge, lights
            // or vibration, and is hidden on the lock screen.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing or EMPTY map with a new one, so the status listener below is always
        // attached to a real map.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(getCacheLimit(), deleteListener);
        // Without this listener, status changes made by the download paths would neither stamp
        // lastChangeTime nor reach STATUS_CHANGE listeners.
        currentCache.statusListener = cacheStatusListener;

        // Each receiver is created and registered once, guarded by null, and onDestroy unregisters
        // it. Each filter lists exactly the actions its receiver branches on, plus
        // CATEGORY_DEFAULT, so that intents carrying that category match.
        if (downloaderReceiver == null)
        {
            IntentFilter downloaderFilter = new IntentFilter("com.lorrolia.laguthomasaryamp3.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.lorrolia.laguthomasaryamp3.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.lorrolia.laguthomasaryamp3.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.lorrolia.laguthomasaryamp3.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.lorrolia.laguthomasaryamp3.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter saverFilter = new IntentFilter("com.lorrolia.laguthomasaryamp3.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.lorrolia.laguthomasaryamp3.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.lorrolia.laguthomasaryamp3.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starts with an empty name, so the first save of any file name passes
                // startSaver's duplicate check.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter loaderFilter = new IntentFilter("com.lorrolia.laguthomasaryamp3.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.lorrolia.laguthomasaryamp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.lorrolia.laguthomasaryamp3.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.lorrolia.laguthomasaryamp3.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Starts with an empty name, so the first load of any file name passes
                // startLoader's duplicate check.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter updaterFilter = new IntentFilter("com.lorrolia.laguthomasaryamp3.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.lorrolia.laguthomasaryamp3.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.lorrolia.laguthomasaryamp3.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Every start intent must carry an action. Unknown actions fall through and do nothing.
        final String action = intent.getAction();

        if (action.equals("com.lorrolia.laguthomasaryamp3.AudioCache.action.START"))
        {
            // No work needed for this action
        }
        else if (action.equals("com.lorrolia.laguthomasaryamp3.AudioCache.action.SAVE_CACHE"))
        {
            // A missing or empty FILENAME falls back to the current file name. If both are empty,
            // startSaver gets an empty or null name and starts nothing.
            String filename = intent.getStringExtra("com.lorrolia.laguthomasaryamp3.extra.FILENAME");
            if (filename == null || filename.length() == 0)
            {
                if (currentFileName != null && currentFileName.length() > 0)
                    filename = currentFileName;
            }
            // Defaults to false, so the save is unconditional unless the caller asks otherwise.
            // Example: ONLY_IF_CHANGED true with lastChangeTime 500 and lastSaveTime 500 skips the
            // save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.lorrolia.laguthomasaryamp3.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges())
                saveCache(filename);
        }
        else if (action.equals("com.lorrolia.laguthomasaryamp3.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.lorrolia.laguthomasaryamp3.extra.FILENAME");
            if (filename == null || filename.length() == 0)
            {
                if (currentFileName != null && currentFileName.length() > 0)
                    filename = currentFileName;
            }
            // startLoader ignores empty names and a name whose load is already running.
            startLoader(filename);
        }
        else if (action.equals("com.lorrolia.laguthomasaryamp3.AudioCache.action.SET_ITEM"))
        {
            // No work needed for this action
        }
        else if (action.equals("com.lorrolia.laguthomasaryamp3.AudioCache.action.DOWNLOAD"))
        {
            // OVERWRITE becomes startDownload's force flag. A missing AUTOPLAY_INTENT arrives as
            // null and is not forwarded.
            String fromUri = intent.getStringExtra("com.lorrolia.laguthomasaryamp3.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.lorrolia.laguthomasaryamp3.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.lorrolia.laguthomasaryamp3.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.lorrolia.laguthomasaryamp3.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoPlay, autoPlayIntent);
        }
        else if (action.equals("com.lorrolia.laguthomasaryamp3.AudioCache.action.DELETE"))
        {
            // The boolean result is dropped here. Callers learn the outcome only from the DELETED
            // or ERROR broadcast.
            deleteCacheFile(intent.getStringExtra("com.lorrolia.laguthomasaryamp3.extra.FROM_URI"));
        }

        return START_NOT_STICKY; // Do not attempt to recreate the service if terminated by system.
    }

    private void showForegroundNotification(Notification notification)
    {
        // Counts one more active download and keeps the service in the foreground.
        ++activeDownloadCount;
        // Each call reuses the same notification id, so the shown notification is replaced rather
        // than a new one added.
        startForeground(R.id.audio_download_notification, notification);
    }

    // Undoes showForegroundNotification for a request that started no download.
    private void hideForegroundNotification()
    {
        // Clamping at zero keeps a surplus decrement from leaving the count negative.
        // stopForeground(true) also removes the notification.
        if (--activeDownloadCount <= 0)
        {
            activeDownloadCount = 0;
            stopForeground(true);
        }
    }

    /**
     * Saves the current map under currentFileName only when something changed since the last
     * confirmed save. An empty currentFileName makes startSaver do nothing.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges())
        {
            startSaver(currentFileName, currentCache);
        }
    }

    private void saveCache(String filename)
    {
        // Always saves the current map, whatever name is given, and leaves the change check to
        // callers.
        startSaver(filename, currentCache);
    }

    private void startSaver(String filename, AudioCacheMap cacheMap)
    {
        // Rejects a null or empty name, a null map, and a name whose save is still running. A
        // second request for the same file is dropped, not queued.
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFileName))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the name, so the map is stored in the static table under
            // that name before the saver starts.
            putCacheMap(filename, cacheMap);
            intent.putExtra("com.lorrolia.laguthomasaryamp3.extra.FILENAME", filename);
            savingFileName = filename;
            // Taken before the saver starts, so changes made while the save runs still count as
            // unsaved once it is confirmed.
            saveStartTime = System.currentTimeMillis();
            // ContextCompat calls startForegroundService on Android O and later, and startService
            // before that.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    void startLoader(String filename)
    {
        // Only one load of a given name runs at a time, and the name stays in loadingFileName
        // until the loader receiver clears it.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            // No MERGE_AND_DELETE extra is sent, so a LOADED reply is handled by the plain
            // switchCache branch of the loader receiver, and only when the name is current.
            intent.putExtra("com.lorrolia.laguthomasaryamp3.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);
            // Stops the saver receiver from starting the same load again after the running save
            // ends.
            if (filename.equals(pendingLoadFileName))
                pendingLoadFileName = "";
        }
    }

    /**
     * Capacity value handed, through getCacheLimit, to every AudioCacheMap this class creates.
     */
    private static final int CACHE_MEMORY_LIMIT_MB = 1024;

    /**
     * Get the capacity passed to each new cache map.
     *
     * @return the capacity of a new cache map.
     */
    static int getCacheLimit() { return CACHE_MEMORY_LIMIT_MB; }

    /**
     * Keep a cache map in memory under the given file name,
     * or remove the entry for that name when the map is null.
     *
     * @param filename name of the file the cache map is saved to.
     * @param cacheMap the cache map to be kept, or null.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap)
    {
        // Null or empty names are ignored, so nothing is ever stored under an empty key.
        if (filename == null || filename.length() <= 0) return;
        if (cacheMaps == null)
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        if (cacheMaps != null)
        {
            // ConcurrentHashMap does not accept null values, so a null map becomes a removal
            // instead of a put.
            if (cacheMap != null)
                cacheMaps.put(filename, cacheMap);
            else
                cacheMaps.remove(filename);
        }
    }

    /**
     * Get the cache map kept in memory for a given filename.
     *
     * @param filename the name of the file the cache map belongs to.
     * @return a cache map, if one was kept for the given filename, otherwise null.
     */
    @SuppressWarnings("WeakerAccess")
    public static AudioCacheMap getCacheMap(String filename)
    {
        // Returns null for empty names and before anything has been stored.
        if (filename == null || filename.length() <= 0) return null;
        return cacheMaps != null ? cacheMaps.get(filename) : null;
    }

    /**
     * Load the cache data saved under the given file name in the background.
     * When loaded, the current cache is merged into it, it becomes the current
     * cache and its saved file is deleted. File names marked as not found are skipped.
     *
     * @param filename the name of the clip to be pre-loaded.
     */
    public final void preloadFile(String filename)
    {
        // filename must not be null. The flag read below sits in the same preferences file, under
        // the same "notfound_" prefix, that markNotFound writes.
        if (filename.length() <= 0) return;
        boolean notFound = false;
        SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null)
            notFound = prefs.getBoolean("notfound_" + filename, false);
        if (notFound) return; // Do not preload for a clip having no data
        if (filename.equals(currentFileName))
        {
            return; // No need to pre-load if already current
        }
        // loadingFileName is not set here, so a preload can run beside a normal load. The loader
        // receiver tells the two apart by MERGE_AND_DELETE.
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.lorrolia.laguthomasaryamp3.extra.FILENAME", filename);
        intent.putExtra("com.lorrolia.laguthomasaryamp3.extra.MERGE_AND_DELETE", true); // Remove cache from memory when done
        startService(intent);
    }

    // Uses the cache map kept in memory for the file name, or creates one and loads it from file.
    private void switchCache(String filename, boolean merging)
    {
        // If the table already holds a map for this name, it is adopted: the listeners are
        // reattached and, when merging, the entries of the current map are merged into it.
        // Otherwise a new empty map is stored under the name and a loader is started, and its
        // LOADED broadcast for the current name comes back here with merging set.
        AudioCacheMap cacheMap = getCacheMap(filename);
        if (cacheMap == null)
        {
            currentCache = new AudioCacheMap(getCacheLimit(), deleteListener);
            // A new map needs the status listener too, or changes made to it would go unseen and
            // unsaved.
            currentCache.statusListener = cacheStatusListener;
            putCacheMap(filename, currentCache);
            startLoader(filename);
        }
        else
        {
            // The adopted map may still carry listeners from an earlier instance, or none after
            // onDestroy cleared them, so both are set again.
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = cacheStatusListener;
            // Merging a map into itself is skipped.
            if (merging && currentCache != null && cacheMap != currentCache)
                cacheMap.mergeFrom(currentCache);
            currentCache = cacheMap;
        }
        // Set in both branches. From here on, the downloader receiver treats requests tagged with
        // this name as current.
        currentFileName = filename;
    }

    // Makes the cache of the given file name current, saving the previous one first.
    public final void selectCache(String filename)
    {
        // filename must not be null. Selecting the current name again does nothing. If a previous
        // name exists, its map is kept and saved, and the switch does not merge, so its entries
        // stay with the old file. On the first selection, with no name yet, the unnamed map is
        // merged into the chosen one. Example: current "" holding map A, selectCache("x") with B
        // stored under "x" gives B.mergeFrom(A), and B becomes current.
        if (filename.length() <= 0) return;
        if (currentCache != null)
        {
            if (filename.equals(currentFileName))
            {
                return;
            }
            if (currentFileName != null && currentFileName.length() > 0)
            {
                putCacheMap(currentFileName, currentCache);
                // Runs before the switch, while currentCache is still the outgoing map. It is
                // skipped if a save of that name is already running.
                saveCache(currentFileName);
                switchCache(filename, false);
                return;
            }
            switchCache(filename, true);
        }
        else
        {
            // A null current map, after onDestroy, has nothing to save or merge.
            switchCache(filename, false);
        }
    }

    /**
     * Both values are wall-clock milliseconds. lastChangeTime is set by the cache status listener
     * and by loads, and lastSaveTime only when the saver confirms the file this service asked for,
     * to the time that save started.
     * Example: a change at 1000 and a save confirmed at 900 gives true.
     */
    private boolean hasUnsavedChanges()
    {
        // Equal times count as saved, so a change stamped in the same millisecond as the save
        // start is not seen.
        return lastChangeTime > lastSaveTime;
    }

    private void addDownloading(String fromUri)
    {
        // A set, so adding a URI that is already present keeps a single entry.
        if (downloadingFiles == null)
            downloadingFiles = new ArraySet<>();
        downloadingFiles.add(fromUri);
    }

    boolean isDownloading(String fromUri)
    {
        // False for a null URI and while the set is null.
        return downloadingFiles != null && fromUri != null && downloadingFiles.contains(fromUri);
    }

    public final boolean enqueueDownload(String fromUrl)
    {
        // Plain request: the cached-file shortcut is honoured, there is no autoplay, and the
        // result is startDownload's.
        return startDownload(fromUrl, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Built once and reused, so progress updates change the same builder and notification.
        // "audio_cache" matches the channel made in onCreate. setOnlyAlertOnce keeps repeated
        // progress updates from alerting again.
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Every call that passes the duplicate check raises activeDownloadCount by one and calls
     * startForeground. A call that starts no download (a null or empty URI, a missing cache, no
     * network, or a file already cached) lowers the count again at once; otherwise the downloader
     * and updater receivers do. The notification is removed when the count reaches zero.
     */
    public final boolean startDownload(String fromUri, boolean force, boolean autoPlay, PendingIntent autoPlayIntent)
    {
        // Return TRUE if the file is already being downloaded, has already been
        // downloaded or the downloading was started, otherwise FALSE.

        if (isDownloading(fromUri)) return true; // If already downloading, we do nothing

        // The text is cleared so that a file name left by an earlier progress update is not shown
        // for the new request.
        showForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());

        if (currentCache == null || fromUri == null || fromUri.length() <= 0)
        {
            hideForegroundNotification();
            return false;
        }

        // The shortcut needs three things: force is off, the map reports the URI as cached, and
        // the file really exists at its local path. A cached entry whose file is gone falls
        // through and downloads again.
        if (!force && currentCache.isCached(fromUri))
        {
            String filePath = currentCache.getLocalPath(fromUri);
            if (new File(filePath).exists())
            {
                // READY goes through the status listener, so it is broadcast as a status change as
                // well as ALREADY_IN_CACHE.
                currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(fromUri, filePath);
                hideForegroundNotification();
                return true;
            }
        }
        // Without a network the request is dropped: the foreground count is released and false is
        // returned, with no status change.
        if (NetworkChecker.isNetworkAvailable())
        {
            // Setting QUEUED stamps lastChangeTime, so the map counts as unsaved from here on.
            currentCache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
            // Make sure the directory path exists
            new File(currentCache.getDirectory()).mkdirs();
            // A partial path is made and stored for the URI, while TO_PATH below is the final
            // local path.
            String filePath = currentCache.createPartialPath(fromUri);
            currentCache.setPartialPath(fromUri, filePath);
            // Pass the download request to the downloader service.
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.lorrolia.laguthomasaryamp3.extra.FROM_URI", fromUri);
            intent.putExtra("com.lorrolia.laguthomasaryamp3.extra.TO_PATH", currentCache.getLocalPath(fromUri));
            intent.putExtra("com.lorrolia.laguthomasaryamp3.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.lorrolia.laguthomasaryamp3.extra.AUTOPLAY", autoPlay);
            // Tags the request with the cache that is current now. When the result arrives, the
            // downloader receiver compares this tag with currentFileName, and a switch in between
            // sends the result to AudioCacheUpdater.
            intent.putExtra("com.lorrolia.laguthomasaryamp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.lorrolia.laguthomasaryamp3.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoPlayIntent != null)
                intent.putExtra("com.lorrolia.laguthomasaryamp3.extra.AUTOPLAY_INTENT", autoPlayIntent);
            // force only decides whether the cached-file shortcut above is skipped; the downloader
            // always gets false here.
            intent.putExtra("com.lorrolia.laguthomasaryamp3.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.lorrolia.laguthomasaryamp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(intent);
            // Recorded only on this path, so later calls for the same URI return true at the
            // isDownloading check without raising the count again.
            addDownloading(fromUri);
            return true;
        }
        hideForegroundNotification();
        return false;
    }

    public final void cancelDownload(String fromUri)
    {
        // Needs a current map and a non-empty URI. Otherwise it does nothing.
        if (currentCache == null || fromUri == null || fromUri.length() <= 0) return;
        CacheItem.CacheStatus status = currentCache.getStatus(fromUri);
        // Only queued or running downloads are cancelled. The bookkeeping is left to the CANCELLED
        // broadcast that the downloader receiver handles.
        if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING)
        {
            Intent intent = new Intent("com.lorrolia.laguthomasaryamp3.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.lorrolia.laguthomasaryamp3.extra.FROM_URI", fromUri);
            intent.putExtra("com.lorrolia.laguthomasaryamp3.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.lorrolia.laguthomasaryamp3.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intent);
        }
    }

    /**
     * Returns true when the entry was eligible, even though the file is deleted later on a worker
     * thread. The outcome is reported through a DELETED or ERROR broadcast.
     */
    public final boolean deleteCacheFile(final String fromUri)
    {
        // The file is deleted on a worker thread; the result is reported through broadcasts.
        if (currentCache != null && fromUri != null && fromUri.length() > 0 && currentCache.isCached(fromUri))
        {
            // The entry has to be cached in the current map. An empty local path still returns
            // true but does nothing.
            final String filePath = currentCache.getLocalPath(fromUri);
            if (filePath != null && filePath.length() > 0)
            {
                if (new File(filePath).exists())
                {
                    // When the worker finishes, the callback updates the entry and broadcasts
                    // DELETED, or ERROR with a message naming the path.
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                    {
                        @Override
                        public void onResult(boolean result)
                        {
                            if (result)
                            {
                                // On success the entry is marked not downloaded and set back to
                                // READY, which also stamps lastChangeTime through the status
                                // listener.
                                currentCache.setDownloaded(fromUri, false);
                                currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                broadcastDeleted(fromUri, filePath);
                            }
                            else
                            {
                                String errmsg = getString(R.string.unable_to_delete_file, filePath);
                                broadcastErrorMessage(fromUri, errmsg);
                            }
                        }
                    }).execute(filePath);
                }
                else
                {
                    // The file is already gone, so the entry is reset at once, without a DELETED
                    // broadcast.
                    currentCache.setDownloaded(fromUri, false);
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final String getCacheDirectory()
    {
        // This and the accessors below delegate to currentCache. When it is null, after onDestroy,
        // they fall back to "", false or CacheItem.empty(), and the setters do nothing.
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    public final CacheItem getCacheItem(String fromUri)
    {
        return currentCache != null ? currentCache.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean hasItem(String fromUri)
    {
        return currentCache != null ? currentCache.hasItem(fromUri) : false;
    }

    public final boolean isCached(String fromUri)
    {
        return currentCache != null ? currentCache.isCached(fromUri) : false;
    }

    public final void setDownloaded(String fromUri, boolean downloaded)
    {
        // Silently ignored while there is no current map.
        if (currentCache != null)
            currentCache.setDownloaded(fromUri, downloaded);
    }

    public final void setSize(String fromUri, int size)
    {
        if (currentCache != null)
            currentCache.setSize(fromUri, size);
    }

    public final void setStatus(String fromUri, CacheItem.CacheStatus status)
    {
        if (currentCache != null)
            currentCache.setStatus(fromUri, status);
    }

    public final void setSizeAndStatus(String fromUri, int size, CacheItem.CacheStatus status)
    {
        if (currentCache != null)
            currentCache.setSizeAndStatus(fromUri, size, status);
    }

    public final String getLocalPath(String fromUri)
    {
        return currentCache != null ? currentCache.getLocalPath(fromUri) : "";
    }

    public final String getPartialPath(String fromUri)
    {
        return currentCache != null ? currentCache.getPartialPath(fromUri) : "";
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so no result broadcast reaches this instance while it
        // is being torn down.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the saving name here lets saveIfChanged below start a final save even if an
            // earlier save of the same file never reported back.
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs while currentCache is still set. startSaver stores the map in the static table, so
        // the saver can still reach it after this instance lets go of it.
        saveIfChanged();
        if (currentCache != null)
        {
            // The map can live on in the static table, so its listeners are detached to stop it
            // calling back into this destroyed instance.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    private static void markNotFound(Context context, String filename)
    {
        // Null or empty names are ignored. The key "notfound_" plus the name matches the one
        // preloadFile reads, and apply writes it in the background.
        if (filename == null || filename.length() <= 0) return;
        final String PREFS_FILENAME = "AudioCacheService";
        final String notfoundKey = "notfound_"; // Set true for a file if no data was found
        SharedPreferences s = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (s != null)
        {
            SharedPreferences.Editor editor = s.edit();
            if (editor != null)
            {
                editor.putBoolean(notfoundKey + filename, true);
                editor.apply();
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////

    // Receive results from AudioCacheUpdater
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        /**
         * Handles results for downloads finished while a different cache was current, which
         * AudioCacheUpdater records into their own file. Its KEY extra carries the URI and PATH
         * the saved location.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.lorrolia.laguthomasaryamp3.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.lorrolia.laguthomasaryamp3.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) return;

                String savePath = intent.getStringExtra("com.lorrolia.laguthomasaryamp3.extra.PATH");

                // A cancelled PendingIntent is ignored, and the bookkeeping below goes on.
                if (intent.getBooleanExtra("com.lorrolia.laguthomasaryamp3.extra.AUTOPLAY", false))
                {
                    PendingIntent autoPlayIntent = intent.getParcelableExtra("com.lorrolia.laguthomasaryamp3.extra.AUTOPLAY_INTENT");
                    if (autoPlayIntent != null)
                    {
                        try
                        {
                            autoPlayIntent.send();
                        }
                        catch (PendingIntent.CanceledException e)
                        {
                        }
                    }
                }

                // True only if this instance tracks the URI, which means it holds one unit of
                // activeDownloadCount. Either way DOWNLOADED is broadcast.
                boolean fromCurrentService = isDownloading(fromUri);

                if (fromCurrentService)
                {
                    if (downloadingFiles != null)
                    {
                        downloadingFiles.remove(fromUri);
                        if (downloadingFiles.isEmpty())
                            downloadingFiles = null;
                    }
                    broadcastDownloaded(fromUri, savePath);
                    // The last active download triggers a save of any changes before the
                    // notification is removed.
                    --activeDownloadCount;
                    if (activeDownloadCount <= 0)
                    {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                else
                {
                    broadcastDownloaded(fromUri, savePath);
                }
            }
            else if ("com.lorrolia.laguthomasaryamp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // A cancelled update sends no broadcast of its own. It only releases the URI and
                // the foreground count if this instance tracked it.
                String fromUri = intent.getStringExtra("com.lorrolia.laguthomasaryamp3.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (isDownloading(fromUri))
                {
                    if (downloadingFiles != null)
                    {
                        downloadingFiles.remove(fromUri);
                        if (downloadingFiles.isEmpty())
                            downloadingFiles = null;
                    }

                    --activeDownloadCount;
                    if (activeDownloadCount <= 0)
                    {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.lorrolia.laguthomasaryamp3.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                // Same bookkeeping as for cancellation. The failure is not forwarded from here.
                String fromUri = intent.getStringExtra("com.lorrolia.laguthomasaryamp3.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) return;
                if (isDownloading(fromUri))
                {
                    if (downloadingFiles != null)
                    {
                        downloadingFiles.remove(fromUri);
                        if (downloadingFiles.isEmpty())
                            downloadingFiles = null;
                    }
                    --activeDownloadCount;
                    if (activeDownloadCount <= 0)
                    {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    // Receive status updates from FileDownloader
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // currentClip is true when the request was tagged with the cache that is current now.
            // Each branch acts when currentClip is true or when the current map already holds the
            // URI.
            final String action = intent.getAction();
            final String audioCacheFilename = intent.getStringExtra("com.lorrolia.laguthomasaryamp3.extra.AUDIO_CACHE_FILENAME");
            final boolean currentClip = audioCacheFilename != null && audioCacheFilename.equals(currentFileName);

            if ("com.lorrolia.laguthomasaryamp3.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.lorrolia.laguthomasaryamp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Ignores reports for URIs that belong to neither the current clip nor the
                    // current map.
                    if (!currentClip && !currentCache.hasItem(fromUri)) return;
                    String toPath = intent.getStringExtra("com.lorrolia.laguthomasaryamp3.extra.TO_PATH");
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    // URIs started elsewhere are tracked too, so their later end also decrements
                    // activeDownloadCount, which is then clamped at zero.
                    addDownloading(fromUri);
                    Intent forwardedIntent = new Intent();
                    forwardedIntent.setAction(CACHE_DOWNLOADING);
                    forwardedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    forwardedIntent.putExtra("com.lorrolia.laguthomasaryamp3.extra.FROM_URI", fromUri);
                    forwardedIntent.putExtra("com.lorrolia.laguthomasaryamp3.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(forwardedIntent);
                }
            }

            if ("com.lorrolia.laguthomasaryamp3.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.lorrolia.laguthomasaryamp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Marks the entry downloaded and sets DOWNLOADED, which stamps lastChangeTime.
                    // Then it fires autoplay, releases the URI and broadcasts DOWNLOADED.
                    if (currentClip || currentCache.hasItem(fromUri))
                    {
                        String savePath = intent.getStringExtra("com.lorrolia.laguthomasaryamp3.extra.TO_PATH");
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        if (intent.getBooleanExtra("com.lorrolia.laguthomasaryamp3.extra.AUTOPLAY", false))
                        {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.lorrolia.laguthomasaryamp3.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null)
                            {
                                try
                                {
                                    autoPlayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }

                        // Evaluated before the URI is removed from downloadingFiles below, since
                        // isDownloading would be false afterwards.
                        boolean fromCurrentService = currentClip || isDownloading(fromUri);

                        if (downloadingFiles != null)
                        {
                            downloadingFiles.remove(fromUri);
                            if (downloadingFiles.isEmpty())
                                downloadingFiles = null;
                        }

                        broadcastDownloaded(fromUri, savePath);

                        if (fromCurrentService)
                        {
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0)
                            {
                                activeDownloadCount = 0;
                                // The last active download ends: changes are saved, then the
                                // notification is removed.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }

                    }

                    // This can run after the block above, when the request was tagged with another
                    // cache that the current map also lists, so the download is recorded in both
                    // places.
                    if (!currentClip)
                    {
                        // Downloads for another cache file are recorded by AudioCacheUpdater.
                        String savePath = intent.getStringExtra("com.lorrolia.laguthomasaryamp3.extra.TO_PATH");
                        String filename = intent.getStringExtra("com.lorrolia.laguthomasaryamp3.extra.AUDIO_CACHE_FILENAME");
                        if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && savePath != null && !savePath.isEmpty())
                        {
                            // Copies every extra of the downloader's intent, then overwrites the
                            // cache name, KEY and PATH. The updater's SAVED result then comes back
                            // to AudioCacheUpdaterReceiver.
                            Intent updateIntent = new Intent("com.lorrolia.laguthomasaryamp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.lorrolia.laguthomasaryamp3.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.lorrolia.laguthomasaryamp3.extra.KEY", fromUri);
                            updateIntent.putExtra("com.lorrolia.laguthomasaryamp3.extra.PATH", savePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            if ("com.lorrolia.laguthomasaryamp3.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.lorrolia.laguthomasaryamp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    // Progress for URIs unrelated to the current clip or map is not shown.
                    if (!currentClip && !currentCache.hasItem(fromUri)) return;
                    long progress = intent.getLongExtra("com.lorrolia.laguthomasaryamp3.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.lorrolia.laguthomasaryamp3.extra.TOTAL_BYTES", 0L);
                    String baseName = intent.getStringExtra("com.lorrolia.laguthomasaryamp3.extra.TO_PATH");
                    final String slash = "/";
                    final String backslash = "\\";
                    if (baseName != null)
                    {
                        // Shows only the base name: the text after the last slash, or else after
                        // the last backslash. Example: "/data/files/song.mp3" gives "song.mp3"; a
                        // path with no separator is shown whole, and a null path as "".
                        int index = baseName.lastIndexOf(slash);
                        if (index < 0)
                            index = baseName.lastIndexOf(backslash);
                        if (index >= 0)
                            baseName = baseName.substring(index + 1);
                    }
                    else
                    {
                        baseName = "";
                    }
                    // Determinate progress, with both byte counts cast to int.
                    Notification notification = getNotificationBuilder()
                            .setContentText(baseName)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Uses the same id as startForeground, so this updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.lorrolia.laguthomasaryamp3.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.lorrolia.laguthomasaryamp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (currentClip || currentCache.hasItem(fromUri))
                    {
                        // CANCELLED reaches listeners only as a status change. No CACHE_CANCELLED
                        // broadcast is sent for downloads.
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        if (currentClip || isDownloading(fromUri))
                        {
                            if (downloadingFiles != null)
                            {
                                downloadingFiles.remove(fromUri);
                                if (downloadingFiles.isEmpty())
                                    downloadingFiles = null;
                            }
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0)
                            {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.lorrolia.laguthomasaryamp3.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.lorrolia.laguthomasaryamp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (currentClip || currentCache.hasItem(fromUri))
                    {
                        // The ERROR status stamps lastChangeTime. The failure is forwarded with
                        // the downloader's message and the URI, or as a generic error when there
                        // is no message.
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String errMsg = intent.getStringExtra("com.lorrolia.laguthomasaryamp3.extra.ERROR_MESSAGE");
                        if (errMsg != null && errMsg.length() > 0)
                        {
                            Intent forwardedIntent = new Intent();
                            forwardedIntent.setAction(CACHE_ERROR);
                            forwardedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            forwardedIntent.putExtra("com.lorrolia.laguthomasaryamp3.extra.ERROR_MESSAGE", errMsg);
                            forwardedIntent.putExtra("com.lorrolia.laguthomasaryamp3.extra.FILE", fromUri);
                            broadcastManager.sendBroadcast(forwardedIntent);
                        }
                        else
                        {
                            broadcastError();
                        }
                        // The URI and the foreground count are released only when this instance
                        // counted the request.
                        if (currentClip || isDownloading(fromUri))
                        {
                            if (downloadingFiles != null)
                            {
                                downloadingFiles.remove(fromUri);
                                if (downloadingFiles.isEmpty())
                                    downloadingFiles = null;
                            }
                            --activeDownloadCount;
                            if (activeDownloadCount <= 0)
                            {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * The first parameter is the source URI and goes into FROM_URI; path is the saved location.
     */
    void broadcastDownloaded(String fileName, String path)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(CACHE_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lorrolia.laguthomasaryamp3.extra.FROM_URI", fileName);
        broadcastIntent.putExtra("com.lorrolia.laguthomasaryamp3.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent when startDownload finds a valid cached file, in place of starting a download.
     */
    private void broadcastAlreadyInCache(String fileName, String path)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(CACHE_ALREADY_IN_CACHE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lorrolia.laguthomasaryamp3.extra.FROM_URI", fileName);
        broadcastIntent.putExtra("com.lorrolia.laguthomasaryamp3.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Counts only results for the save this instance started, matched on savingFileName, and
     * ignores the rest. Each of the three outcomes clears the name and then starts any pending
     * load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            String filename;

            if ("com.lorrolia.laguthomasaryamp3.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                filename = intent.getStringExtra("com.lorrolia.laguthomasaryamp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    // Only a confirmed save moves lastSaveTime forward, so a cancelled or failed
                    // save leaves the changes counted as unsaved. It moves to the time the save
                    // started, so changes made while it ran still count as unsaved.
                    lastSaveTime = saveStartTime;

                    Intent forwardedIntent = new Intent();
                    forwardedIntent.setAction(CACHE_SAVED);
                    forwardedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    forwardedIntent.putExtra("com.lorrolia.laguthomasaryamp3.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(forwardedIntent);

                    // Cleared after forwarding, so a new save of the same file can start from a
                    // listener of CACHE_SAVED.
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
                    {
                        // startLoader clears the pending name only if it accepts the load, so the
                        // explicit reset also drops a name it refused.
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }

            if ("com.lorrolia.laguthomasaryamp3.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                filename = intent.getStringExtra("com.lorrolia.laguthomasaryamp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    // A cancelled save leaves lastSaveTime unchanged, so the changes still count
                    // as unsaved.
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
                    {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }

            if ("com.lorrolia.laguthomasaryamp3.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                filename = intent.getStringExtra("com.lorrolia.laguthomasaryamp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    // Reported as a generic error, without the file name.
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0)
                    {
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Results of normal loads, matched on loadingFileName or the current name, and of preloads,
     * marked by MERGE_AND_DELETE, take different paths.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            String filename;

            if ("com.lorrolia.laguthomasaryamp3.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                filename = intent.getStringExtra("com.lorrolia.laguthomasaryamp3.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    // A preload result: the loaded map takes over as current but keeps the current
                    // file name. Example: current "a" with map A, preload "b" loaded as map B.
                    // B.mergeFrom(A) runs, B becomes current and is stored under "a", file "b" is
                    // deleted, "b" is marked not found and removed from the table.
                    if (intent.getBooleanExtra("com.lorrolia.laguthomasaryamp3.extra.MERGE_AND_DELETE", false))
                    {
                        boolean success = false;
                        if (filename.length() > 0 && !filename.equals(currentFileName))
                        {
                            AudioCacheMap cacheMap = getCacheMap(filename);
                            if (cacheMap != null)
                            {
                                cacheMap.deleteListener = deleteListener;
                                cacheMap.statusListener = cacheStatusListener;
                                if (cacheMap != currentCache && currentCache != null)
                                    cacheMap.mergeFrom(currentCache);
                                currentCache = cacheMap;
                                // Re-stored under the current name, so later saves of
                                // currentFileName write the merged map.
                                putCacheMap(currentFileName, currentCache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                                    {
                                        @Override
                                        public void onResult(boolean result)
                                        {
                                            // Nothing to do
                                        }
                                    }).execute(path);
                                }
                                success = true;
                                // The loaded file is deleted above, so marking the name not found
                                // stops preloadFile from asking for it again.
                                markNotFound(AudioCacheService.this, filename);

                                if (cacheMaps != null)
                                    cacheMaps.remove(filename);
                            }
                        }

                        if (success)
                        {
                            // Stamped so the merged map counts as unsaved and is written by the
                            // next change-based save.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFileName))
                    {
                        // A normal load of the current file: switchCache adopts the map stored
                        // under the name and merges the current entries into it if it is a
                        // different map.
                        switchCache(filename, true);
                        if (filename.equals(pendingLoadFileName))
                            pendingLoadFileName = "";
                        // Stamped, so the adopted map counts as unsaved.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            }

            if ("com.lorrolia.laguthomasaryamp3.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                filename = intent.getStringExtra("com.lorrolia.laguthomasaryamp3.extra.FILENAME");
                // Only the tracked normal load is reported as cancelled. Preload cancellations are
                // ignored unless their name happens to match.
                if (filename != null && filename.equals(loadingFileName))
                {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }

            if ("com.lorrolia.laguthomasaryamp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                filename = intent.getStringExtra("com.lorrolia.laguthomasaryamp3.extra.FILENAME");
                // A missing preload file is only recorded, so it is not requested again. A missing
                // file on a normal load becomes a generic error.
                if (intent.getBooleanExtra("com.lorrolia.laguthomasaryamp3.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }

            if ("com.lorrolia.laguthomasaryamp3.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                filename = intent.getStringExtra("com.lorrolia.laguthomasaryamp3.extra.FILENAME");
                // Preload failures are dropped silently. Only the tracked normal load reports an
                // error and frees its name.
                if (!intent.getBooleanExtra("com.lorrolia.laguthomasaryamp3.extra.MERGE_AND_DELETE", false)
                        && filename != null && filename.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }

    }

    /**
     * Sent after a normal or a merged preload load, carrying the file name of the loaded data.
     */
    void broadcastLoaded(String filename)
    {
        Intent forwardedIntent = new Intent();
        forwardedIntent.setAction(CACHE_LOADED);
        forwardedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        forwardedIntent.putExtra("com.lorrolia.laguthomasaryamp3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(forwardedIntent);
    }

    /**
     * Used for cancelled saves and loads alike, so listeners tell them apart only by the file
     * name.
     */
    void broadcastCancelled(String filename)
    {
        Intent forwardedIntent = new Intent();
        forwardedIntent.setAction(CACHE_CANCELLED);
        forwardedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        forwardedIntent.putExtra("com.lorrolia.laguthomasaryamp3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(forwardedIntent);
    }

    /**
     * The first parameter is the source URI. Sent from deleteListener and from deleteCacheFile's
     * callback.
     */
    void broadcastDeleted(String fileName, String path)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(CACHE_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lorrolia.laguthomasaryamp3.extra.FROM_URI", fileName);
        broadcastIntent.putExtra("com.lorrolia.laguthomasaryamp3.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Generic error with an empty FILE extra and no message, unlike broadcastErrorMessage.
     */
    void broadcastError()
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(CACHE_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lorrolia.laguthomasaryamp3.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries both the message and the URI, under the same action as broadcastError.
     */
    void broadcastErrorMessage(String fileName, String errorMessage)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(CACHE_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lorrolia.laguthomasaryamp3.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.lorrolia.laguthomasaryamp3.extra.FILE", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
