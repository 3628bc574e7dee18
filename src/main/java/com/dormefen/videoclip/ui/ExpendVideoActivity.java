/*
 * Plays a video full screen in a VideoView. The status and VideoPlayEntity come from the launch
 * intent: createIntent writes both extras and readExtras reads them back under the same keys
 * before the view is configured.
 */
package com.dormefen.videoclip.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dormefen.videoclip.R;
import com.dormefen.videoclip.entity.VideoPlayEntity;
import com.dormefen.videoclip.view.VideoView;

/**
 * 全屏播放
 */
public class ExpendVideoActivity extends BaseActivity {


    private VideoView videoView;
    private int status;
    private VideoPlayEntity videoPlayEntity;

    public static Intent createIntent(Context context, int status, VideoPlayEntity videoPlayEntity) {
        Intent intent = new Intent(context, ExpendVideoActivity.class);
        intent.putExtra("status", status);
        intent.putExtra("VideoPlayEntity", videoPlayEntity);
        return intent;
    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_expend_video);
        videoView = (VideoView) findViewById(R.id.video_view);
        readExtras();
        // The extras must be read first, because these fields are passed to the view.
        videoView.setVideoInfo(status, videoPlayEntity, true);
    }

    private void readExtras() {
        // Status is -1 when the extra is missing.
        status = getIntent().getIntExtra("status", -1);
        videoPlayEntity = (VideoPlayEntity) getIntent().getSerializableExtra("VideoPlayEntity");
    }

    @Override
    public void setListeners() {

    }
}
