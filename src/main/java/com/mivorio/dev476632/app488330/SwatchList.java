/*
 * Index-based palette storage; SwatchArray is the implementation shown here.
 */
package com.mivorio.dev476632.app488330;

public interface SwatchList {
    android.support.v7.graphics.Palette get(int index);

    void set(int index, android.support.v7.graphics.Palette swatch);
}
