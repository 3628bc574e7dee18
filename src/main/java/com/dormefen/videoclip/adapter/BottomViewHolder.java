package com.dormefen.videoclip.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Holds no views of its own; SearchVideoAdapter only makes it span all columns.
 */
class BottomViewHolder extends RecyclerView.ViewHolder {
    final SearchVideoAdapter adapter;

    public BottomViewHolder(SearchVideoAdapter adapter, View itemView) {
        super(itemView);
        this.adapter = adapter;
    }
}
