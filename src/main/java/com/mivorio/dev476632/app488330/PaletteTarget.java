package com.mivorio.dev476632.app488330;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.f.b.a;

public final class PaletteTarget extends a {
    PaletteReadyListener listener;
    private final int width;
    private final int height;

    public PaletteTarget(PaletteReadyListener listener) {
        // The byte parameter only tells the private constructor apart.
        this(listener, (byte) 0);
    }

    private PaletteTarget(PaletteReadyListener listener, byte dummy) {
        this.listener = listener;
        // Integer.MIN_VALUE is Glide's Target#SIZE_ORIGINAL, so the check passes and the source
        // size is requested.
        this.width = Integer.MIN_VALUE;
        this.height = Integer.MIN_VALUE;
    }

    @Override
    public void a(Drawable placeholder) {
        super.a(placeholder);
    }

    @Override
    public void a(com.bumptech.glide.f.b.g cb) {
        if (!com.bumptech.glide.h.h.a(width, height)) {
            throw new IllegalArgumentException("Width and height must both be > 0 or Target#SIZE_ORIGINAL,"
                + " but given width: " + width + " and height: " + height + ", either provide dimensions"
                + " in the constructor or call override()");
        }
        cb.a(width, height);
    }

    @Override
    public void a(Exception e, Drawable error) {
        super.a(e, error);
    }

    @Override
    public void a(Object resource, com.bumptech.glide.f.a.c transition) {
        // The cast assumes this target only receives palettes. A null listener drops the result.
        android.support.v7.d.b palette = (android.support.v7.d.b) resource;

        if (listener != null) {
            listener.onPaletteReady(palette);
        }
    }
}
