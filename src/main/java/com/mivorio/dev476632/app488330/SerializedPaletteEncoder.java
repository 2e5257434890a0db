/*
 * Wraps a Palette in PaletteHolder, writes it with Java serialization and reports success as a
 * boolean.
 */
package com.mivorio.dev476632.app488330;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Encoder for serialized palette data.
 */
public class SerializedPaletteEncoder implements com.bumptech.glide.load.ResourceEncoder<android.support.v7.graphics.Palette> {
    private static boolean serialize(com.bumptech.glide.load.engine.Resource<android.support.v7.graphics.Palette> data, OutputStream os) {
        boolean result = false;
        PaletteHolder ph = new PaletteHolder(data.get());
        try {
            ObjectOutputStream oos = new ObjectOutputStream(os);
            oos.writeObject(ph);
            // ObjectOutputStream buffers internally and is not closed here, so flush pushes the
            // bytes into os before returning.
            oos.flush();
            result = true;
        } catch (IOException e) {
            // A write failure reports false instead of throwing.
            result = false;
        }
        return result;
    }

    @Override
    public String getId() {
        return SerializedPaletteEncoder.class.getSimpleName();
    }

    @Override
    public boolean encode(com.bumptech.glide.load.engine.Resource<android.support.v7.graphics.Palette> data, OutputStream os) {
        return serialize(data, os);
    }
}
