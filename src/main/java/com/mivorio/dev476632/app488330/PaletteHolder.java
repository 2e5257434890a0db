package com.mivorio.dev476632.app488330;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class to assist with serialization of palette data via Java serialization.
 */
final class PaletteHolder implements Serializable {
    /**
     * Not transient, so this field is written by Java serialization.
     */
    android.support.v7.d.b palette;

    /**
     * Maps a swatchKey to each known instance: six library constants and eight PaletteTargets.
     */
    private static final Map<String, android.support.v7.d.c> swatchLookup = new HashMap<>();

    static {
        swatchLookup.put(swatchKey(android.support.v7.d.c.b), android.support.v7.d.c.b);
        swatchLookup.put(swatchKey(android.support.v7.d.c.a), android.support.v7.d.c.a);
        swatchLookup.put(swatchKey(android.support.v7.d.c.c), android.support.v7.d.c.c);
        swatchLookup.put(swatchKey(android.support.v7.d.c.e), android.support.v7.d.c.e);
        swatchLookup.put(swatchKey(android.support.v7.d.c.f), android.support.v7.d.c.f);
        swatchLookup.put(swatchKey(android.support.v7.d.c.d), android.support.v7.d.c.d);
        swatchLookup.put(swatchKey(PaletteTargets.FIRST), PaletteTargets.FIRST);
        swatchLookup.put(swatchKey(PaletteTargets.SECOND), PaletteTargets.SECOND);
        swatchLookup.put(swatchKey(PaletteTargets.THIRD), PaletteTargets.THIRD);
        swatchLookup.put(swatchKey(PaletteTargets.FOURTH), PaletteTargets.FOURTH);
        swatchLookup.put(swatchKey(PaletteTargets.FIFTH), PaletteTargets.FIFTH);
        swatchLookup.put(swatchKey(PaletteTargets.SIXTH), PaletteTargets.SIXTH);
        swatchLookup.put(swatchKey(PaletteTargets.SEVENTH), PaletteTargets.SEVENTH);
        swatchLookup.put(swatchKey(PaletteTargets.EIGHTH), PaletteTargets.EIGHTH);
    }

    public PaletteHolder(android.support.v7.d.b palette) {
        this.palette = palette;
    }

    /**
     * Joins the fields with "_" in this fixed order. Instances with equal values share a key, and
     * the later put wins. Reordering changes every key.
     */
    private static String swatchKey(android.support.v7.d.c swatch) {
        return swatch.j + "_" +
                swatch.i[2] + "_" + swatch.i[1] + "_" +
                swatch.h[0] + "_" + swatch.h[1] + "_" + swatch.h[2] + "_" +
                swatch.i[0] + "_" +
                swatch.g[0] + "_" + swatch.g[1] + "_" + swatch.g[2];
    }
}
