/*
 * Callback receiving a clicked view and the video it shows.
 */
package com.dormefen.videoclip.adapter;

import android.view.View;

import com.dormefen.videoclip.entity.VideoListModel;

public interface OnVideoItemClickListener {

    void onItemClick(View view, VideoListModel video);
}
