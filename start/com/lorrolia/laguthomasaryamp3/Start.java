/*
 * Registers decoder data for every playlist track and sets the HTTP proxy to a FeedServer over a
 * feeds folder. It then builds the chosen activity and runs the Host for start.millis, 3000 ms by
 * default, so started services and the main looper can work. Finally it walks the decor view's
 * visible texts into the text file and draws the whole view into the PNG.
 */
package com.lorrolia.laguthomasaryamp3;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * The app's start in Robolectric, its host: creates and resumes the launcher activity, or the one
 * that -Dstart.activity names, lets the app work for a few seconds and writes what the screen
 * shows to target/start/screen.txt and target/start/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class Start
{
    @Test
    public void start() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // The device's part: its decoder knows the playlist's tracks and their tags.
        for (String location : app.getResources().getStringArray(R.array.playlist_files))
        {
            // Each track lasts 180000 ms, three minutes, with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(location), new ShadowMediaPlayer.MediaInfo(180000, 0));
            // Metadata is keyed by the same location string the player uses, so both shadows
            // answer for each track.
            ShadowMediaMetadataRetriever.addMetadata(location, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Thomas Arya");
            ShadowMediaMetadataRetriever.addMetadata(location, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Lagu Thomas Arya");
            ShadowMediaMetadataRetriever.addMetadata(location, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
        }
        // YouTube's feed host: the FeedServer stub serves a folder's feeds, as the HTTP proxy.
        FeedServer feeds = new FeedServer(new File(System.getProperty("start.feeds", "start/feed")));
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", Integer.toString(feeds.getPort()));
        // Without start.activity the launcher class is used. Any other name must be an Activity
        // subclass, or asSubclass throws.
        String name = System.getProperty("start.activity", Audioplayer_1599386028_1d43c257b0.class.getName());
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().get();
        // A condition that never holds makes runUntil spend the whole time budget.
        new Host(app).runUntil(() -> false, Long.getLong("start.millis", 3000));
        // Stopped before writing output. Anything still fetching at this point stays unanswered.
        feeds.stop();

        View screen = activity.getWindow().getDecorView();
        File folder = new File("target/start");
        folder.mkdirs();
        try (PrintWriter texts = new PrintWriter(new File(folder, "screen.txt"), "UTF-8"))
        {
            writeTexts(screen, texts);
        }
        // The qualifiers fix a 360x640 dp screen at hdpi, 1.5 px per dp, so a full-screen decor
        // view gives a 540x960 px bitmap.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(new File(folder, "screen.png")))
        {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + folder.getAbsolutePath() + "/screen.txt and screen.png");
    }

    private static void writeTexts(View view, PrintWriter texts)
    {
        // Skips invisible and gone views together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Writes non-empty texts in depth-first order, parents before their children.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                writeTexts(((ViewGroup) view).getChildAt(i), texts);
    }
}
