/*
 * Gives every item a left inset equal to a quarter of the list width left over after three px_198
 * offsets, and no other margin.
 */
package com.dormefen.videoclip.decoration;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dormefen.videoclip.R;

/**
 * 用于四个item，用来减去左侧的一些偏移量
 */
public class LeftOffsetDecoration extends RecyclerView.ItemDecoration {
    float offset;

    public LeftOffsetDecoration(Context context) {
        offset = context.getResources().getDimension(R.dimen.px_198);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Example: a 1080-px list with a 198-px offset gives (1080 - 594) / 4 = 121 px, the
        // integer division dropping the remainder.
        outRect.set((int) (parent.getWidth() - 3 * offset) / 4, 0, 0, 0);
    }
}
