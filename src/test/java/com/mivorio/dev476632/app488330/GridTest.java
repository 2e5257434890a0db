/*
 * Exercises the grid helpers under Robolectric: a pool that hands out swatch arrays, the array's
 * set, get and value equality, a layout manager whose span count follows the window width, a
 * decoration that splits a spacing value between items and the RecyclerView padding, and a
 * RecyclerView that drops its adapter when it is detached. The layout tests share
 * laidOutWithTwoColumns, which attaches a RecyclerView to a fresh activity and idles the main
 * looper so layout has run before anything is checked.
 */
package com.mivorio.dev476632.app488330;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class GridTest {
    /**
     * Minimal adapter of three blank rows, so that DetachingRecyclerView has an adapter to drop.
     */
    static class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new View(parent.getContext())) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return 3;
        }
    }

    @Test
    public void swatchPoolHandsBackClearedArrays() {
        SwatchPool pool = new SwatchPool();
        SwatchArray array = (SwatchArray) pool.acquire();
        Palette palette = Palette.from(Collections.singletonList(new Palette.Swatch(Color.RED, 1)));
        array.set(2, palette);
        assertSame(palette, array.get(2));
        pool.release(array);
        // Release cleared the array: size is back to zero and the slot set above is null again.
        assertEquals(0, array.size);
        assertNull(array.swatches[2]);
        // The first acquire after release returns the released instance; with that one taken, the
        // next acquire yields a different array.
        assertSame(array, pool.acquire());
        assertNotSame(array, pool.acquire());
    }

    @Test
    public void swatchArraySetGetEqualsAndHash() {
        Palette palette = Palette.from(Collections.singletonList(new Palette.Swatch(Color.RED, 1)));
        SwatchArray a = new SwatchArray(4);
        SwatchArray b = new SwatchArray(4);
        assertNull(a.get(0));
        a.set(2, palette);
        // Indexes 9 and -1 lie outside the capacity of 4, yet neither call throws and size still
        // reaches 3 after the three sets.
        a.set(9, palette);
        a.set(-1, palette);
        assertEquals(3, a.size);
        assertSame(palette, a.get(2));
        assertNull(a.get(3));
        // Setting null clears the slot but leaves size at 3.
        a.set(2, null);
        assertEquals(3, a.size);
        a.set(2, palette);
        // Equality goes by contents: a differs from the empty b until b holds the same palette at
        // slot 2, and then the hash codes agree too.
        assertNotEquals(a, b);
        b.set(2, palette);
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
    }

    static ColumnGridLayoutManager laidOutWithTwoColumns() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView rv = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        rv.setLayoutManager(manager);
        activity.setContentView(rv);
        // Idling runs the posted layout pass, so the manager has seen the width and chosen its
        // span count before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    @Test
    @Config(qualifiers = "w470dp-h320dp-land-mdpi")
    public void columnGridAdaptsSpanCountToWidth() {
        // Reference 320 / 2 = 160 per column: 470 / 3 comes closest, on every re-attach too.
        ColumnGridLayoutManager manager = laidOutWithTwoColumns();
        assertEquals(3, manager.getSpanCount());
        RecyclerView rv = manager.recyclerView.get();
        ViewGroup parent = (ViewGroup) rv.getParent();
        // Each remove and add re-runs attachment; the span count must stay at 3 across all four
        // rounds.
        for (int i = 0; i < 4; i++) {
            parent.removeView(rv);
            parent.addView(rv);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    public void columnGridKeepsSpanCountAtReferenceWidth() {
        // Without a width qualifier the window has the reference width, so the two requested
        // columns are kept unchanged.
        assertEquals(2, laidOutWithTwoColumns().getSpanCount());
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void spacingDecorationSplitsTheGap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView rv = new RecyclerView(activity);
        Rect out = new Rect();
        // The gap of 8 dp is halved: each item side gets 4 dp, and the RecyclerView padding gets
        // the same 4 dp. Two neighbours then sit 6 + 6 = 12 px apart, which is 8 dp, and an outer
        // item is also 12 px from the edge.
        new SpacingDecoration(activity, 8).getItemOffsets(out, new View(activity), rv, new RecyclerView.State());
        // 4 dp at 1.5 px per dp.
        assertEquals(new Rect(6, 6, 6, 6), out);
        // getItemOffsets sets the RecyclerView padding and turns off clip-to-padding, so items can
        // scroll into the padded area.
        assertEquals(6, rv.getPaddingLeft());
        assertEquals(6, rv.getPaddingBottom());
        assertFalse(rv.getClipToPadding());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView rv = new DetachingRecyclerView(activity);
        rv.setLayoutManager(new ColumnGridLayoutManager(activity, 1));
        rv.setAdapter(new Adapter());
        root.addView(rv);
        // Idling attaches the view and lays it out, so the adapter is in use before the detach.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rv.getAdapter() != null);
        // Removing the view from its parent drops the adapter at once; no looper idle is needed
        // before the check.
        root.removeView(rv);
        assertNull(rv.getAdapter());
    }
}
