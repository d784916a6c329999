/*
 * Robolectric tests for AudioCacheService and AudioCacheMap against a JDK HttpServer on a free
 * local port. Every path answers 200000 zero bytes, typed text/html for paths starting with /page
 * and audio/mpeg otherwise. Paths starting with /slow hold the response until slowRelease is
 * counted down. Tests drive the service through ServiceController commands built from ACTION and
 * EXTRA, or through direct method calls, then wait on Broadcasts for its local broadcasts.
 * tearDown destroys the service, unregisters the receiver, frees any held handler and stops the
 * server.
 */
package com.lorrolia.laguthomasaryamp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Command names such as "DOWNLOAD" or "SAVE_CACHE" are appended to form intent actions.
     */
    private static final String ACTION = "com.lorrolia.laguthomasaryamp3.AudioCache.action.";
    /**
     * Extra names such as "FROM_URI" or "FILENAME" are appended to this prefix.
     */
    private static final String EXTRA = "com.lorrolia.laguthomasaryamp3.extra.";

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * JUnit creates a new instance for each test, so every test starts with an unreleased latch of
     * count 1.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private Host host;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception
    {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port. Backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange ->
        {
            String path = exchange.getRequestURI().getPath();
            // The handler blocks here before sending headers, so a slow download receives nothing
            // until the latch is released.
            if (path.startsWith("/slow"))
            {
                try
                {
                    slowRelease.await();
                }
                catch (InterruptedException e)
                {
                    // Restores the interrupt flag, then still answers normally.
                    Thread.currentThread().interrupt();
                }
            }
            // This length is what downloadCachesTheTrackAndASecondDownloadFindsItInTheCache
            // expects as the cached file's size.
            byte[] body = new byte[200000];
            // The HTML type on /page paths is what drives htmlAnswerEndsInError to an error.
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Declares a fixed length of 200000, so the client knows when the body ends.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
            catch (java.io.IOException ignored)
            {
            }
        });
        server.start();
        // Ends in a slash so tests can append a bare file name, e.g. base + "song.mp3".
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        host = new Host(app);
        // Catches all six result broadcasts the tests wait for.
        broadcasts = new Broadcasts(app, host, AudioCacheService.CACHE_DOWNLOADED, AudioCacheService.CACHE_ALREADY_IN_CACHE,
                AudioCacheService.CACHE_ERROR, AudioCacheService.CACHE_SAVED, AudioCacheService.CACHE_LOADED, AudioCacheService.CACHE_DELETED);
        // The service is created but not started. Each test sends its own commands.
        controller = newService();
    }

    @After
    public void tearDown()
    {
        // The local broadcast manager outlives the test: its receivers go with the services.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(broadcasts);
        // Frees a handler still waiting on /slow so that stop does not hang on it.
        slowRelease.countDown();
        server.stop(0);
    }

    /**
     * Also repoints the service field at the new instance. Callers must assign the returned
     * controller, or later commands go to the destroyed one.
     */
    private ServiceController<AudioCacheService> newService()
    {
        ServiceController<AudioCacheService> created = Robolectric.buildService(AudioCacheService.class).create();
        service = created.get();
        return created;
    }

    private void start(Intent intent)
    {
        // Flags 0 and start id 1 on every command.
        controller.withIntent(intent).startCommand(0, 1);
    }

    private String download(String name)
    {
        String url = base + name;
        start(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        // Waits for the completion broadcast and checks it names the same URL.
        assertEquals(url, broadcasts.await(AudioCacheService.CACHE_DOWNLOADED).getStringExtra(EXTRA + "FROM_URI"));
        return url;
    }

    @Test
    public void downloadCachesTheTrackAndASecondDownloadFindsItInTheCache()
    {
        String url = download("song.mp3");
        File file = new File(service.getLocalPath(url));
        assertEquals(200000, file.length());
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(url).status);
        assertTrue(service.isCached(url));
        // Foreground mode is dropped once the download ends, and again after the cache hit below.
        assertTrue(shadowOf(service).isForegroundStopped());

        start(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
        // A second download of a cached URL only reports the existing file's path.
        assertEquals(file.getPath(), broadcasts.await(AudioCacheService.CACHE_ALREADY_IN_CACHE).getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerEndsInError()
    {
        String url = base + "page.mp3";
        // The service accepts the request. The HTML answer then ends it with CACHE_ERROR and no
        // file.
        assertTrue(service.enqueueDownload(url));
        broadcasts.await(AudioCacheService.CACHE_ERROR);
        assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(url).status);
        assertFalse(new File(service.getLocalPath(url)).exists());
    }

    @Test
    public void cancelledDownloadEndsCancelled()
    {
        String url = base + "slow.mp3";
        // Begins the download, lets the service reach the held request, and cancels it. The latch
        // is released only afterwards, so cancellation comes before any byte arrives.
        assertTrue(service.startDownload(url, false, false, null));
        host.runStartedServices();
        service.cancelDownload(url);
        host.runStartedServices();
        slowRelease.countDown();
        // Neither the finished file nor the partial file may remain.
        assertTrue(host.runUntil(() -> service.getCacheItem(url).status == CacheItem.CacheStatus.CANCELLED, 10000));
        assertFalse(new File(service.getLocalPath(url)).exists());
        assertFalse(new File(service.getPartialPath(url)).exists());
    }

    @Test
    public void savedCacheIsLoadedAgainByANewService()
    {
        service.selectCache("tracks");
        String url = download("song.mp3");
        start(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "tracks"));
        assertEquals("tracks", broadcasts.await(AudioCacheService.CACHE_SAVED).getStringExtra(EXTRA + "FILENAME"));
        // Nothing changed since: a save asked for only if changed is skipped.
        start(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertNull(shadowOf(app).peekNextStartedService());
        // Destroying the service and clearing the static map for "tracks" forces the new service
        // to read the saved file.
        controller.destroy();
        AudioCacheService.putCacheMap("tracks", null);

        controller = newService();
        start(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "tracks"));
        // LOAD_CACHE completes asynchronously, so the test waits until the map exists before
        // selecting it.
        assertTrue(host.runUntil(() -> AudioCacheService.getCacheMap("tracks") != null, 10000));
        service.selectCache("tracks");
        assertTrue(service.isCached(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(url).status);
    }

    @Test
    public void preloadMergesTheSavedFileAndDeletesIt()
    {
        service.selectCache("old");
        String url = download("song.mp3");
        start(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "old"));
        broadcasts.await(AudioCacheService.CACHE_SAVED);
        controller.destroy();
        AudioCacheService.putCacheMap("old", null);

        controller = newService();
        // The new service first caches another track, so the preload must merge with existing
        // entries rather than replace them.
        service.enqueueDownload(base + "other.mp3");
        broadcasts.await(AudioCacheService.CACHE_DOWNLOADED);
        service.preloadFile("old");
        assertEquals("old", broadcasts.await(AudioCacheService.CACHE_LOADED).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(url));
        assertTrue(service.isCached(base + "other.mp3"));
        // After merging, the saved file is deleted and the notfound_old preference is set.
        assertTrue(host.runUntil(() -> !app.getFileStreamPath("old").exists(), 10000));
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old", false));
    }

    @Test
    public void deleteRemovesTheFileAndLeavesTheItemReady()
    {
        String url = download("song.mp3");
        String path = service.getLocalPath(url);
        start(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", url));
        assertEquals(path, broadcasts.await(AudioCacheService.CACHE_DELETED).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        // Deleting a file sends the item back to READY, not to an absent state.
        assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem(url).status);
        assertFalse(service.isCached(url));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception
    {
        service.selectCache("first");
        String url = base + "slow.mp3";
        // Enqueued while "first" is selected. The worker starts on the held request before the
        // switch to "second", and only then is the response released.
        service.enqueueDownload(url);
        host.runStartedServices();
        service.selectCache("second");
        slowRelease.countDown();
        assertEquals(url, broadcasts.await(AudioCacheService.CACHE_DOWNLOADED).getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(service.isCached(url));
        // The item is absent from the now-selected "second" but present, with its file, in "first"
        // as reloaded from storage.
        AudioCacheMap first = AudioCacheMap.load(app, "first", AudioCacheService.getCacheLimit());
        assertTrue(first.isCached(url));
        assertTrue(new File(first.getLocalPath(url)).exists());
    }

    @Test
    public void fullCacheDeletesTheOldestDownloadedFiles() throws Exception
    {
        List<String> deleted = new ArrayList<>();
        // The listener logs each eviction's URL, with " failed" appended when the delete did not
        // succeed.
        AudioCacheMap cache = new AudioCacheMap(1, (fromUri, filePath, success) -> deleted.add(fromUri + (success ? "" : " failed")));
        new File(cache.getDirectory()).mkdirs();
        for (String uri : new String[]{base + "one.mp3", base + "two.mp3", base + "three.mp3"})
        {
            // Three 409600-byte files. Under a limit of 1, the asserted outcome is that two fit
            // and the third evicts only "one".
            Files.write(new File(cache.getLocalPath(uri)).toPath(), new byte[400 * 1024]);
            cache.setDownloaded(uri, true);
            // Spaces the downloads apart in time so "one" is strictly the oldest.
            Thread.sleep(2);
        }
        assertEquals(Arrays.asList(base + "one.mp3"), deleted);
        assertFalse(cache.isCached(base + "one.mp3"));
        assertFalse(new File(cache.getLocalPath(base + "one.mp3")).exists());
        assertTrue(cache.isCached(base + "three.mp3"));
    }

    @Test
    public void withoutNetworkOrAddressNothingIsDownloadedAndTheNotificationGoes()
    {
        // An empty address is refused at once, yet foreground mode is still dropped.
        assertFalse(service.startDownload("", false, false, null));
        assertTrue(shadowOf(service).isForegroundStopped());
        // A null active network makes the next download refused before any service is started.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.startDownload(base + "song.mp3", false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
