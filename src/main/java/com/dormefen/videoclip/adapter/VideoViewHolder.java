/*
 * Looks up the views of a search video card once, when the holder is created, so binding can set
 * them without searching the layout again.
 */
package com.dormefen.videoclip.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormefen.videoclip.R;
import com.dormefen.videoclip.view.AlbumView;

/**
 * Video card holding the cover, author name and icon, like count and title, all bound by
 * SearchVideoAdapter.
 */
class VideoViewHolder extends RecyclerView.ViewHolder{
  final SearchVideoAdapter adapter;
  /**
   * The cover is the app's own AlbumView; the cast fails if item_video_cover is inflated as
   * another view class.
   */
  AlbumView cover;
  TextView userName, likeText, description;
  ImageView userIcon;
  public VideoViewHolder(SearchVideoAdapter adapter, View itemView, ViewGroup parent) {
    super(itemView);
    this.adapter = adapter;
    cover = (AlbumView) itemView.findViewById(R.id.item_video_cover);
    userName = (TextView) itemView.findViewById(R.id.item_video_user_name);
    userIcon = (ImageView) itemView.findViewById(R.id.item_video_user_icon);
    likeText = (TextView) itemView.findViewById(R.id.item_video_like);
    description = (TextView) itemView.findViewById(R.id.item_video_des);

  }
}
