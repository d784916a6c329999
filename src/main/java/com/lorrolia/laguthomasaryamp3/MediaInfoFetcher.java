package com.lorrolia.laguthomasaryamp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a track's tags on a worker thread. The listener hears of what can't be read, then gets the
 * info: null where the track can't be opened.
 */
class MediaInfoFetcher
{
    interface Listener
    {
        void onInfoLoaded(MediaInfo mediaInfo);

        void onWarning(String message, int code);
    }

    static final int WARNING_NO_TAGS = -1;
    static final int WARNING_UNREADABLE = -2;
    static final int WARNING_MISSING_TAGS = -3;

    private final Listener listener;

    MediaInfoFetcher(Listener listener)
    {
        this.listener = listener;
    }

    void fetch(final String location)
    {
        new Thread(() -> listener.onInfoLoaded(read(location)), "MediaInfoFetcher").start();
    }

    private MediaInfo read(String location)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // This form takes http addresses as well as files.
            retriever.setDataSource(location, new HashMap<String, String>());
            MediaInfo info = new MediaInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
            if (info.isEmpty())
                listener.onWarning("No tags in " + location, WARNING_NO_TAGS);
            else if (info.artist == null || info.album == null || info.genre == null)
                listener.onWarning("Some tags are missing in " + location, WARNING_MISSING_TAGS);
            return info;
        }
        catch (RuntimeException e)
        {
            listener.onWarning("Unable to read " + location + ": " + e.getMessage(), WARNING_UNREADABLE);
            return null;
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (IOException | RuntimeException ignored)
            {
                // The tags were read or not; nothing is left to do with the retriever.
            }
        }
    }
}
