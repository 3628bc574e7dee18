/*
 * Holds the name and icon views of one search-result user cell, and resizes the cell to a quarter
 * of the parent's width and the parent's full height.
 */
package com.dormefen.videoclip.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormefen.videoclip.R;

class SearchTopViewHolder extends RecyclerView.ViewHolder {
    final SearchTopAdapter adapter;
    TextView text;
    ImageView icon;

    public SearchTopViewHolder(SearchTopAdapter adapter, View itemView, ViewGroup parent) {
        super(itemView);
        this.adapter = adapter;
        text = (TextView) itemView.findViewById(R.id.search_top_text);
        icon = (ImageView) itemView.findViewById(R.id.search_top_icon);
        // Uses the parent's measured size, so the parent must already have been measured; a
        // 1080-px-wide parent gives 270-px cells.
        float width = (parent.getMeasuredWidth()) / 4f;
        ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
        layoutParams.width = (int) width;
        layoutParams.height = parent.getMeasuredHeight();
        itemView.setLayoutParams(layoutParams);
    }
}
