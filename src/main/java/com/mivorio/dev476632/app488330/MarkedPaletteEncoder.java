package com.mivorio.dev476632.app488330;

import java.io.IOException;
import java.io.OutputStream;

/** Adds a marker to indicate what type of content will be written next. */
public class MarkedPaletteEncoder implements com.bumptech.glide.load.f<android.support.v7.d.b> {
    /**
     * The wrapped encoder writes the payload that follows the marker.
     */
    private final com.bumptech.glide.load.f<android.support.v7.d.b> paletteEncoder;

    public MarkedPaletteEncoder(com.bumptech.glide.load.f<android.support.v7.d.b> paletteEncoder) {
        this.paletteEncoder = paletteEncoder;
    }

    /**
     * The 0 marker must precede the payload, because PaletteResourceDecoder peeks it. On
     * IOException this returns false, and the marker may already be written.
     */
    private boolean encodePalette(com.bumptech.glide.load.b.l<android.support.v7.d.b> data, OutputStream os) {
        boolean success = false;

        // Write marker byte indicating a serialized palette

        try {
            os.write(0);
            success = paletteEncoder.a(data, os);
        } catch (IOException e) {
        }

        return success;
    }

    @Override
    public String a() {
        return MarkedPaletteEncoder.class.getSimpleName();
    }

    @Override
    public boolean a(com.bumptech.glide.load.b.l<android.support.v7.d.b> data, OutputStream os) {
        return encodePalette(data, os);
    }
}
