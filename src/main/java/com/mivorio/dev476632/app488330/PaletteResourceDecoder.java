package com.mivorio.dev476632.app488330;

import android.graphics.Bitmap;

import com.bumptech.glide.load.resource.c_2;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

/**
 * A leading 0 byte marks a serialized palette written by MarkedPaletteEncoder. Any other first
 * byte is treated as image data, and a palette is generated from it.
 */
public class PaletteResourceDecoder implements com.bumptech.glide.load.e<InputStream, android.support.v7.d.b> {
    private final com.bumptech.glide.load.e<InputStream, android.support.v7.d.b> paletteDecoder;
    private final com.bumptech.glide.load.e<InputStream, Bitmap> bitmapDecoder;

    public PaletteResourceDecoder(com.bumptech.glide.load.e<InputStream, android.support.v7.d.b> paletteDecoder,
                                  com.bumptech.glide.load.e<InputStream, Bitmap> bitmapDecoder) {
        this.paletteDecoder = paletteDecoder;
        this.bitmapDecoder = bitmapDecoder;
    }

    private com.bumptech.glide.load.b.l<android.support.v7.d.b> decodePalette(InputStream inputStream, int width, int height) throws IOException {
        com.bumptech.glide.load.b.l<android.support.v7.d.b> paletteResource;

        // Read in marker byte to determine whether a serialized palette
        // or the original image data is present.
        if (!inputStream.markSupported()) {
            // We need mark() and reset() methods to peek at the first byte.
            // Use a buffered stream to add those capabilities.
            inputStream = new BufferedInputStream(inputStream);
        }

        if (!inputStream.markSupported()) {
            throw new IllegalArgumentException("Cannot peek");
        }

        // mark(1) lets reset() undo the one-byte peek.
        inputStream.mark(1);
        // read() returns -1 at end of stream, so an empty stream takes the image path.
        boolean isSerializedPalette = inputStream.read() == 0;
        inputStream.reset();

        if (isSerializedPalette) {

            // Consumes the marker so paletteDecoder starts at the serialized data.
            int checkByte = inputStream.read();
            if (checkByte != 0) {
                throw new IOException("Cannot read palette magic.");
            }
            paletteResource = paletteDecoder.a(inputStream, width, height);

        } else {

            com.bumptech.glide.load.b.l<Bitmap> bitmapResource = bitmapDecoder.a(inputStream, width, height);
            try {
                // The palette is built with all eight PaletteTargets added.
                android.support.v7.d.b palette = new android.support.v7.d.b.a(bitmapResource.a())
                    .a()
                    .a(PaletteTargets.FIRST)
                    .a(PaletteTargets.SECOND)
                    .a(PaletteTargets.THIRD)
                    .a(PaletteTargets.FOURTH)
                    .a(PaletteTargets.FIFTH)
                    .a(PaletteTargets.SIXTH)
                    .a(PaletteTargets.SEVENTH)
                    .a(PaletteTargets.EIGHTH)
                    .b();

                // The fallback build runs only when the first palette's list is empty. It differs
                // only by clearing fallbackBuilder.a before building.
                if (Collections.unmodifiableList(palette.a).isEmpty()) {
                    android.support.v7.d.b.a fallbackBuilder =
                        new android.support.v7.d.b.a(bitmapResource.a())
                            .a()
                            .a(PaletteTargets.FIRST)
                            .a(PaletteTargets.SECOND)
                            .a(PaletteTargets.THIRD)
                            .a(PaletteTargets.FOURTH)
                            .a(PaletteTargets.FIFTH)
                            .a(PaletteTargets.SIXTH)
                            .a(PaletteTargets.SEVENTH)
                            .a(PaletteTargets.EIGHTH);
                    fallbackBuilder.a.clear();
                    palette = fallbackBuilder.b();
                }
                paletteResource = new c_2<>(palette);
            } finally {
                // In finally so this runs even when palette generation throws.
                bitmapResource.c();
            }
        }

        return paletteResource;
    }

    @Override
    public com.bumptech.glide.load.b.l<android.support.v7.d.b> a(InputStream source, int width, int height) throws IOException {
        return decodePalette(source, width, height);
    }

    @Override
    public String a() {
        return PaletteResourceDecoder.class.getSimpleName();
    }
}
