/*
 * Spaces RecyclerView items as two columns, alternating by adapter position.
 */
package com.bridavik.fragments.echofragments;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.DimenRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class MarginDecoration extends RecyclerView.ItemDecoration {

    private int spacing;

    public MarginDecoration(final int spacing) {
        this.spacing = spacing;
    }

    public MarginDecoration(@NonNull final Context context, @DimenRes final int resId) {
        this(context.getResources().getDimensionPixelSize(resId));
    }

    @Override
    public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        // For spacing 16, even positions get left 16 and right 8, and odd ones left 8 and right
        // 16. That gives 16 at both outer edges and 8+8 between columns. Only the first row gets
        // top spacing.
        final int position = parent.getChildAdapterPosition(view);
        int id = position % 2;
        outRect.left = spacing - id * spacing / 2;
        outRect.right = (id + 1) * spacing / 2;

        if (position < 2) {
            outRect.top = spacing;
        }
        outRect.bottom = spacing;
    }
}
