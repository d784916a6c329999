/*
 * Keeps per-URI cache entries in memory, derives local file names for them, and evicts the oldest
 * downloaded files once their recorded sizes pass a megabyte limit. Every read or write of the
 * entries happens under the map's own lock, while status and delete listeners are called after
 * that lock is released. setDownloaded stamps the time and file size and then calls trimToLimit,
 * so eviction follows each download. save and load round-trip the entries through one JSON object
 * holding an "items" array in the app's private files.
 */
package com.lorrolia.laguthomasaryamp3;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * The cache's items by URI, with the files they are downloaded to. Past its capacity it deletes
 * the oldest downloaded files. Saved as JSON by AudioCacheSaver and read by AudioCacheLoader.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleted(String fromUri, String filePath, boolean success);
    }

    /**
     * Has limit 0 and no delete listener; it is a single shared instance, so anything stored in it
     * is seen by every user.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final Map<String, CacheItem> items = new HashMap<>();
    private final int cacheLimitMb;
    AudioCacheApi.StatusListener statusListener;
    DeleteListener deleteListener;

    public AudioCacheMap(int cacheLimitMb, DeleteListener deleteListener)
    {
        this.cacheLimitMb = cacheLimitMb;
        this.deleteListener = deleteListener;
    }

    // The app's folder on shared storage, which needs no Context to name.
    String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.lorrolia.laguthomasaryamp3/cache/audio").getPath();
    }

    synchronized boolean hasItem(String fromUri)
    {
        return items.containsKey(fromUri);
    }

    synchronized CacheItem getItem(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        // An unknown URI gets CacheItem.empty(), which is not put in the map, so changes made to
        // it are not kept.
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean isCached(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        return item != null && item.downloaded;
    }

    synchronized CacheItem.CacheStatus getStatus(String fromUri)
    {
        return getItem(fromUri).status;
    }

    // A file name of the URI's own, e.g. "1f2e3d4c_song.mp3".
    synchronized String getLocalPath(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        if (item != null && item.localPath != null)
            return item.localPath;
        // Without a stored path, the name is the text after the last '/', or the whole URI when
        // there is none. Every character other than a letter, digit, '.', '_' or '-' becomes '_',
        // so "a.mp3?x=1" gives "a.mp3_x_1". Negative hash codes print as eight hex digits.
        String name = fromUri.substring(fromUri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return getDirectory() + "/" + Integer.toHexString(fromUri.hashCode()) + "_" + name;
    }

    synchronized void setLocalPath(String fromUri, String path)
    {
        item(fromUri).localPath = path;
    }

    String createPartialPath(String fromUri)
    {
        return getLocalPath(fromUri) + ".part";
    }

    synchronized String getPartialPath(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        return item != null && item.partialPath != null ? item.partialPath : "";
    }

    synchronized void setPartialPath(String fromUri, String path)
    {
        item(fromUri).partialPath = path;
    }

    void setStatus(String fromUri, CacheItem.CacheStatus status)
    {
        boolean changed;
        synchronized (this)
        {
            CacheItem item = item(fromUri);
            // Listeners hear only real changes; setting the same status twice notifies once.
            changed = item.status != status;
            item.status = status;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (changed && listener != null)
            listener.onStatusChanged(fromUri, status);
    }

    synchronized void setSize(String fromUri, int size)
    {
        item(fromUri).size = size;
    }

    void setSizeAndStatus(String fromUri, int size, CacheItem.CacheStatus status)
    {
        // Size is set first so a listener reacting to the status already sees it.
        setSize(fromUri, size);
        setStatus(fromUri, status);
    }

    void setDownloaded(String fromUri, boolean downloaded)
    {
        synchronized (this)
        {
            CacheItem item = item(fromUri);
            item.downloaded = downloaded;
            if (downloaded)
            {
                // When the file exists, its actual length replaces any size recorded before, cast
                // to int.
                item.downloadTime = System.currentTimeMillis();
                File file = new File(getLocalPath(fromUri));
                if (file.exists())
                    item.size = (int) file.length();
            }
        }
        // Trimming runs outside this lock because it locks per round and calls listeners unlocked.
        if (downloaded)
            trimToLimit(fromUri);
    }

    // Entries this map lacks, or has not downloaded where the other has, are taken over.
    synchronized void mergeFrom(AudioCacheMap other)
    {
        synchronized (other)
        {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
            {
                // Taken-over entries are the same CacheItem objects as in the other map, so both
                // maps then share them.
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || (!mine.downloaded && entry.getValue().downloaded))
                    items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    synchronized void save(Context context, String filename) throws IOException
    {
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
        {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                // org.json drops a key whose value is null, so a missing localPath or partialPath
                // is left out, and load reads it back as null.
                array.put(new JSONObject().put("uri", entry.getKey()).put("status", item.status.name())
                        .put("size", item.size).put("downloaded", item.downloaded).put("localPath", item.localPath)
                        .put("partialPath", item.partialPath).put("downloadTime", item.downloadTime));
            }
            out.write(new JSONObject().put("items", array).toString().getBytes("UTF-8"));
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
    }

    // Throws FileNotFoundException when nothing was saved under the name.
    static AudioCacheMap load(Context context, String filename, int cacheLimitMb) throws IOException
    {
        try (InputStream in = context.openFileInput(filename))
        {
            AudioCacheMap map = new AudioCacheMap(cacheLimitMb, null);
            JSONArray array = new JSONObject(readAll(in)).getJSONArray("items");
            for (int i = 0; i < array.length(); i++)
            {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = map.item(object.getString("uri"));
                // An unknown status name makes valueOf throw IllegalArgumentException, which is
                // reported as an unreadable file. An absent size, downloaded or downloadTime
                // defaults to 0 or false.
                item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
                item.size = object.optInt("size");
                item.downloaded = object.optBoolean("downloaded");
                item.localPath = object.optString("localPath", null);
                item.partialPath = object.optString("partialPath", null);
                item.downloadTime = object.optLong("downloadTime");
            }
            return map;
        }
        catch (JSONException | IllegalArgumentException e)
        {
            throw new IOException("Unreadable cache file " + filename, e);
        }
    }

    static String readAll(InputStream in)
    {
        // The \A delimiter matches only at the start of input, so the whole stream is one token.
        // An empty file gives "", which the JSON parse then rejects.
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return scanner.hasNext() ? scanner.next() : "";
    }

    /**
     * Creates missing entries. Callers hold the lock, except load, which fills a map no one else
     * can see yet.
     */
    private CacheItem item(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        if (item == null)
        {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    // Deletes the oldest downloaded files, never the one just kept, until the rest fit.
    private void trimToLimit(String keptUri)
    {
        while (true)
        {
            String oldest = null;
            long total = 0;
            synchronized (this)
            {
                for (Map.Entry<String, CacheItem> entry : items.entrySet())
                {
                    CacheItem item = entry.getValue();
                    if (!item.downloaded)
                        continue;
                    total += item.size;
                    if (!entry.getKey().equals(keptUri) && (oldest == null || item.downloadTime < items.get(oldest).downloadTime))
                        oldest = entry.getKey();
                }
                // The kept item's size counts toward the total, but it is never chosen, so the
                // loop ends when it alone is left. A 1 MB limit is 1048576 bytes: with downloaded
                // items of 600000 (oldest), 500000 and the kept 300000, the total of 1400000 is
                // over, so the oldest is evicted and the next round's 800000 fits.
                if (total <= cacheLimitMb * 1024L * 1024L || oldest == null)
                    return;
                // Marked not downloaded while still locked, so no other round counts or picks it
                // again before its file is deleted.
                items.get(oldest).downloaded = false;
            }
            String path = getLocalPath(oldest);
            boolean deleted = new File(path).delete();
            setStatus(oldest, CacheItem.CacheStatus.READY);
            DeleteListener listener = deleteListener;
            if (listener != null)
                listener.onDeleted(oldest, path, deleted);
        }
    }
}
