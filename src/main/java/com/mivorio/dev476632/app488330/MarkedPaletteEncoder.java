/*
 * Wraps another palette encoder and writes a single zero byte ahead of its output, so a reader can
 * tell serialized palette data from raw image bytes. PaletteResourceDecoder peeks at that first
 * byte and sends streams that start with 0 to its palette decoder. The wrapped encoder's result is
 * returned, and a failed marker write yields false.
 */
package com.mivorio.dev476632.app488330;

import java.io.IOException;
import java.io.OutputStream;

/** Adds a marker to indicate what type of content will be written next. */
public class MarkedPaletteEncoder implements com.bumptech.glide.load.ResourceEncoder<android.support.v7.graphics.Palette> {
    private final com.bumptech.glide.load.ResourceEncoder<android.support.v7.graphics.Palette> paletteEncoder;

    public MarkedPaletteEncoder(com.bumptech.glide.load.ResourceEncoder<android.support.v7.graphics.Palette> paletteEncoder) {
        this.paletteEncoder = paletteEncoder;
    }

    private boolean encodePalette(com.bumptech.glide.load.engine.Resource<android.support.v7.graphics.Palette> data, OutputStream os) {
        boolean success = false;

        // Write marker byte indicating a serialized palette

        try {
            // The zero must come first, because PaletteResourceDecoder reads and discards exactly
            // one byte before it hands the rest to its serialized-palette decoder.
            os.write(0);
            success = paletteEncoder.encode(data, os);
        } catch (IOException e) {
        }

        return success;
    }

    @Override
    public String getId() {
        return MarkedPaletteEncoder.class.getSimpleName();
    }

    @Override
    public boolean encode(com.bumptech.glide.load.engine.Resource<android.support.v7.graphics.Palette> data, OutputStream os) {
        return encodePalette(data, os);
    }
}
