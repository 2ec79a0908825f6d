/*
 * Grid layout manager that, on tablets, can raise the span count when attached so each column's
 * width comes close to the screen width divided by the requested span count. The span count is
 * computed from the RecyclerView's measured width; if the view has not been laid out yet, a
 * one-shot global layout listener repeats the calculation once a width exists. The view is held
 * only weakly and dropped on detach.
 */
package com.ZalraVio.bestsongs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak so the manager does not keep a detached view alive; while it is empty,
     * calculateSpanCount returns its argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * Kept in step by setSpanCount, so onAttachedToWindow and the listener recompute from the last
     * span count applied.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int calculateSpanCount(int spanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            return spanCount;
        }

        // The width is 0 before the first layout pass; every such call adds another listener.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountLayoutListener(recyclerView));

            return spanCount;
        }

        Context context = recyclerView.getContext();

        if (ScreenUtils.isTablet(context)) {
            int spanCountOffset;
            int width = recyclerView.getWidth();
            // Example: screen 1200 wide with span 2 gives a reference of 600; for a view 1000
            // wide, span 2 gives 500 (difference 100, kept), and span 3 gives 333 (difference 267,
            // larger than the previous 100), so the loop returns 2.
            int columnWidth = (ScreenUtils.getScreenWidth(context) / spanCount);
            int smallestDifference;
            int currentDifference = 0;
            int newSpanCount = spanCount;
            int lastDifference = Integer.MAX_VALUE;

            smallestDifference = Integer.MAX_VALUE;
            spanCountOffset = 0;

            // Try up to nine larger span counts and keep the one whose column width is closest to the reference width
            while (spanCountOffset < 9) {
                currentDifference = width / (spanCount + spanCountOffset);
                currentDifference = Math.abs(currentDifference - columnWidth);

                if (currentDifference < smallestDifference) {
                    smallestDifference = currentDifference;
                    newSpanCount = spanCount + spanCountOffset;
                } else if (currentDifference > lastDifference) {
                    return newSpanCount;
                }

                spanCountOffset++;
                lastDifference = currentDifference;

            }

            return newSpanCount;
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it fires only once; versions before JELLY_BEAN
            // have only the older removal method.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
            // Calls the outer manager's calculateSpanCount with its recorded span count, now that
            // the view has a width.
            manager.setSpanCount(calculateSpanCount(spanCount));
        }

    }

}
