/*
 * Runs downloads one intent at a time on IntentService's worker thread. A CANCEL is handled twice:
 * onStartCommand marks its URI at once on the main thread, the download loop checks that mark
 * between reads, and the CANCEL's own turn in the queue clears a mark that no download used. Data
 * goes to TO_PATH plus ".part" and is renamed to TO_PATH only after the read loop ends. Each
 * outcome is sent as a local broadcast that carries the request's extras.
 */
package com.lorrolia.laguthomasaryamp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into a partial file, then moves it to TO_PATH. Reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, ERROR and CANCELLED as local broadcasts, echoing the request's cache file
 * name and autoplay extras.
 */
public class FileDownloader extends IntentService
{
    /**
     * Extra keys are this prefix plus a name, as in PREFIX + "FROM_URI".
     */
    private static final String PREFIX = "com.lorrolia.laguthomasaryamp3.extra.";

    // URIs whose CANCEL came while their download was queued or running.
    private final Set<String> cancelledUris = ConcurrentHashMap.newKeySet();

    public FileDownloader()
    {
        // The name labels the worker thread.
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A cancel is noted here, on the main thread, so it reaches the download under way.
        if (intent != null && "com.lorrolia.laguthomasaryamp3.FileDownloader.action.CANCEL".equals(intent.getAction()))
            cancelledUris.add(intent.getStringExtra(PREFIX + "FROM_URI"));
        // The CANCEL intent is still queued, so onHandleIntent meets it after the downloads queued
        // before it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fromUri = intent.getStringExtra(PREFIX + "FROM_URI");
        if ("com.lorrolia.laguthomasaryamp3.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            // The downloads queued before the cancel have run by now.
            cancelledUris.remove(fromUri);
            return;
        }
        String toPath = intent.getStringExtra(PREFIX + "TO_PATH");
        // The partial file sits beside the target, so the rename stays in one directory.
        File partial = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try
        {
            // A download still queued when its cancel came ends before any connection is made;
            // remove also clears the mark, so a later request for the URI runs.
            if (cancelledUris.remove(fromUri))
            {
                broadcast("CANCELLED", intent);
                return;
            }
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(PREFIX + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // getResponseCode sends the request; any status other than 200 is reported as an
            // error.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
            {
                error(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // Parameters are dropped, so "audio/mpeg; charset=x" becomes "audio/mpeg"; with no
            // Content-Type the type is empty.
            String mimeType = connection.getContentType() != null ? connection.getContentType().split(";")[0].trim() : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType))
            {
                error(intent, "Unacceptable content type " + mimeType + " from " + fromUri);
                return;
            }
            broadcast("DOWNLOADING", intent);
            // -1 when the server sends no length; done then never equals total, and reports come
            // only every 64 KiB.
            long total = connection.getContentLength();
            long done = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial))
            {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; )
                {
                    if (cancelledUris.remove(fromUri))
                    {
                        // Closed before the delete so the file is no longer held open; the second
                        // close by try-with-resources does nothing.
                        out.close();
                        partial.delete();
                        broadcast("CANCELLED", intent);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // At most one progress report per 64 KiB.
                    if (done - lastProgress >= 65536 || done == total)
                    {
                        // With full 16384-byte reads and a total of 100000, reports come at 65536
                        // and at 100000.
                        lastProgress = done;
                        Intent progress = new Intent().putExtra(PREFIX + "PROGRESS_BYTES", done).putExtra(PREFIX + "TOTAL_BYTES", total);
                        // The progress broadcast also carries FROM_URI and the request's other
                        // extras, so receivers can tell downloads apart.
                        progress.putExtras(intent);
                        broadcast("PROGRESS", progress);
                    }
                }
            }
            File target = new File(toPath);
            // Any older file at TO_PATH is removed before the rename.
            if (target.exists())
                target.delete();
            // A failed rename is treated as an I/O error, so the catch deletes the partial file
            // and broadcasts ERROR.
            if (!partial.renameTo(target))
                throw new IOException("Unable to move " + partial + " to " + toPath);
            broadcast("DOWNLOADED", intent);
        }
        catch (IOException e)
        {
            // This also covers failures before any write, a malformed URL included; deleting a
            // file that does not exist just returns false.
            partial.delete();
            error(intent, e.toString());
        }
        finally
        {
            // Runs on every return path, cancels and errors included.
            if (connection != null)
                connection.disconnect();
        }
    }

    private void error(Intent request, String message)
    {
        // The request's extras go in first and ERROR_MESSAGE is added after them.
        broadcast("ERROR", new Intent().putExtras(request).putExtra(PREFIX + "ERROR_MESSAGE", message));
    }

    // The broadcast carries the request's extras: FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY...
    private void broadcast(String result, Intent extras)
    {
        Intent broadcastIntent = new Intent("com.lorrolia.laguthomasaryamp3.FileDownloader.broadcast." + result);
        // A filter matches only when it lists every category of the intent, so receivers' filters
        // need CATEGORY_DEFAULT too.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(extras);
        // Only receivers registered with LocalBroadcastManager in this process get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
