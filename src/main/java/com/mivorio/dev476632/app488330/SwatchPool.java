/*
 * Creates SwatchArray instances for its ObjectPool base and empties them in clearInstance, keeping
 * each backing array allocated for reuse.
 */
package com.mivorio.dev476632.app488330;

import android.support.v7.widget.RecyclerView;

/**
 * Pooled arrays get maxSize as their capacity, the same 10 that a plain SwatchArray gets.
 */
public final class SwatchPool extends ObjectPool {
    public RecyclerView.AdapterDataObserver observer;
    private int maxSize = 10;

    @Override
    protected Object createInstance() {
        return new SwatchArray(maxSize);
    }

    @Override
    protected void clearInstance(Object obj) {
        SwatchArray array = (SwatchArray) obj;

        // Nulling only up to size is enough: set raises size whenever it stores a non-null
        // palette, so slots at or above size are already null.
        if (array.swatches != null) {
            int index = array.size;
            while (index > 0) {
                array.swatches[--index] = null;
            }
            array.size = 0;
        }
    }

    @Override
    protected Object[] newArray(int size) {
        return new SwatchArray[size];
    }
}
