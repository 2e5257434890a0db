/*
 * Defines eight palette targets, one for each eighth of the lightness range, built by band for
 * indexes 0 to 7 so FIRST is the darkest; each accepts any saturation and prefers half.
 */
package com.mivorio.dev476632.app488330;

import android.support.v7.graphics.Target;

/**
 * Eight targets that split the lightness range into equal bands, darkest first.
 */
public final class PaletteTargets {
    public static final Target FIRST = band(0);
    public static final Target SECOND = band(1);
    public static final Target THIRD = band(2);
    public static final Target FOURTH = band(3);
    public static final Target FIFTH = band(4);
    public static final Target SIXTH = band(5);
    public static final Target SEVENTH = band(6);
    public static final Target EIGHTH = band(7);

    private static Target band(int index) {
        // Index 2, for example, spans lightness 0.25 to 0.375 and aims at 0.3125; not exclusive,
        // so one swatch may serve several targets.
        return new Target.Builder()
                .setMinimumLightness(index / 8f)
                .setTargetLightness((index + 0.5f) / 8f)
                .setMaximumLightness((index + 1) / 8f)
                .setMinimumSaturation(0f)
                .setTargetSaturation(0.5f)
                .setMaximumSaturation(1f)
                .setExclusive(false)
                .build();
    }
}
