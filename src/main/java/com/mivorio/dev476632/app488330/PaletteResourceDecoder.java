/*
 * Decodes a stream into a Palette from either serialized palette data or image bytes. The first
 * byte is peeked. A 0, the marker that MarkedPaletteEncoder writes, sends the rest of the stream
 * to paletteDecoder. Any other byte sends the stream to bitmapDecoder, and a palette with the
 * eight PaletteTargets is generated from the bitmap. The bitmap resource is recycled once the
 * palette is built, even if building throws.
 */
package com.mivorio.dev476632.app488330;

import android.graphics.Bitmap;

import com.bumptech.glide.load.resource.SimpleResource;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PaletteResourceDecoder implements com.bumptech.glide.load.ResourceDecoder<InputStream, android.support.v7.graphics.Palette> {
    private final com.bumptech.glide.load.ResourceDecoder<InputStream, android.support.v7.graphics.Palette> paletteDecoder;
    private final com.bumptech.glide.load.ResourceDecoder<InputStream, Bitmap> bitmapDecoder;

    public PaletteResourceDecoder(com.bumptech.glide.load.ResourceDecoder<InputStream, android.support.v7.graphics.Palette> paletteDecoder,
                                  com.bumptech.glide.load.ResourceDecoder<InputStream, Bitmap> bitmapDecoder) {
        this.paletteDecoder = paletteDecoder;
        this.bitmapDecoder = bitmapDecoder;
    }

    private com.bumptech.glide.load.engine.Resource<android.support.v7.graphics.Palette> decodePalette(InputStream inputStream, int width, int height) throws IOException {
        com.bumptech.glide.load.engine.Resource<android.support.v7.graphics.Palette> paletteResource;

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

        // A read limit of 1 keeps the mark valid across the single peeked byte.
        inputStream.mark(1);
        // An empty stream reads -1 and takes the bitmap path. Any image whose first byte is 0
        // would be taken as a serialized palette.
        boolean isSerializedPalette = inputStream.read() == 0;
        // Rewinding lets the bitmap decoder see the image from its first byte.
        inputStream.reset();

        if (isSerializedPalette) {

            // Consumes the marker so paletteDecoder starts at the serialized data that follows it.
            int checkByte = inputStream.read();
            if (checkByte != 0) {
                throw new IOException("Cannot read palette magic.");
            }
            paletteResource = paletteDecoder.decode(inputStream, width, height);

        } else {

            com.bumptech.glide.load.engine.Resource<Bitmap> bitmapResource = bitmapDecoder.decode(inputStream, width, height);
            try {
                // clearTargets drops the builder's default targets, so the palette carries exactly
                // the eight PaletteTargets, in this order.
                android.support.v7.graphics.Palette palette = new android.support.v7.graphics.Palette.Builder(bitmapResource.get())
                    .clearTargets()
                    .addTarget(PaletteTargets.FIRST)
                    .addTarget(PaletteTargets.SECOND)
                    .addTarget(PaletteTargets.THIRD)
                    .addTarget(PaletteTargets.FOURTH)
                    .addTarget(PaletteTargets.FIFTH)
                    .addTarget(PaletteTargets.SIXTH)
                    .addTarget(PaletteTargets.SEVENTH)
                    .addTarget(PaletteTargets.EIGHTH)
                    .generate();

                // The fallback build runs only when the first palette's list is empty. It differs
                // only by clearing the builder's filters before building.
                if (palette.getSwatches().isEmpty()) {
                    android.support.v7.graphics.Palette.Builder fallbackBuilder =
                        new android.support.v7.graphics.Palette.Builder(bitmapResource.get())
                            .clearTargets()
                            .addTarget(PaletteTargets.FIRST)
                            .addTarget(PaletteTargets.SECOND)
                            .addTarget(PaletteTargets.THIRD)
                            .addTarget(PaletteTargets.FOURTH)
                            .addTarget(PaletteTargets.FIFTH)
                            .addTarget(PaletteTargets.SIXTH)
                            .addTarget(PaletteTargets.SEVENTH)
                            .addTarget(PaletteTargets.EIGHTH);
                    // The default filter rejects near-black and near-white colours, so an image
                    // made only of those colours yields no swatches. Without filters those colours
                    // are kept.
                    fallbackBuilder.clearFilters();
                    palette = fallbackBuilder.generate();
                }
                paletteResource = new SimpleResource<>(palette);
            } finally {
                // Only the palette is kept, so the bitmap goes back to Glide here even if building
                // the palette throws.
                bitmapResource.recycle();
            }
        }

        return paletteResource;
    }

    @Override
    public com.bumptech.glide.load.engine.Resource<android.support.v7.graphics.Palette> decode(InputStream source, int width, int height) throws IOException {
        // width and height go to whichever decoder handles the stream.
        return decodePalette(source, width, height);
    }

    @Override
    public String getId() {
        return PaletteResourceDecoder.class.getSimpleName();
    }
}
