/*
 * A RecyclerView subclass that adds only the two-argument constructor used when inflating from
 * XML.
 */
package com.dormefen.videoclip.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class StaggeredGrid extends RecyclerView {
    public StaggeredGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
