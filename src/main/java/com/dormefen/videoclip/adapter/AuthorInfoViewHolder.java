/*
 * Keeps references to the views of one author-info row: avatar, name, text, the follow, like and
 * comment counters, the follow button, the top like label and the like container. Each view is
 * found by id once, in the constructor, so binding code can reach it without searching the layout
 * again. The MixedContentAdapter passed in is kept alongside them.
 */
package com.dormefen.videoclip.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormefen.videoclip.R;

class AuthorInfoViewHolder extends RecyclerView.ViewHolder {
    final MixedContentAdapter adapter;
    ImageView authorIcon;
    TextView authorName;
    TextView authorContent;

    TextView followText, likeText, commentText;
    TextView addFollowButton;
    TextView topLikeText;
    LinearLayout likeContainer;

    /**
     * Every lookup assumes the inflated layout contains that id; findViewById returns null
     * otherwise, and the failure shows only when the field is later used.
     */
    public AuthorInfoViewHolder(MixedContentAdapter adapter, View itemView) {
        super(itemView);
        this.adapter = adapter;

        authorIcon = (ImageView) itemView.findViewById(R.id.author_icon);
        authorName = (TextView) itemView.findViewById(R.id.author_name);
        authorContent = (TextView) itemView.findViewById(R.id.author_content);

        followText = (TextView) itemView.findViewById(R.id.content_follow);
        likeText = (TextView) itemView.findViewById(R.id.content_like);
        commentText = (TextView) itemView.findViewById(R.id.content_comment);

        addFollowButton = (TextView) itemView.findViewById(R.id.btn_add_follow);
        topLikeText = (TextView) itemView.findViewById(R.id.top_item_like);
        likeContainer = (LinearLayout) itemView.findViewById(R.id.like_container);
    }
}
