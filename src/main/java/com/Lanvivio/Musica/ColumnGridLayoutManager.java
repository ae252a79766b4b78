package com.Lanvivio.Musica;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Mirrors the superclass span count; the setSpanCount override keeps the two equal.
     */
    protected int spanCount;
    /**
     * Weak so the manager does not keep the view alive; empty until attached, so computeSpanCount
     * returns its argument before then.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
    /**
     * Computes the actual span count for the RecyclerView's width.
     * On a tablet, picks the column count (from spanCount up to spanCount + 8)
     * whose column width is closest to the screen width divided by spanCount.
     * @param spanCount The default span count.
     * @return The span count.  On error (e.g. no view attached) or when
     * this isn't a tablet, returns spanCount.
     */
    protected final int computeSpanCount(final int spanCount) {
        final RecyclerView recyclerView = this.recyclerViewRef.get();

        if (recyclerView == null)
            return spanCount;
        else if (recyclerView.getWidth() == 0) {
            // The width isn't known yet, so compute the span count again after layout.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
            return spanCount;
        }
        else {
            int result = spanCount;
            final Context context = recyclerView.getContext();

            if (ScreenUtils.isTablet(context)) {
                // Find the best column count.
                int delta = Integer.MAX_VALUE;
                int lastDelta = Integer.MAX_VALUE;
                final int width = recyclerView.getWidth();
                final int optimalWidth = ScreenUtils.getScreenWidth(context) / spanCount;

                // Tries spanCount to spanCount + 8 and stops once the difference starts growing.
                // Example: screen 1200, spanCount 3, so optimal 400; width 1000 gives 333 for 3
                // columns (difference 67) and 250 for 4 (150), so the result is 3.
                for (int columnCount = spanCount; columnCount < spanCount + 9; ++columnCount) {
                    int newDelta = Math.abs(width / columnCount - optimalWidth);
                    if (newDelta < delta) {
                        delta = newDelta;
                        result = columnCount;
                    }
                    else if (newDelta > lastDelta)
                        break;
                    lastDelta = newDelta;
                }
            }
            return result;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // Starts from the stored count, which is the last computed one, so reattaching searches
        // upward from the previous result.
        this.setSpanCount(this.computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);

    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Recomputes the span count once the recyclerView has been laid out and
     * its width is known.
     */
    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /**
         * Callback method to be invoked when the global layout state or the visibility of views
         * within the view tree changes
         */
        @Override
        public final void onGlobalLayout() {
            // Removed before recomputing so it runs only once; the older method name is used below
            // JELLY_BEAN.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));

        }
    }

}
