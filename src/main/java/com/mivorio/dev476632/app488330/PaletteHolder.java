/*
 * Lets a Palette pass through Java serialization by writing its swatches and the keys of its
 * targets, then rebuilding the palette from those on read. A target is written only if its key is
 * in swatchLookup, which holds the six Palette default targets and eight PaletteTargets entries.
 * readObject maps each key back to its Target. SerializedPaletteEncoder and
 * SerializedPaletteDecoder wrap and unwrap the palette through this class.
 */
package com.mivorio.dev476632.app488330;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class to assist with serialization of palette data via Java serialization.
 */
final class PaletteHolder implements Serializable {
    /**
     * Palette is not Serializable: writeObject and readObject carry its swatches and targets.
     */
    transient android.support.v7.graphics.Palette palette;

    /**
     * Keyed by swatchKey, so a Target is found again by its values, not by identity. Targets whose
     * key fields are all equal share one key, and the later put wins.
     */
    private static final Map<String, android.support.v7.graphics.Target> swatchLookup = new HashMap<>();

    static {
        swatchLookup.put(swatchKey(android.support.v7.graphics.Target.VIBRANT), android.support.v7.graphics.Target.VIBRANT);
        swatchLookup.put(swatchKey(android.support.v7.graphics.Target.LIGHT_VIBRANT), android.support.v7.graphics.Target.LIGHT_VIBRANT);
        swatchLookup.put(swatchKey(android.support.v7.graphics.Target.DARK_VIBRANT), android.support.v7.graphics.Target.DARK_VIBRANT);
        swatchLookup.put(swatchKey(android.support.v7.graphics.Target.MUTED), android.support.v7.graphics.Target.MUTED);
        swatchLookup.put(swatchKey(android.support.v7.graphics.Target.DARK_MUTED), android.support.v7.graphics.Target.DARK_MUTED);
        swatchLookup.put(swatchKey(android.support.v7.graphics.Target.LIGHT_MUTED), android.support.v7.graphics.Target.LIGHT_MUTED);
        swatchLookup.put(swatchKey(PaletteTargets.FIRST), PaletteTargets.FIRST);
        swatchLookup.put(swatchKey(PaletteTargets.SECOND), PaletteTargets.SECOND);
        swatchLookup.put(swatchKey(PaletteTargets.THIRD), PaletteTargets.THIRD);
        swatchLookup.put(swatchKey(PaletteTargets.FOURTH), PaletteTargets.FOURTH);
        swatchLookup.put(swatchKey(PaletteTargets.FIFTH), PaletteTargets.FIFTH);
        swatchLookup.put(swatchKey(PaletteTargets.SIXTH), PaletteTargets.SIXTH);
        swatchLookup.put(swatchKey(PaletteTargets.SEVENTH), PaletteTargets.SEVENTH);
        swatchLookup.put(swatchKey(PaletteTargets.EIGHTH), PaletteTargets.EIGHTH);
    }

    public PaletteHolder(android.support.v7.graphics.Palette palette) {
        this.palette = palette;
    }

    /**
     * Joins ten Target settings with underscores: exclusivity, population and lightness weights,
     * lightness min/target/max, saturation weight and saturation min/target/max. Keys written
     * before any change to this format would no longer be found in swatchLookup.
     */
    private static String swatchKey(android.support.v7.graphics.Target swatch) {
        return swatch.isExclusive() + "_" +
                swatch.getPopulationWeight() + "_" + swatch.getLightnessWeight() + "_" +
                swatch.getMinimumLightness() + "_" + swatch.getTargetLightness() + "_" + swatch.getMaximumLightness() + "_" +
                swatch.getSaturationWeight() + "_" +
                swatch.getMinimumSaturation() + "_" + swatch.getTargetSaturation() + "_" + swatch.getMaximumSaturation();
    }

    /**
     * Writes each swatch (colour and population), then the key of each known target.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        List<android.support.v7.graphics.Palette.Swatch> swatches = palette.getSwatches();
        // Layout: the swatch count, an rgb int and a population int per swatch, the target count,
        // then one UTF key per target. readObject must read in exactly this order. For example, 3
        // swatches and 8 known targets give 3, then six ints, then 8, then eight strings.
        out.writeInt(swatches.size());
        for (android.support.v7.graphics.Palette.Swatch swatch : swatches) {
            out.writeInt(swatch.getRgb());
            out.writeInt(swatch.getPopulation());
        }
        List<android.support.v7.graphics.Target> targets = new ArrayList<>();
        for (android.support.v7.graphics.Target target : palette.getTargets()) {
            // Targets with no entry in swatchLookup are dropped, since readObject could not map
            // their key back.
            if (swatchLookup.containsKey(swatchKey(target))) {
                targets.add(target);
            }
        }
        out.writeInt(targets.size());
        for (android.support.v7.graphics.Target target : targets) {
            out.writeUTF(swatchKey(target));
        }
    }

    /**
     * Builds the palette again from the same swatches and targets; the targets then pick the
     * same swatches they picked when it was written.
     */
    private void readObject(ObjectInputStream in) throws IOException {
        List<android.support.v7.graphics.Palette.Swatch> swatches = new ArrayList<>();
        for (int i = in.readInt(); i > 0; i--) {
            // Reads each pair in write order: rgb first, then population.
            int rgb = in.readInt();
            swatches.add(new android.support.v7.graphics.Palette.Swatch(rgb, in.readInt()));
        }
        android.support.v7.graphics.Palette.Builder builder =
                new android.support.v7.graphics.Palette.Builder(swatches).clearTargets();
        for (int i = in.readInt(); i > 0; i--) {
            builder.addTarget(swatchLookup.get(in.readUTF()));
        }
        palette = builder.generate();
    }
}
