/*
 * Shows the videos of one YouTube feed and keeps them current by asking YouTubeService to fetch
 * the feed when the stored copy is stale. refreshFeed makes sure a channel row exists for the feed
 * URL, decides from its last_update value whether to fetch, clears that value and starts the
 * service. YouTubeResponseReceiver later writes the new time once the processed broadcast for this
 * URL arrives. The channel's videos are loaded through a CursorLoader with id 1 and handed to
 * swapCursor. A non-null responseReceiver marks a fetch in flight and blocks further refreshes
 * until it is unregistered, while onPause drops both receivers and stops the service.
 */
package com.lorrolia.laguthomasaryamp3;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Calendar;
import java.util.Date;

public abstract class YouTubeActivityBase extends AndromoRecyclerActivity implements LoaderManager.LoaderCallbacks
{
    public class YouTubeResponseReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            String url = intent.getStringExtra("URL");
            boolean isStarting = intent.getBooleanExtra("STARTING", false);
            // A FEED_STARTING broadcast shows the refresh indicator whatever its URL; every other
            // broadcast is acted on only when its URL equals this screen's feed.
            if (intent.getAction().equals("com.lorrolia.laguthomasaryamp3.intent.action.FEED_STARTING"))
            {
                showRefreshing();
                return;
            }
            if (null != url && url.equals(feedUrl))
            {
                if (isStarting)
                {
                    showRefreshing();
                    return;
                }
                // Unregistering here clears responseReceiver, which is what lets refreshFeed start
                // another fetch.
                hideRefreshing();
                unregisterResponseReceiver();
                String nowStringUTC = DateUtil.getNowUtcString();
                //update the last refresh date for this channel
                ContentResolver contentResolver = getContentResolver();
                ContentValues channelValues = new ContentValues();
                // Writing the current UTC time replaces the empty value set when the fetch began,
                // and refreshFeed later compares against it for its five-minute window.
                channelValues.put("last_update", nowStringUTC);
                contentResolver.update(FeedContract.Channels.CONTENT_URI, channelValues, "_id=?", new String[]{feedRowId + ""});
            }
        }
    }

    /**
     * Turns the indicator on for a starting broadcast of this feed; it stays registered from
     * onCreate or onResume until onPause.
     */
    public class YouTubeStartReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            String url = intent.getStringExtra("URL");
            if (null != url && url.equals(feedUrl))
            {
                showRefreshing();
            }
        }
    }

    private MenuItem refreshMenuItem;

    private YouTubeResponseReceiver responseReceiver;
    private YouTubeStartReceiver startReceiver;

    /**
     * Each instance keeps its own feed URL, so a screen that is returned to refreshes its own feed.
     */
    private String feedUrl;
    /**
     * Row id of this feed's channel. It stays -1 until refreshFeed finds the row, and it serves as
     * the channel_id filter in onCreateLoader and as the target of last_update writes.
     */
    private long feedRowId = -1;
    /**
     * Set when showRefreshing runs before the options menu exists, so onCreateOptionsMenu can show
     * the indicator once the refresh item is available.
     */
    private boolean refreshPending;
    int feedSourceId = -1;

    /**
     * This method is responsible for returning the URL of the current feed fetched.
     *
     * @return the feed URL
     */
    protected abstract String getFeedUrl();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        feedUrl = getFeedUrl();

        if (feedSourceId == -1)
            feedSourceId = FeedSourceHelper.getSourceId(this);

        registerStartReceiver();
        // Running the refresh before initLoader lets it set feedRowId, which onCreateLoader turns
        // into the channel filter; if the refresh returns early, the filter is "-1".
        refreshFeed(false, false);

        if (null != feedUrl && !feedUrl.equals(""))
            getSupportLoaderManager().initLoader(1, null, this);

        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    protected abstract void onFetchStarting();

    protected abstract void onFetchFinished();

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        //id is 1 in this case (see initLoader)
        // This is called when a new Loader needs to be created.
        // build the where clause based on the date saved as last refresh date for this channel
        String[] projection = {"_id", "title", "video_id", "description", "pubdate", "thumb"};
        String where = "channel_id = ?";
        String channelId = Long.toString(feedRowId);
        String[] selectionArgs = new String[]{channelId};

        //retrieve the latest refresh date for the loaded channel from the app preferences
        SharedPreferences refreshDatePreferences = this.getSharedPreferences("com.lorrolia.laguthomasaryamp3.YouTubeRefreshDates", Context.MODE_PRIVATE);
        String channelDateUTC = null;
        if (null != refreshDatePreferences)
            channelDateUTC = refreshDatePreferences.getString(channelId, null);

        //if the last refresh date for this channel exists then only items updated at or after it are loaded
        if (null != channelDateUTC)
        {
            where += " AND last_update >= ?";
            // Example: for channel 7 with a stored date D, the query becomes "channel_id = ? AND
            // last_update >= ?" with arguments 7 and D; with no stored date, only channel 7 is
            // matched.
            selectionArgs = new String[]{channelId, channelDateUTC};
        }
        return new CursorLoader(this, FeedContract.Videos.CONTENT_URI, projection, where, selectionArgs, null);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data)
    {
        // Results from any loader id other than 1 are not shown.
        Cursor cur = (Cursor) data;
        // Swap the new cursor in. (The framework will take care of closing the
        // old cursor once we return.)
        if (loader.getId() == 1)
            swapCursor(cur);
    }

    @Override
    public void onLoaderReset(Loader loader)
    {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        swapCursor(null);
    }

    protected final void unregisterResponseReceiver()
    {
        if (null != responseReceiver)
        {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    private void registerStartReceiver()
    {
        if (startReceiver == null)
        {
            IntentFilter responseFilter = new IntentFilter("com.lorrolia.laguthomasaryamp3.intent.action.FEED_STARTING");
            responseFilter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new YouTubeStartReceiver();
            registerReceiver(startReceiver, responseFilter);
        }
    }

    public final void forceRefresh()
    {
        refreshFeed(true, false);
    }

    public final void refreshFeed(boolean force, boolean isNextPageRequest)
    {
        // A fetch already in flight or an empty feed URL makes the call do nothing, so repeated
        // resumes do not start duplicate fetches.
        if (null != responseReceiver || null == feedUrl || feedUrl.equals(""))
            return;

        ContentResolver contentResolver = getContentResolver();
        ContentValues channelValues = new ContentValues();
        channelValues.put("title", feedUrl);
        channelValues.put("link", feedUrl);
        // The channel row is inserted with the feed URL as title and link, and the returned URI is
        // then queried; the id parsed from it becomes feedRowId. If no row comes back,
        // shouldUpdate stays false and nothing is fetched.
        Uri feedUri = contentResolver.insert(FeedContract.Channels.CONTENT_URI, channelValues);
        String nowStringUTC = DateUtil.getNowUtcString();

        boolean shouldUpdate = false;
        Cursor cur = contentResolver.query(feedUri, null, null, null, null);
        if (null != cur && cur.moveToFirst())
        {
            feedRowId = ContentUris.parseId(feedUri);
            shouldUpdate = true;
            //a feed was already added so lets see refresh date
            if (!force)
            {
                // For a non-forced refresh, a missing or empty last_update keeps shouldUpdate
                // true, so a fetch that was cleared but never finished is retried.
                String latestUpdateString = cur.getString(cur.getColumnIndexOrThrow("last_update"));
                if (latestUpdateString != null && !latestUpdateString.equals(""))
                {
                    Date lastUpdate = DateUtil.parseDate(latestUpdateString);
                    if (null != lastUpdate)
                    {
                        //update the current feed only if its latest refresh date is not within the last 5 minutes
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(lastUpdate);
                        // Example: a last update of 10:00 gives 10:05; at 10:03 the comparison is
                        // positive and no fetch starts, and at 10:06 it is negative and one does.
                        // If either date fails to parse, result stays -1 and the feed is fetched.
                        calendar.add(Calendar.MINUTE, 5);
                        Date docDate = calendar.getTime();
                        Date now = DateUtil.parseDate(nowStringUTC);
                        int result = -1;
                        if (null != docDate && null != now)
                            result = docDate.compareTo(now);
                        shouldUpdate = result < 0;
                    }
                }
            }
        }
        if (null != cur)
            cur.close();
        // Forced refreshes from the menu skip the onFetchStarting callback as well as the
        // five-minute check.
        if (shouldUpdate)
        {
            //raise the event
            if (!force)
                onFetchStarting();

            IntentFilter responseFilter = new IntentFilter("com.lorrolia.laguthomasaryamp3.intent.action.FEED_PROCESSED");
            responseFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // The receiver is registered before the service starts, so nothing can broadcast the
            // result before a listener exists.
            responseReceiver = new YouTubeResponseReceiver();
            registerReceiver(responseReceiver, responseFilter);

            //clear refresh date
            ContentValues clearChannelValues = new ContentValues();
            // Clearing last_update first means that if the fetch never completes, for example
            // because onPause stops the service, the next non-forced refresh sees an empty date
            // and fetches again.
            clearChannelValues.put("last_update", "");
            contentResolver.update(FeedContract.Channels.CONTENT_URI, clearChannelValues, "_id=?", new String[]{"" + feedRowId});

            //call our service
            Intent intent = new Intent(this, YouTubeService.class);
            intent.putExtra("URL", feedUrl);
            intent.putExtra("CHANNEL_ID", feedRowId);
            intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
            intent.putExtra("NEXT_PAGE", isNextPageRequest);
            startService(intent);
        }
        else
        {
            unregisterResponseReceiver();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.youtube, menu);
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (refreshPending)
            showRefreshing();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        switch (id)
        {
            case R.id.refresh:
                {
                    refreshFeed(true, false);
                    return true;
                }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        registerStartReceiver();
        // Each resume registers again the start receiver dropped in onPause and reruns the
        // staleness check.
        refreshFeed(false, false);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (null != startReceiver)
        {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }
        // Dropping the response receiver also ends the in-flight state, so the next refreshFeed is
        // not blocked by a fetch this screen will no longer hear about.
        unregisterResponseReceiver();
        hideRefreshing();
        //stop the service from running (possibly in background)
        stopService(new Intent(this, YouTubeService.class));
    }

    protected final void showRefreshing()
    {
        if (null != refreshMenuItem)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        }
        else
            refreshPending = true;
    }

    protected final void hideRefreshing()
    {
        if (null != refreshMenuItem)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        // onFetchFinished runs even when the menu is not yet inflated, and refreshPending is
        // cleared so a stale indicator is not shown later.
        onFetchFinished();
        refreshPending = false;
    }
}
