/*
 * Holds the two child views of one selectable video tile, so binding does not search the view tree
 * again.
 */
package com.dormefen.videoclip.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormefen.videoclip.R;

/**
 * Caches the cover image and duration text of item_select_video for VideoCursorAdapter.
 */
class SelectVideoViewHolder extends RecyclerView.ViewHolder {
    ImageView cover;
    TextView duration;

    /**
     * Looks up both views once per inflated item; they are then reused each time the holder is
     * rebound.
     */
    public SelectVideoViewHolder(View view) {
        super(view);
        cover = (ImageView) view.findViewById(R.id.video_select);
        duration = (TextView) view.findViewById(R.id.video_time);
    }
}
