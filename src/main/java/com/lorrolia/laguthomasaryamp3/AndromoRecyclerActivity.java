/*
 * Shows cursor rows as a recycler list of title and description items, and runs an ad hook one
 * second after each resume. The subclass supplies rows through swapCursor, and the inner adapter
 * reads that cursor on each bind. A null cursor leaves the list empty. onResume posts
 * onDelayedAdLoad and onPause cancels it, so the hook runs only if the screen stays resumed for
 * that second.
 */
package com.lorrolia.laguthomasaryamp3;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A screen of videos in a grid whose column count follows its width, with a place for an ad
 * below.
 */
public abstract class AndromoRecyclerActivity extends FragmentActivity
{
    private final VideoAdapter adapter = new VideoAdapter();
    private final Handler handler = new Handler();
    /**
     * Kept as one Runnable instance because each evaluation of a method reference makes a new
     * object, and removeCallbacks only matches the instance that was posted.
     */
    private final Runnable delayedAdLoad = this::onDelayedAdLoad;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recycler_activity);
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        list.setAdapter(adapter);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        handler.postDelayed(delayedAdLoad, 1000);
    }

    @Override
    protected void onPause()
    {
        // Cancels the pending hook, so pausing within a second of resuming skips it; the next
        // onResume posts it again.
        handler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    // Called a moment after the screen shows, when an ad no longer slows its start.
    public void onDelayedAdLoad()
    {
    }

    protected void swapCursor(Cursor cursor)
    {
        adapter.cursor = cursor;
        adapter.notifyDataSetChanged();
    }

    private final class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        Cursor cursor;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.video_item, parent, false))
            {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            // The cursor must have "title" and "description" columns, or getColumnIndexOrThrow
            // throws IllegalArgumentException.
            cursor.moveToPosition(position);
            ((TextView) holder.itemView.findViewById(R.id.title)).setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
            ((TextView) holder.itemView.findViewById(R.id.description)).setText(cursor.getString(cursor.getColumnIndexOrThrow("description")));
        }

        @Override
        public int getItemCount()
        {
            return cursor != null ? cursor.getCount() : 0;
        }
    }
}
