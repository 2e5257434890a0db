/*
 * Stores palettes by index in an array of fixed capacity that is allocated on the first in-range
 * set. size is one past the highest index that has ever been given a non-null palette.
 */
package com.mivorio.dev476632.app488330;

import java.util.Arrays;

/**
 * <p>Class for holding a sparse array of palettes.</p>
 */

public final class SwatchArray implements SwatchList {
    android.support.v7.graphics.Palette[] swatches;
    int size;
    private int capacity;

    public SwatchArray() {
        this(10);
    }

    public SwatchArray(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public android.support.v7.graphics.Palette get(int index) {
        // Indices at or beyond size, and any read before the first set, give null.
        return ((index < 0) || (index >= size) || (swatches == null)) ? null : swatches[index];
    }

    @Override
    public void set(int index, android.support.v7.graphics.Palette swatch) {
        // Out-of-range indices are ignored without error. With capacity 10, set(3, p) allocates
        // the array and makes size 4; set(3, null) keeps size 4; set(12, p) does nothing.
        if ((index >= 0) && (index < capacity)) {
            if (swatches == null) {
                swatches = new android.support.v7.graphics.Palette[capacity];
            }

            swatches[index] = swatch;

            if ((swatch != null) && (index >= size)) {
                // New end of array
                size = index + 1;
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (!getClass().equals(obj.getClass())) {
            return false;
        }

        SwatchArray that = (SwatchArray) obj;
        // Arrays.equals also compares lengths and nulls, so arrays of different capacities compare
        // unequal. An instance whose array was never allocated is also unequal to one whose array
        // was allocated.
        return (EqualityUtils.areEqual(this.size, that.size)) && (Arrays.equals(this.swatches, that.swatches));
    }

    @Override
    public int hashCode() {
        return HashUtils.hash(HashUtils.hash(23, size), swatches);
    }

    @Override
    public String toString() {
        String result = getClass().getName() + "{";
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                result += ", ";
            }
            if (swatches[i] == null) {
                result += i + ":null";
            }
            else {
                result += i + ":" + swatches[i].toString();
            }
        }
        result += "}";
        return result;
    }
}
