/*
 * Holds the cover, user name, user icon, like count and description views of a video row, looked
 * up once by id so binding code can set them without searching the view again.
 */
package com.dormefen.videoclip.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormefen.videoclip.R;
import com.dormefen.videoclip.view.AlbumView;

class VideoItemViewHolder extends RecyclerView.ViewHolder{
    AlbumView cover;
    TextView userName,description,likeCount;
    ImageView userIcon;
    public VideoItemViewHolder(View view, ViewGroup parent) {
        super(view);
        cover = (AlbumView) view.findViewById(R.id.item_video_cover);
        userName = (TextView) view.findViewById(R.id.item_video_user_name);
        userIcon = (ImageView) view.findViewById(R.id.item_video_user_icon);
        likeCount = (TextView) view.findViewById(R.id.item_video_like);
        description = (TextView) view.findViewById(R.id.item_video_des);
    }
}
