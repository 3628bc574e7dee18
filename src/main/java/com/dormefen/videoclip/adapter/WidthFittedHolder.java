/*
 * Forces its item view to the device screen's pixel width with wrapping height, replacing whatever
 * layout params it had, so the row spans the whole screen whatever its parent's width.
 */
package com.dormefen.videoclip.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * 宽度占满屏幕的宽度
 */
class WidthFittedHolder extends RecyclerView.ViewHolder {
    final MixedContentAdapter adapter;

    public WidthFittedHolder(MixedContentAdapter adapter, View itemView) {
        super(itemView);
        this.adapter = adapter;
        int width = adapter.getContext().getResources().getDisplayMetrics().widthPixels;
        itemView.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        System.out.println(width);
    }
}
