/*
 * Sets its item view to the screen's pixel width and a wrapping height when the holder is created,
 * overriding the layout params it was inflated with.
 */
package com.dormefen.videoclip.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

class FullWidthHolder extends RecyclerView.ViewHolder {
    final MixedContentAdapter adapter;

    public FullWidthHolder(MixedContentAdapter adapter, View itemView) {
        super(itemView);
        this.adapter = adapter;
        int width = adapter.getContext().getResources().getDisplayMetrics().widthPixels;
        itemView.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
}
