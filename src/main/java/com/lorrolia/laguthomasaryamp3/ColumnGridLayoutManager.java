package com.lorrolia.laguthomasaryamp3;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>( null );

    public ColumnGridLayoutManager( Context context, int spanCount ) {
        super( context, spanCount );
    }

    @Override
    public void setSpanCount( int spanCount ) {
        super.setSpanCount( spanCount );
        // Keeps the requested count as the base that calculateSpanCount scales from.
        this.spanCount = spanCount;
    } //- setSpanCount

    @Override
    public void onAttachedToWindow( RecyclerView view ) {
        super.onAttachedToWindow( view );
        recyclerRef = new WeakReference<>( view );
        // The calculated count is set past the override, so the base stays the requested count.
        super.setSpanCount( calculateSpanCount( spanCount ) );
    } //- onAttachedToWindow

    @Override
    public void onDetachedFromWindow( RecyclerView view, RecyclerView.Recycler recycler ) {
        super.onDetachedFromWindow( view, recycler );
        recyclerRef = new WeakReference<>( null );
    } //- onDetachedFromWindow

    protected final int calculateSpanCount( final int spanCount ) {
        final RecyclerView view = recyclerRef.get( );
        if( view == null ) {
            return spanCount;
        }
        // If view is not yet laid out, recalculate once it is
        if( view.getWidth() == 0 ) {
            view.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountListener( view )
            );
            return spanCount;
        }
        final Context context = view.getContext( );
        // Adapt the column count only when enabled
        if ( ColumnSettings.isAdaptive( context ) ) {
            // Pick the column count whose column width is closest to the target width
            final int width = view.getWidth();
            // The target width is divided by the starting span count, so it stands for one column
            // of that many.
            final int targetWidth = ColumnSettings.getTargetWidth( context ) / spanCount;
            int distance;
            int lastDistance = Integer.MAX_VALUE;
            // When the distance grows beyond the previous one, the best count has been passed
            int currentDistance = lastDistance;

            int currentColumns = spanCount;
            int bestColumns = currentColumns;

            // Tries at most nine counts, from spanCount to spanCount + 8; e.g. width 1080, target
            // 200 and spanCount 2 give column widths 540, 360, 270, 216, 180, so 6 columns with
            // distance 20 wins and 7 (154, distance 46) stops the search.
            for( int i = 0; i < 9; i++ ) {
                currentColumns = spanCount + i;
                final int columnWidth = width / currentColumns;
                distance = Math.abs( columnWidth - targetWidth );

                if( distance < lastDistance ) {
                    lastDistance = distance;
                    bestColumns = currentColumns;
                } //- distance IF smaller than previous value
                else if( distance > currentDistance ) {
                    // Distance is growing again
                    return bestColumns;
                }
                currentDistance = distance;
            } //- FOR column counts spanCount -> spanCount + 8

            return bestColumns;
        }
        return spanCount;
    } //- calculateSpanCount


    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        /**
         * @param recyclerView recycler to add listener to
         */
        public SpanCountListener( final RecyclerView recyclerView ) {
            this.recyclerView = recyclerView;
        } //- Constructor

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            final RecyclerView view = recyclerView;
            // removeGlobalOnLayoutListener is the only removal method before Jelly Bean; the
            // listener is removed first so the span change cannot trigger it again.
            if( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener( this );
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener( this );
            }
            ColumnGridLayoutManager.super.setSpanCount( calculateSpanCount( spanCount ) );
        } //- onGlobalLayout

    } //- class SpanCountListener

} //- ColumnGridLayoutManager
