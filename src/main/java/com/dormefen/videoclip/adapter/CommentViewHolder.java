/*
 * Keeps the icon, name, text and time views of one comment row, found by id once in the
 * constructor, together with the MixedContentAdapter passed in.
 */
package com.dormefen.videoclip.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormefen.videoclip.R;

class CommentViewHolder extends RecyclerView.ViewHolder {
    final MixedContentAdapter adapter;
    ImageView icon;
    TextView name;
    TextView content;
    TextView time;

    public CommentViewHolder(MixedContentAdapter adapter, View itemView) {
        super(itemView);
        this.adapter = adapter;
        // Each id must exist in the inflated layout, or the field stays null until it is used.
        icon = (ImageView) itemView.findViewById(R.id.comment_icon);
        name = (TextView) itemView.findViewById(R.id.comment_name);
        content = (TextView) itemView.findViewById(R.id.comment_content);
        time = (TextView) itemView.findViewById(R.id.comment_time);
    }
}
