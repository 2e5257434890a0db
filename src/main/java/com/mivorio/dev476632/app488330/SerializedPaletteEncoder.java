package com.mivorio.dev476632.app488330;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Encoder for serialized palette data.
 */
public class SerializedPaletteEncoder implements com.bumptech.glide.load.f<android.support.v7.d.b> {
    /**
     * Wraps the palette in PaletteHolder. The flush pushes buffered object data into os, which is
     * left open for its owner.
     */
    private static boolean serialize(com.bumptech.glide.load.b.l<android.support.v7.d.b> data, OutputStream os) {
        boolean result = false;
        PaletteHolder ph = new PaletteHolder(data.a());
        try {
            ObjectOutputStream oos = new ObjectOutputStream(os);
            oos.writeObject(ph);
            oos.flush();
            result = true;
        } catch (IOException e) {
            result = false;
        }
        return result;
    }

    @Override
    public String a() {
        return SerializedPaletteEncoder.class.getSimpleName();
    }

    @Override
    public boolean a(com.bumptech.glide.load.b.l<android.support.v7.d.b> data, OutputStream os) {
        return serialize(data, os);
    }
}
