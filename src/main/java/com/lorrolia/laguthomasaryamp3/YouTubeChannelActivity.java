package com.lorrolia.laguthomasaryamp3;

import android.view.View;

/**
 * The channel's videos; a progress bar shows while a fetch runs.
 */
public class YouTubeChannelActivity extends YouTubeActivityBase
{
    @Override
    protected String getFeedUrl()
    {
        return getString(R.string.youtube_feed_url);
    }

    @Override
    protected void onFetchStarting()
    {
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onFetchFinished()
    {
        findViewById(R.id.progress).setVisibility(View.GONE);
    }
}
