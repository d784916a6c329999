/*
 * Runs one feed refresh per intent on the IntentService worker thread, one intent after another.
 * onHandleIntent announces the start, lets fetch download and parse the Atom feed into
 * ContentValues rows, then tags every row with the channel id and a single UTC stamp before
 * inserting it. With REMOVE_ITEMS_NOT_IN_FEED set, the channel's rows carrying any other stamp are
 * deleted. The stamp is then saved under the channel id in shared preferences. A network or parse
 * failure skips the inserts, the delete and the stamp, but the finished broadcast still goes out.
 */
package com.lorrolia.laguthomasaryamp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches a channel's Atom feed at URL and stores its entries as the videos of CHANNEL_ID, stamped
 * with the fetch's time. Broadcasts FEED_STARTING before and FEED_PROCESSED after, also when the
 * fetch fails.
 */
public class YouTubeService extends IntentService
{
    public YouTubeService()
    {
        // The name passed to IntentService names its worker thread.
        super("YouTubeService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String url = intent.getStringExtra("URL");
        // With no CHANNEL_ID extra, the rows are stored, pruned and stamped under -1.
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        // Sent before the try, so listeners learn of the fetch even when it fails.
        broadcast("com.lorrolia.laguthomasaryamp3.intent.action.FEED_STARTING", url);
        try
        {
            // A blocking network read. It is allowed here because onHandleIntent runs off the main
            // thread.
            List<ContentValues> videos = fetch(url);
            // The same stamp is used for every row, so the delete below can tell this fetch's rows
            // from older ones by comparing stamps.
            String stamp = DateUtil.getNowUtcString();
            for (ContentValues video : videos)
            {
                video.put("channel_id", channelId);
                video.put("last_update", stamp);
                // One insert per entry, in feed order.
                getContentResolver().insert(FeedContract.Videos.CONTENT_URI, video);
            }
            // The videos of this fetch all carry its stamp; older ones are no longer in the feed.
            if (intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false))
                getContentResolver().delete(FeedContract.Videos.CONTENT_URI, "channel_id = ? AND last_update <> ?", new String[]{Long.toString(channelId), stamp});
            // Keyed by the channel id as a string, e.g. "42" maps to the stamp. apply writes
            // asynchronously.
            getSharedPreferences("com.lorrolia.laguthomasaryamp3.YouTubeRefreshDates", Context.MODE_PRIVATE)
                    .edit().putString(Long.toString(channelId), stamp).apply();
        }
        catch (IOException | XmlPullParserException e)
        {
            // Both checked exceptions can only come from fetch, which returns before any insert. A
            // failure therefore leaves the videos table and the refresh date untouched, and it is
            // only logged.
            e.printStackTrace();
        }
        // Outside the try, so it follows both a success and a caught failure.
        broadcast("com.lorrolia.laguthomasaryamp3.intent.action.FEED_PROCESSED", url);
    }

    private void broadcast(String action, String url)
    {
        Intent intent = new Intent(action);
        // Every category on an intent must appear in a receiver's filter, so receivers have to
        // list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The URL lets a receiver tell which feed the start or finish belongs to.
        intent.putExtra("URL", url);
        sendBroadcast(intent);
    }

    // The entries of an Atom feed as YouTube writes them: yt:videoId, title, published and the
    // media:group's description and thumbnail.
    private static List<ContentValues> fetch(String url) throws IOException, XmlPullParserException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The stream closes before the finally block runs. The finally block also covers a
        // getInputStream that throws.
        try (InputStream in = connection.getInputStream())
        {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, getName keeps prefixes such as "yt:videoId" and
            // "media:thumbnail", which the comparisons below rely on.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect it from the stream.
            parser.setInput(in, null);
            List<ContentValues> videos = new ArrayList<>();
            // Stays null outside an entry, so the feed's own title and other top-level tags are
            // ignored.
            ContentValues video = null;
            // nextText moves the parser to the element's end tag. The loop's next() then carries
            // on from there.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
            {
                if (event == XmlPullParser.START_TAG)
                {
                    String name = parser.getName();
                    // A new entry start replaces any entry still open, and the open one is
                    // dropped.
                    if ("entry".equals(name))
                        video = new ContentValues();
                    else if (video == null)
                        continue;
                    else if ("yt:videoId".equals(name))
                        video.put("video_id", parser.nextText());
                    else if ("title".equals(name))
                        video.put("title", parser.nextText());
                    else if ("published".equals(name))
                        video.put("pubdate", parser.nextText());
                    else if ("media:description".equals(name))
                        video.put("description", parser.nextText());
                    else if ("media:thumbnail".equals(name))
                        video.put("thumb", parser.getAttributeValue(null, "url"));
                }
                else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName()) && video != null)
                {
                    // Entries without a video id are discarded, so every returned row has
                    // video_id.
                    if (video.containsKey("video_id"))
                        videos.add(video);
                    // Cleared so tags between entries are skipped again.
                    video = null;
                }
            }
            // An empty list if the feed has no usable entries. With REMOVE_ITEMS_NOT_IN_FEED set,
            // that removes every row of the channel.
            return videos;
        }
        finally
        {
            // Runs even when the read or the parse throws.
            connection.disconnect();
        }
    }
}
