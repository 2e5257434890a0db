/*
 * Receives a generated Palette; PaletteTarget calls only the one-argument form.
 */
package com.mivorio.dev476632.app488330;

import android.view.View;

public interface PaletteReadyListener {
    void onPaletteReady(android.support.v7.graphics.Palette palette, View view, int type);

    void onPaletteReady(android.support.v7.graphics.Palette palette);
}
