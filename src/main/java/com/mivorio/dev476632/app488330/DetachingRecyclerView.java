/*
 * The three constructors only forward to RecyclerView; the one override runs the superclass detach
 * handling first and then drops the adapter.
 */
package com.mivorio.dev476632.app488330;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView that clears its adapter when it is detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // With true as the second argument, the views already laid out are removed and recycled,
        // not kept bound to the old adapter's items.
        swapAdapter(null, true);
    }
}
