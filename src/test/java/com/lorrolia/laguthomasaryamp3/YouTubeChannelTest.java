/*
 * Tests the channel screen against a local FeedServer serving feed files from a temporary folder.
 * The JVM's HTTP proxy properties point at that server, so the activity's fetch of the feed URL
 * receives the XML that writeFeed wrote. Host runs the services the activity starts and idles the
 * main looper until a condition holds. The tests check the list contents and order, the progress
 * view, the refresh spinner, and when a fetch is or is not started.
 */
package com.lorrolia.laguthomasaryamp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class YouTubeChannelTest
{
    /**
     * Gives each test a fresh folder, so feeds written by one test never reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private FeedServer server;
    private Host host;
    private ActivityController<YouTubeChannelActivity> controller;
    private YouTubeChannelActivity activity;
    private RecyclerView list;
    /**
     * Records "shown" and "hidden" in order. The list stays readable from the polling conditions
     * passed to runUntil.
     */
    private final List<String> spinner = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception
    {
        // Written before the activity exists, so the first fetch finds three entries.
        writeFeed("a", "b", "c");
        server = new FeedServer(folder.getRoot());
        // Routes plain HTTP requests through the local server, whatever host the URL names.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
        Application app = RuntimeEnvironment.getApplication();
        host = new Host(app);
        // setup creates, starts and resumes the activity, which starts the first fetch.
        controller = Robolectric.buildActivity(YouTubeChannelActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.list);
    }

    @After
    public void tearDown()
    {
        // Moves the activity to destroyed and stops the server. It clears the proxy properties so
        // later tests connect directly.
        controller.pause().stop().destroy();
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    // Each entry is a day newer than the one before it, so newest first is the reverse of the ids.
    private void writeFeed(String... ids) throws Exception
    {
        // Declares the yt, media and Atom namespaces that the entry elements below use.
        StringBuilder feed = new StringBuilder("<feed xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\" xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns=\"http://www.w3.org/2005/Atom\">");
        int day = 1;
        for (String id : ids)
        {
            // The day is appended after a literal "0", giving dates 2026-11-01, -02 and so on for
            // the first nine ids.
            feed.append("<entry><yt:videoId>").append(id).append("</yt:videoId><title>Video ").append(id)
                    .append("</title><published>2026-11-0").append(day++).append("T10:00:00+00:00</published><media:group><media:thumbnail url=\"http://i.test/")
                    .append(id).append(".jpg\"/><media:description>About ").append(id).append("</media:description></media:group></entry>");
        }
        // The file's path under the folder matches the feed URL's path, feeds/videos.xml.
        File file = new File(folder.getRoot(), "feeds/videos.xml");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), feed.append("</feed>").toString().getBytes(StandardCharsets.UTF_8));
    }

    private void awaitVideos(int count)
    {
        // Polls for up to 10000 ms and fails the test if the count is never reached.
        assertTrue(host.runUntil(() -> list.getAdapter().getItemCount() == count, 10000));
    }

    private String titles()
    {
        List<String> titles = new ArrayList<>();
        // findViewHolderForAdapterPosition only finds items that are laid out, so this assumes
        // every item is on screen.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            titles.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.title)).getText().toString());
        return titles.toString();
    }

    // Clicks refresh and records the spinner, the refresh item's action view, opening and closing.
    private void refresh()
    {
        MenuItem item = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // Installed before the click, so it catches the action view's expand and collapse that the
        // refresh triggers.
        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener()
        {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem)
            {
                return spinner.add("shown");
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem)
            {
                return spinner.add("hidden");
            }
        });
        assertTrue(activity.onOptionsItemSelected(item));
    }

    @Test
    public void screenListsTheChannelVideosAndRefreshesAtMostEveryFiveMinutes()
    {
        View progress = activity.findViewById(R.id.progress);
        // The progress view shows until the first feed arrives and is gone afterwards.
        assertEquals(View.VISIBLE, progress.getVisibility());
        awaitVideos(3);
        assertEquals(View.GONE, progress.getVisibility());
        assertTrue(list.getLayoutManager() instanceof ColumnGridLayoutManager);
        // Newest first: c was published on day 3, so it leads.
        assertEquals("[Video c, Video b, Video a]", titles());
        assertEquals("About c", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.description)).getText().toString());

        // Resuming again soon after the first load starts no new fetch, since less than five
        // minutes have passed.
        controller.pause().resume();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void refreshFetchesAtOnceShowsTheSpinnerAndDropsVideosGoneFromTheFeed() throws Exception
    {
        awaitVideos(3);
        // Drops b from the feed. Because refresh fetches at once, b disappears from the list.
        writeFeed("a", "c");
        refresh();
        awaitVideos(2);
        assertTrue(host.runUntil(() -> spinner.size() == 2, 10000));
        assertEquals("[shown, hidden]", spinner.toString());
        assertEquals("[Video c, Video a]", titles());
    }

    // A second channel's screen.
    public static class OtherChannelActivity extends YouTubeChannelActivity
    {
        @Override
        protected String getFeedUrl()
        {
            // A different channel id, so this screen fetches a different URL from the main screen.
            return "http://www.youtube.com/feeds/videos.xml?channel_id=UC1111111111111111111111";
        }
    }

    @Test
    public void screenReturnedToFromAnotherChannelRefreshesItsOwnChannel()
    {
        awaitVideos(3);
        controller.pause();
        // The other screen's own setup starts a fetch for its channel.
        ActivityController<OtherChannelActivity> other = Robolectric.buildActivity(OtherChannelActivity.class).setup();
        other.pause();
        // The other screen's fetch is left unanswered.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) ;
        controller.resume();
        other.stop().destroy();
        refresh();
        // The fetch started by the returning screen carries its own feed URL, not the other
        // channel's.
        assertEquals(activity.getString(R.string.youtube_feed_url), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("URL"));
    }

    @Test
    public void failedFetchLeavesTheListAndHidesTheSpinner()
    {
        awaitVideos(3);
        // With the file gone, the next fetch fails.
        new File(folder.getRoot(), "feeds/videos.xml").delete();
        refresh();
        assertTrue(host.runUntil(() -> spinner.size() == 2, 10000));
        assertEquals("[shown, hidden]", spinner.toString());
        // Runs a further 300 ms so a late update would have time to change the list.
        host.runUntil(() -> false, 300);
        assertEquals(3, list.getAdapter().getItemCount());
    }
}
