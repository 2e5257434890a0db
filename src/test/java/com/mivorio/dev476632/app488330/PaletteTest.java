/*
 * Covers the Palette loading chain. PaletteResourceDecoder turns either image bytes or encoded
 * palette bytes into a Palette, and MarkedPaletteEncoder writes a palette that the same decoder
 * reads back. Two tests run real Glide loads from files in the cache directory, polling the main
 * looper until the result arrives. png supplies the small four-colour image the tests share.
 */
package com.mivorio.dev476632.app488330;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.graphics.Palette;
import android.support.v7.graphics.Target;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.stream.StreamFileLoader;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.load.resource.bitmap.StreamBitmapDecoder;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class PaletteTest {
    static byte[] png() {
        // A 40×40 image split into four 20-pixel quadrants. The index (x / 20) * 2 + y / 20 picks
        // the colour: for example x = 25 and y = 5 give 1 * 2 + 0 = 2, the third colour.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        int[] colors = {Color.rgb(200, 30, 30), Color.rgb(20, 20, 120), Color.rgb(240, 230, 200), Color.rgb(30, 150, 40)};
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 40; y++) {
                bitmap.setPixel(x, y, colors[(x / 20) * 2 + y / 20]);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG keeps the exact pixel colours, so the palette is built from these four colours only.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    static PaletteResourceDecoder decoder() {
        // One decoder combines the palette reader and the image reader; both kinds of input go
        // through it in the round-trip test.
        return new PaletteResourceDecoder(new SerializedPaletteDecoder(),
                new StreamBitmapDecoder(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void imageBecomesPaletteThatRoundTripsThroughTheMarkedEncoder() throws Exception {
        Palette palette = decoder().decode(new ByteArrayInputStream(png()), 40, 40).get();
        assertFalse(palette.getSwatches().isEmpty());
        // The palette carries eight targets, including the first and last of PaletteTargets.
        assertEquals(8, palette.getTargets().size());
        assertTrue(palette.getTargets().contains(PaletteTargets.FIRST));
        assertTrue(palette.getTargets().contains(PaletteTargets.EIGHTH));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(new MarkedPaletteEncoder(new SerializedPaletteEncoder()).encode(new SimpleResource<>(palette), out));
        // The encoder's output starts with a 0 byte, and the decoder below still accepts it
        // alongside image bytes.
        assertEquals(0, out.toByteArray()[0]);

        Palette read = decoder().decode(new ByteArrayInputStream(out.toByteArray()), 40, 40).get();
        // The round trip keeps the swatches, the number of targets, and the swatch chosen for each
        // target.
        assertEquals(palette.getSwatches(), read.getSwatches());
        assertEquals(palette.getTargets().size(), read.getTargets().size());
        for (Target target : palette.getTargets()) {
            assertEquals(palette.getSwatchForTarget(target), read.getSwatchForTarget(target));
        }
    }

    @Test
    public void glideHandsTheLoadedPaletteToTheTarget() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File image = new File(context.getCacheDir(), "cover.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(png());
        }
        // The one-element array lets the anonymous listener hand its result back; only the
        // one-argument callback records anything.
        Palette[] ready = new Palette[1];
        PaletteTarget target = new PaletteTarget(new PaletteReadyListener() {
            @Override
            public void onPaletteReady(Palette palette, View view, int type) {
            }

            @Override
            public void onPaletteReady(Palette palette) {
                ready[0] = palette;
            }
        });
        // StreamFileLoader opens the file as a stream, and as(Palette.class) with the given
        // decoder and encoder yields a Palette instead of a bitmap. DiskCacheStrategy.NONE makes
        // every run decode afresh instead of reading a cached result.
        Glide.with(context).using(new StreamFileLoader(context), InputStream.class).load(image)
                .as(Palette.class).decoder(decoder()).encoder(new MarkedPaletteEncoder(new SerializedPaletteEncoder()))
                .diskCacheStrategy(DiskCacheStrategy.NONE).into(target);
        // The result arrives through the main looper, so the loop idles it and sleeps, for up to
        // 500 × 10 ms, about 5 seconds.
        for (int i = 0; i < 500 && ready[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(ready[0]);
        assertEquals(8, ready[0].getTargets().size());
    }

    @Test
    public void glideAppliesTheConfiguration() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A solid 8×8 image saved as JPEG, which has no alpha channel, so the decoded bitmap is
        // opaque.
        Bitmap opaque = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        opaque.eraseColor(Color.BLUE);
        File image = new File(context.getCacheDir(), "opaque.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            opaque.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Bitmap[] loaded = new Bitmap[1];
        // The request names no bitmap format, so the ARGB_8888 checked below comes from the
        // configuration Glide is using, not from this call.
        Glide.with(context).load(image).asBitmap().diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(new SimpleTarget<Bitmap>(8, 8) {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation) {
                        loaded[0] = resource;
                    }
                });
        for (int i = 0; i < 500 && loaded[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Glide's own default for an opaque image is RGB_565.
        assertEquals(Bitmap.Config.ARGB_8888, loaded[0].getConfig());
    }
}
