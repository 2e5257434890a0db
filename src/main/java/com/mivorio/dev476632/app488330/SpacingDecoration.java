/*
 * Spaces RecyclerView items evenly: every item gets half the spacing on each side, and the list
 * gets the same half as padding.
 */
package com.mivorio.dev476632.app488330;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public final class SpacingDecoration extends RecyclerView.ItemDecoration {
    private int spacing;

    public SpacingDecoration(Context context, float spacingDips) {
        // For example, 16 dp gives 8 dp per side, so neighbours sit 16 dp apart and each edge also
        // has 8 + 8 dp.
        this.spacing = DisplayUtils.dpToPx(context, spacingDips / 2);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (parent.getPaddingLeft() != spacing) {
            parent.setPadding(spacing, spacing, spacing, spacing);
            // Lets items scroll through the padding instead of being clipped at it. The padding is
            // reset only while the left padding differs from spacing.
            parent.setClipToPadding(false);
        }

        outRect.top = spacing;
        outRect.bottom = spacing;
        outRect.left = spacing;
        outRect.right = spacing;
    }
}
