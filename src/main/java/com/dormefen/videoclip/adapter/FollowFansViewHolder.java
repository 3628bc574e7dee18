package com.dormefen.videoclip.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormefen.videoclip.R;

/**
 * Row of the follow/fan list. The follow text's selected state is true when is_follow is anything
 * but "0".
 */
class FollowFansViewHolder extends RecyclerView.ViewHolder{
  final FollowFansAdapter adapter;
  ImageView avatar;
  TextView nickname, followText;
  public FollowFansViewHolder(FollowFansAdapter adapter, View itemView) {
    super(itemView);
    this.adapter = adapter;
    avatar = (ImageView) itemView.findViewById(R.id.follow_icon);
    nickname = (TextView) itemView.findViewById(R.id.follow_content);
    followText = (TextView) itemView.findViewById(R.id.follow_follow);
  }
}
