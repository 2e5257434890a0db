/*
 * Glide target that receives a decoded Palette and passes it to a PaletteReadyListener, asking
 * Glide for the source at its original size.
 */
package com.mivorio.dev476632.app488330;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.BaseTarget;

public final class PaletteTarget extends BaseTarget {
    /**
     * Package-private and not final, so it can be cleared or replaced after construction.
     */
    PaletteReadyListener listener;
    private final int width;
    private final int height;

    public PaletteTarget(PaletteReadyListener listener) {
        this(listener, (byte) 0);
    }

    /**
     * The byte argument is never read.
     */
    private PaletteTarget(PaletteReadyListener listener, byte dummy) {
        this.listener = listener;
        // Integer.MIN_VALUE is Glide's Target.SIZE_ORIGINAL, which isValidDimensions accepts, so
        // getSize reports original-size dimensions and does not throw.
        this.width = Integer.MIN_VALUE;
        this.height = Integer.MIN_VALUE;
    }

    @Override
    public void onLoadStarted(Drawable placeholder) {
        super.onLoadStarted(placeholder);
    }

    @Override
    public void getSize(com.bumptech.glide.request.target.SizeReadyCallback cb) {
        if (!com.bumptech.glide.util.Util.isValidDimensions(width, height)) {
            throw new IllegalArgumentException("Width and height must both be > 0 or Target#SIZE_ORIGINAL,"
                + " but given width: " + width + " and height: " + height + ", either provide dimensions"
                + " in the constructor or call override()");
        }
        cb.onSizeReady(width, height);
    }

    @Override
    public void onLoadFailed(Exception e, Drawable error) {
        super.onLoadFailed(e, error);
    }

    @Override
    public void onResourceReady(Object resource, com.bumptech.glide.request.animation.GlideAnimation transition) {
        // The cast requires the request to produce a Palette. With a null listener the result is
        // dropped.
        android.support.v7.graphics.Palette palette = (android.support.v7.graphics.Palette) resource;

        if (listener != null) {
            listener.onPaletteReady(palette);
        }
    }
}
