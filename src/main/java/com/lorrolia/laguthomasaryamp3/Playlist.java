/*
 * Holds a playlist's tracks as a read-only list and its place in them as mutable fields.
 * PlaylistStore turns a playlist into JSON in its constructor and writes it with save, or reads
 * JSON with load, after which createPlaylist rebuilds a Playlist from it. Both nested classes keep
 * a state that may become CANCELLED from another thread. In PlaylistStore, begin refuses to start
 * once cancelled and finish only moves RUNNING to FINISHED, so a cancel made during the work is
 * kept.
 */
package com.lorrolia.laguthomasaryamp3;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named list of tracks with the position reached in it. PlaylistStore keeps one in the app's
 * private files; PlaylistBuilder makes one from string array resources.
 */
class Playlist
{
    final String id;
    final String name;
    String description;
    int trackIndex;
    int trackPosition;
    int playbackMode;
    final List<AudioItem> tracks;

    Playlist(String id, String name, List<AudioItem> tracks)
    {
        this.id = id;
        this.name = name;
        // The wrapper is a view, not a copy, so build passes a fresh list and later addTracks
        // calls do not reach a built playlist.
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * Reads or writes a playlist as JSON. Its state may be set to CANCELLED from another thread.
     */
    static class PlaylistStore
    {
        enum State
        {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * volatile so a cancel written on another thread is seen by the worker's checks.
         */
        volatile State state = State.PENDING;
        // When the stored playlist was saved, in milliseconds since the epoch.
        long timestamp;
        /**
         * Filled by the playlist constructor or by load; save and createPlaylist need it set.
         */
        private JSONObject data;

        PlaylistStore()
        {
        }

        PlaylistStore(Playlist playlist)
        {
            data = new JSONObject();
            try
            {
                // A null description makes JSONObject.put remove the key, so a playlist without
                // one stores no description.
                data.put("id", playlist.id).put("name", playlist.name).put("description", playlist.description)
                        .put("trackIndex", playlist.trackIndex).put("trackPosition", playlist.trackPosition)
                        .put("playbackMode", playlist.playbackMode);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks)
                {
                    // Null track fields are left out of the JSON in the same way.
                    tracks.put(new JSONObject().put("location", item.location).put("title", item.title)
                            .put("description", item.description).put("type", item.type));
                }
                data.put("tracks", tracks);
            }
            catch (JSONException e)
            {
                // A JSON error is rethrown unchecked, so the constructor declares no exception.
                throw new IllegalArgumentException(e);
            }
        }

        boolean isPending()
        {
            return state == State.PENDING;
        }

        boolean isRunning()
        {
            return state == State.RUNNING;
        }

        boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        boolean hasFailed()
        {
            return state == State.FAILED;
        }

        // Throws FileNotFoundException when nothing was saved under the name.
        void load(Context context, String fileName) throws IOException
        {
            // A cancelled store returns at once, leaving data and timestamp as they were.
            if (!begin())
                return;
            try (InputStream in = context.openFileInput(fileName))
            {
                // The whole file is parsed as one JSON object; a file with no timestamp key fails
                // in getLong and is rethrown as an IOException.
                data = new JSONObject(AudioCacheMap.readAll(in));
                timestamp = data.getLong("timestamp");
                // If a cancel came in the meantime, finish leaves the state CANCELLED even though
                // the data was read.
                finish();
            }
            catch (JSONException e)
            {
                state = State.FAILED;
                throw new IOException("Unreadable playlist " + fileName, e);
            }
            catch (IOException e)
            {
                state = State.FAILED;
                throw e;
            }
        }

        void save(Context context, String fileName) throws IOException
        {
            if (!begin())
                return;
            // MODE_PRIVATE replaces any earlier file of that name.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE))
            {
                // The timestamp is set before the write, so after a failed save the field holds
                // the new time while the state is FAILED.
                timestamp = System.currentTimeMillis();
                data.put("timestamp", timestamp);
                out.write(data.toString().getBytes("UTF-8"));
                finish();
            }
            catch (JSONException e)
            {
                state = State.FAILED;
                throw new IOException(e);
            }
            catch (IOException e)
            {
                state = State.FAILED;
                throw e;
            }
        }

        // The playlist that load read.
        Playlist createPlaylist(Context context)
        {
            // Missing keys get defaults: optString gives an empty string, optInt gives 0, and a
            // missing tracks array gives an empty playlist.
            JSONArray array = data.optJSONArray("tracks");
            List<AudioItem> tracks = new ArrayList<>();
            for (int i = 0; array != null && i < array.length(); i++)
            {
                JSONObject track = array.optJSONObject(i);
                tracks.add(new AudioItem(track.optString("location"), track.optString("title"),
                        track.optString("description"), track.optString("type")));
            }
            Playlist playlist = new Playlist(data.optString("id"), data.optString("name"), tracks);
            // The null fallback keeps a missing description null rather than empty.
            playlist.description = data.optString("description", null);
            playlist.trackIndex = data.optInt("trackIndex");
            playlist.trackPosition = data.optInt("trackPosition");
            playlist.playbackMode = data.optInt("playbackMode");
            return playlist;
        }

        /**
         * synchronized with finish, so the check and the state change happen together with respect
         * to it.
         */
        private synchronized boolean begin()
        {
            // A store in CANCELLED before load gets false here, and load returns without opening
            // the file.
            if (state == State.CANCELLED)
                return false;
            state = State.RUNNING;
            return true;
        }

        private synchronized void finish()
        {
            // A store cancelled while running stays CANCELLED.
            if (state == State.RUNNING)
                state = State.FINISHED;
        }
    }

    /**
     * Makes a playlist from the tracks of string arrays; cancel makes build return null.
     */
    static class PlaylistBuilder
    {
        private final String id;
        private final String name;
        String description;
        int trackIndex;
        int trackPosition;
        int playbackMode;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Uses PlaylistStore's states; this class sets PENDING, RUNNING, FINISHED and CANCELLED
         * but never FAILED.
         */
        private volatile PlaylistStore.State state = PlaylistStore.State.PENDING;

        PlaylistBuilder(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        boolean isPending()
        {
            return state == PlaylistStore.State.PENDING;
        }

        boolean isRunning()
        {
            return state == PlaylistStore.State.RUNNING;
        }

        boolean isCancelled()
        {
            return state == PlaylistStore.State.CANCELLED;
        }

        void cancel()
        {
            state = PlaylistStore.State.CANCELLED;
        }

        // The arrays run in parallel: a track's file, title, description and type.
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            // Only PENDING moves to RUNNING; any other state, CANCELLED included, is kept by later
            // calls.
            if (state == PlaylistStore.State.PENDING)
                state = PlaylistStore.State.RUNNING;
            // The cancel is checked before each track, so a cancel from another thread stops the
            // loop part-way.
            for (int i = 0; i < files.length && !isCancelled(); i++)
            {
                // files sets the count and shorter arrays are filled in: with 3 files and 2
                // titles, the third title is its file name, and its description and type are
                // empty.
                tracks.add(new AudioItem(files[i], i < titles.length ? titles[i] : files[i],
                        i < descriptions.length ? descriptions[i] : "", i < trackTypes.length ? trackTypes[i] : ""));
            }
            return this;
        }

        Playlist build()
        {
            // A cancel after addTracks also makes build return null.
            if (isCancelled())
                return null;
            // build can run again, and each call returns a new playlist made from the current
            // tracks.
            state = PlaylistStore.State.FINISHED;
            Playlist playlist = new Playlist(id, name, new ArrayList<>(tracks));
            playlist.description = description;
            playlist.trackIndex = trackIndex;
            playlist.trackPosition = trackPosition;
            playlist.playbackMode = playbackMode;
            return playlist;
        }
    }
}
