/*
 * Adds half of the px_10 dimension to the left and right of every item, so neighbouring items end
 * up a full spacing apart and the two row ends get half.
 */
package com.dormefen.videoclip.decoration;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dormefen.videoclip.R;

/**
 * 横向间距
 */
public class HorizontalSpacingDecoration extends RecyclerView.ItemDecoration {
    float spacing;
    public HorizontalSpacingDecoration(Context context) {
        spacing = context.getResources().getDimension(R.dimen.px_10);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The cast happens before the division, so a spacing of 11.5 px becomes 11 and then 5 per
        // side.
        outRect.set((int)spacing/2,0,(int)spacing/2,0);
    }
}
