/*
 * Turns a Java-serialized PaletteHolder back into a Palette resource and ignores the requested
 * width and height.
 */
package com.mivorio.dev476632.app488330;

import com.bumptech.glide.load.resource.SimpleResource;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * Decoder for serialized palette data.
 */
public class SerializedPaletteDecoder implements com.bumptech.glide.load.ResourceDecoder<InputStream, android.support.v7.graphics.Palette> {
    private static com.bumptech.glide.load.engine.Resource<android.support.v7.graphics.Palette> deserialize(InputStream inputStream) throws IOException {
        com.bumptech.glide.load.engine.Resource<android.support.v7.graphics.Palette> result = null;
        try {
            // Reading the PaletteHolder runs its readObject, which rebuilds the palette from the
            // swatches and target keys.
            ObjectInputStream ois = new ObjectInputStream(inputStream);
            PaletteHolder ph = (PaletteHolder)ois.readObject();

            result = new SimpleResource<>(ph.palette);
        } catch (Exception ex) {
            // Every failure, including an unexpected or missing class, reaches Glide as one
            // IOException with the cause attached.
            throw new IOException("Cannot read palette", ex);
        }
        return result;
    }

    @Override
    public com.bumptech.glide.load.engine.Resource<android.support.v7.graphics.Palette> decode(InputStream source, int width, int height) throws IOException {
        return deserialize(source);
    }

    @Override
    public String getId() {
        return SerializedPaletteDecoder.class.getSimpleName();
    }
}
