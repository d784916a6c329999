package com.lorrolia.laguthomasaryamp3;

import android.net.Uri;

/**
 * The feeds' tables, served by FeedProvider: channels and their videos.
 */
final class FeedContract
{
    static final String AUTHORITY = "com.lorrolia.laguthomasaryamp3.feeds";

    // Columns: _id, title, link (unique), last_update.
    static final class Channels
    {
        static final String TABLE = "channels";
        static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
    }

    // Columns: _id, channel_id, video_id, title, description, pubdate, thumb, last_update.
    static final class Videos
    {
        static final String TABLE = "videos";
        static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
    }
}
