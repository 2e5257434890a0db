package com.mivorio.dev476632.app488330;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /** The span count given at construction; each adaptation searches from it. */
    protected int columnCount;
    /**
     * Starts empty so get() returns null before attach and after detach. computeSpanCount then
     * returns its input unchanged.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        columnCount = spanCount;
    }

    /**
     * Picks the span count between {@code spanCount} and {@code spanCount + 8} whose column width
     * comes closest to the reference width divided by {@code spanCount}. The search stops as soon
     * as the difference starts growing again.
     *
     * @param spanCount the initially defined span count for this RecyclerView
     * @return the calculated span count
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView rv = recyclerView.get();
        if (rv == null) {
            return spanCount;
        }

        int columnsWidth = rv.getWidth();
        if (columnsWidth == 0) {
            // We don't know the width of the RecyclerView yet, defer setting the span count until
            // we do
            ViewTreeObserver vto = rv.getViewTreeObserver();
            // The listener removes itself after the first layout pass and then recomputes. Each
            // call that still sees width 0 adds another listener.
            vto.addOnGlobalLayoutListener(new SpanCountListener(rv));
            return spanCount;
        }

        int ideal = spanCount;
        final int errorMargin = 9;

        Context context = rv.getContext();
        if (!DeviceUtils.useAdaptiveColumns(context)) {
            // Keep the span count as it is
            rv.getWidth();
            return spanCount;
        }

        // Target column width
        int columnWidth = DeviceUtils.getReferenceWidth(context) / spanCount;
        int min = Integer.MAX_VALUE;
        int prevDelta = Integer.MAX_VALUE;
        // Example: spanCount 2 and reference width 720 give a 360 target. At width 1080, 2 columns
        // give delta 180, 3 give 0, and 4 give 90, which stops the loop, so 3 wins. Ties keep the
        // smaller count.
        for (int i = 0; i < errorMargin; i++) {
            int cols = spanCount + i;
            int delta = Math.abs((columnsWidth / cols) - columnWidth);
            if (delta < min) {
                min = delta;
                ideal = cols;
            } else if (delta > prevDelta) {
                break;
            }
            prevDelta = delta;
        }

        return ideal;
    }

    @Override
    public void onAttachedToWindow(RecyclerView rv) {
        super.onAttachedToWindow(rv);

        // Cache the reference for this recycler view
        recyclerView = new WeakReference<>(rv);
        // columnCount holds the initially defined span, so each re-attach starts from it.
        setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = new WeakReference<>(null);
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView rv) {
            recyclerView = rv;
        }

        @Override
        public final void onGlobalLayout() {
            RecyclerView rv = recyclerView;
            // removeOnGlobalLayoutListener exists only from API 16. Older releases need the older
            // method name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                rv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                rv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            // The search starts from the initial span, not from the adapted one.
            layoutManager.setSpanCount(computeSpanCount(columnCount));
        }
    }
}
