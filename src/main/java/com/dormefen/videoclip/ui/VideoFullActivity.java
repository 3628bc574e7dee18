/*
 * Plays a video full-screen: the "url" extra is read and handed to IjkplayView.restoreVideo.
 * Pressing back turns looping off on the shared VideoPlayer before the usual back handling.
 */
package com.dormefen.videoclip.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.dormefen.videoclip.R;
import com.dormefen.videoclip.player.VideoPlayer;
import com.dormefen.videoclip.view.IjkplayView;

public class VideoFullActivity extends BaseActivity {

    private String videoUrl;


    /**
     * The "url" key must match the one read in readExtras.
     */
    public static Intent newIntent(Context ctx, String url) {
        Intent intent = new Intent(ctx, VideoFullActivity.class);
        intent.putExtra("url", url);
        return intent;
    }

    private void readExtras() {
        videoUrl = getIntent().getStringExtra("url");
    }

    @Override
    public void setListeners() {

    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        // The url is read before the layout so it is ready when the view restores playback.
        readExtras();
        setContentView(R.layout.view_ijkplayer_full);
        IjkplayView ijkplayer = (IjkplayView) findViewById(R.id.video_view);
        ijkplayer.restoreVideo(videoUrl);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Looping is switched off on the VideoPlayer singleton, so it does not stay on after
            // leaving this screen; the key event still goes to the default handling.
            VideoPlayer.getInstance().setLooping(false);
        }
        return super.onKeyDown(keyCode, event);
    }
}
