/*
 * Opens the profile screen of the video's uploader when an avatar is clicked, using the adapter's
 * context as the launching activity.
 */
package com.dormefen.videoclip.adapter;

import android.view.View;

import com.dormefen.videoclip.entity.VideoListModel;
import com.dormefen.videoclip.ui.BaseActivity;
import com.dormefen.videoclip.ui.MineDetailActivity;

class AvatarClickListener implements View.OnClickListener {
    private final VideoListAdapter adapter;
    private VideoListModel video;

    public AvatarClickListener(VideoListAdapter adapter, VideoListModel video) {
        this.adapter = adapter;
        this.video = video;
    }

    /**
     * Requires the adapter's context to be a BaseActivity; the uid is read from the stored video
     * at click time.
     */
    @Override
    public void onClick(View view) {
        ((BaseActivity)adapter.getContext()).startActivityWithAnimation(MineDetailActivity.createIntent(video.getUser_info().getUid(),adapter.getContext()),
                1);
    }
}
