/*
 * Stores channels and videos in a SQLite file and serves them through query, insert, update and
 * delete. Each call takes its table from the URI's first path segment, and where and whereArgs add
 * an _id test when a second segment is present. New inserts, updates and deletes call notifyChange
 * on the given URI, and query registers its cursors on the URI they were asked for.
 */
package com.lorrolia.laguthomasaryamp3;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * FeedContract's tables over SQLite. A URI names a table, or a row of it by id. Inserting a
 * channel whose link is stored already gives that row; a video is replaced per channel and id.
 * Videos come newest first unless the caller gives an order.
 */
public class FeedProvider extends ContentProvider
{
    /**
     * Built in onCreate; getReadableDatabase and getWritableDatabase open feeds.db through it,
     * creating it on first use.
     */
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate()
    {
        // Version 1; the onCreate below runs only when the database file does not exist yet.
        helper = new SQLiteOpenHelper(getContext(), "feeds.db", null, 1)
        {
            @Override
            public void onCreate(SQLiteDatabase db)
            {
                // link is UNIQUE with no conflict clause, so a second insert of the same link
                // would fail; insert looks the link up first.
                db.execSQL("CREATE TABLE channels (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, link TEXT UNIQUE, last_update TEXT)");
                // ON CONFLICT REPLACE makes a second insert with the same channel_id and video_id
                // delete the old row and add a new one, which gets a new _id.
                db.execSQL("CREATE TABLE videos (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, video_id TEXT, title TEXT,"
                        + " description TEXT, pubdate TEXT, thumb TEXT, last_update TEXT, UNIQUE (channel_id, video_id) ON CONFLICT REPLACE)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
            {
            }
        };
        return true;
    }

    private static String table(Uri uri)
    {
        // For a URI ending in videos/7 this gives videos.
        return uri.getPathSegments().get(0);
    }

    // A row's URI narrows the selection to its id, given as the first argument.
    private static String where(Uri uri, String selection)
    {
        // One segment is a table's URI, so the selection passes through unchanged.
        if (uri.getPathSegments().size() < 2)
            return selection;
        // The caller's selection is parenthesised so an OR in it cannot escape the id test; "title
        // = ?" becomes "_id = ? AND (title = ?)".
        return selection == null ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs)
    {
        if (uri.getPathSegments().size() < 2)
            return selectionArgs;
        // The id takes the first slot to match the leading "_id = ?"; a URI ending in videos/7
        // with args {"x"} gives {"7", "x"}.
        String[] args = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
        args[0] = Long.toString(ContentUris.parseId(uri));
        if (selectionArgs != null)
            System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        String table = table(uri);
        // Only videos get a default order; channels keep SQLite's order when the caller gives
        // none.
        if (sortOrder == null && FeedContract.Videos.TABLE.equals(table))
            sortOrder = "pubdate DESC";
        Cursor cursor = helper.getReadableDatabase().query(table, projection, where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        SQLiteDatabase db = helper.getWritableDatabase();
        String table = table(uri);
        long id = -1;
        // Only channels are matched by link; a row that exists is returned with no write and no
        // notification.
        if (FeedContract.Channels.TABLE.equals(table))
        {
            try (Cursor existing = db.query(table, new String[]{"_id"}, "link = ?", new String[]{values.getAsString("link")}, null, null, null))
            {
                if (existing.moveToFirst())
                    id = existing.getLong(0);
            }
        }
        if (id == -1)
        {
            // db.insert returns -1 on failure, which makes the method return null.
            id = db.insert(table, null, values);
            notifyChange(uri);
        }
        // The id is appended to the given URI, so the channels URI with id 3 becomes channels/3.
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        // Update and delete notify even when no row matched.
        int count = helper.getWritableDatabase().update(table(uri), values, where(uri, selection), whereArgs(uri, selectionArgs));
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        int count = helper.getWritableDatabase().delete(table(uri), where(uri, selection), whereArgs(uri, selectionArgs));
        notifyChange(uri);
        return count;
    }

    @Override
    public String getType(Uri uri)
    {
        // Every table is reported as a directory type, also for a row's URI.
        return "vnd.android.cursor.dir/vnd." + FeedContract.AUTHORITY + "." + table(uri);
    }

    private void notifyChange(Uri uri)
    {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
