/*
 * Lets the user pick a section of a local video and pass it on to publishing. The thumbnail strip
 * (ClipVideoPreview) reports handle moves into leftPos, rightPos and totalRange. Those values set
 * the shown clip length, the seek point for the start button and the start and end handed to
 * PublishVideoActivity. Playback begins once the display surface exists and is reset when that
 * surface goes away. The resets after the next button and in surfaceDestroyed both put the screen
 * back at the full clip. onDestroy releases the player and the thumbnail maker.
 */
package com.dormefen.videoclip.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormefen.videoclip.R;
import com.dormefen.videoclip.entity.EventEntry;
import com.dormefen.videoclip.player.ClipVideoPlayer;
import com.dormefen.videoclip.player.ClipVideoPlayerListener;
import com.dormefen.videoclip.util.EventBusUtils;
import com.dormefen.videoclip.util.TimeFormatter;
import com.dormefen.videoclip.util.ToastUtil;
import com.dormefen.videoclip.view.ClipVideoPreview;
import com.solnotor.media.api.ExecuteCommandMaker;
import com.solnotor.media.api.VideoThumbnailMaker;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class UploadVideoActivity extends BaseActivity implements SurfaceHolder.Callback {

    ImageView coverImage, startButton;
    ClipVideoPreview clipPreview;
    /**
     * Created lazily by the first startPlayback and set back to null in onDestroy, so the click
     * handlers check it before use.
     */
    ClipVideoPlayer videoPlayer;
    private SurfaceView displayView;
    private SurfaceHolder surfaceHolder;
    TextView totalTimeText;
    VideoThumbnailMaker thumbnailMaker;
    /**
     * Created with the activity, so the delayed reset posted in openPublish runs on the main
     * thread.
     */
    Handler handler = new Handler();
    String videoPath;
    /**
     * Clip handle positions in the preview's own units; all three are 0 until the first
     * handle-move callback, and again after the preview is reset.
     */
    int leftPos;
    private int rightPos;
    int totalRange;

    /**
     * The "url" key must match the one read in readExtras.
     */
    public static Intent newIntent(Context ctx, String path) {
        Intent intent = new Intent(ctx, UploadVideoActivity.class);
        intent.putExtra("url", path);
        return intent;
    }

    /**
     * Converts the handle span into a time by scaling the player's duration; for example left 200,
     * right 700 and total 1000 with a 60000 duration gives 0.5 × 60000 = 30000 in the label.
     */
    final void updateClipRange(int leftPos, int rightPos, int totalRange) {
        this.leftPos = leftPos;
        this.rightPos = rightPos;
        this.totalRange = totalRange;
        float percent = ((float) rightPos - (float) leftPos) / totalRange;
        // The fields are stored even without a player, but the label only changes when one exists.
        if (videoPlayer.getPlayer() != null) {
            int duration = (int) (percent * videoPlayer.getPlayer().getDuration());
            totalTimeText.setText(TimeFormatter.formatDuration(duration));
        }
    }

    private void readExtras() {
        videoPath = getIntent().getStringExtra("url");
    }

    /**
     * Maps handle positions to times in the thumbnail maker's duration; for example left 100,
     * right 400 and total 1000 with a 600000 duration give start 60000 and end 240000.
     */
    final void openPublish() {
        long start = (long) ((float) leftPos / totalRange * thumbnailMaker.getDuration());
        // A zero range means no handle has moved yet, so the right end is taken as the preview's
        // right limit, which selects the clip through to its end.
        if (totalRange == 0) {
            totalRange = clipPreview.getRightLimit();
            rightPos = clipPreview.getRightLimit();
        }
        long end = (long) ((float) rightPos / totalRange * thumbnailMaker.getDuration());
        // A span above 300000 shows a toast and stops here, so the publish screen is not opened.
        if (end - start > 300000) {
            ToastUtil.showToast(this, "上传视频不能大于5分钟");
            return;
        }
        startActivityWithAnimation(PublishVideoActivity.createIntent(videoPath, start, end, UploadVideoActivity.this), 1);
        // Half a second after the next screen is launched, this screen stops the player and resets
        // the preview, the range and the time label, so it is back at the full clip on return.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                clipPreview.cancelMoveAnim();
                videoPlayer.getPlayer().pause();
                clipPreview.reset();
                leftPos = rightPos = totalRange = 0;
                totalTimeText.setText(TimeFormatter.formatDuration(thumbnailMaker.getDuration()));
                if (videoPlayer != null) {
                    videoPlayer.getPlayer().stop();
                    videoPlayer.getPlayer().reset();
                }
            }
        }, 500);

    }

    /**
     * Runs from surfaceCreated each time the display surface appears; the player and its listener
     * are built only on the first call and reused afterwards.
     */
    private void startPlayback() {
        if (videoPlayer == null) {
            videoPlayer = new ClipVideoPlayer();
            videoPlayer.setListener(new ClipVideoPlayerListener() {
                @Override
                public void onBufferingUpdate(int percent) {

                }

                @Override
                public void onCompletion() {
                    startButton.setVisibility(View.VISIBLE);

                }

                @Override
                public void onError() {

                }

                @Override
                public void onInfo(int what) {
                    // The preview's moving marker starts only once audio actually renders, so it
                    // does not run ahead of a player that is still buffering.
                    if (what == IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START) {
                        clipPreview.startMoveAnim(videoPlayer.getPlayer().getDuration(), videoPlayer, startButton);
                    }
                }

                @Override
                public void onPrepared(IMediaPlayer mp) {
                    // Playback starts as soon as preparation finishes, with no user action.
                    mp.start();
                }

                @Override
                public void onSeekComplete() {
                    // The start button seeks to the clip start, and playback and the marker resume
                    // only here, after the seek lands.
                    videoPlayer.getPlayer().start();
                    clipPreview.startMoveAnim(videoPlayer.getPlayer().getDuration(), videoPlayer, startButton);
                    startButton.setVisibility(View.GONE);
                    coverImage.setVisibility(View.GONE);
                }

                @Override
                public void onVideoSizeChanged(int width, int height) {
                }
            });
        }
        // The filter string from grabClipIJKPlayer is set as the "vf0" player option before
        // prepare, so it is already in place when the stream opens.
        ExecuteCommandMaker grabClip = new ExecuteCommandMaker();
        String[] transcodeCommand = grabClip.grabClipIJKPlayer(videoPath, 0L, 0L, ExecuteCommandMaker.PORTRAIT_MASK);
        videoPlayer.getPlayer().setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "vf0", transcodeCommand[0]);
        videoPlayer.prepare(videoPath, surfaceHolder);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnEvent(EventEntry event) {
        // Code 14 closes this screen; other codes are ignored.
        switch (event.getCode()) {
            case 14:
                finish();
                break;
        }
    }

    @Override
    public void setListeners() {
        clipPreview.getSurfaceView().getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The thumbnail surface only has a usable size once it exists, so rendering is set
                // up here with its current width and height.
                thumbnailMaker.open(videoPath);
                thumbnailMaker.setRenderInfo(holder.getSurface(), clipPreview.getSurfaceView().getWidth(), clipPreview
                        .getSurfaceView().getHeight());
                thumbnailMaker.renderThumbnailAsync(7);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoPlayer != null && videoPlayer.getPlayer() != null) {
                    // Scales the left handle into the maker's duration; for example left 250 of
                    // 1000 with a 40000 duration seeks to 10000.
                    int start = (int) ((float) leftPos / totalRange * thumbnailMaker.getDuration());
                    videoPlayer.getPlayer().seekTo(start);
                }
            }
        });
        displayView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the video pauses it and shows the start button, and the preview marker
                // is stopped even when there is no player.
                if (videoPlayer != null && videoPlayer.getPlayer() != null) {
                    videoPlayer.getPlayer().pause();
                    startButton.setVisibility(View.VISIBLE);

                }
                clipPreview.cancelMoveAnim();
            }
        });
        clipPreview.setMoveCallBack(new ClipVideoPreview.IMoveCallBack() {
            @Override
            public void rightMoveOffset(int leftPos, int rightPos, int totalRange) {
                // A handle move pauses playback so the marker and the new range do not disagree;
                // the range is recorded only while a player exists.
                if (videoPlayer.getPlayer() != null) {
                    if (videoPlayer.getPlayer().isPlaying()) {
                        videoPlayer.getPlayer().pause();
                        startButton.setVisibility(View.VISIBLE);
                    }
                    updateClipRange(leftPos, rightPos, totalRange);
                }
                clipPreview.cancelMoveAnim();
            }

            @Override
            public void initial(int leftPos, int rightPos, int totalRange) {

            }

            // Handled the same way as rightMoveOffset.
            @Override
            public void leftMoveOffset(int leftPos, int rightPos, int totalRange) {
                if (videoPlayer.getPlayer() != null) {
                    if (videoPlayer.getPlayer().isPlaying()) {
                        videoPlayer.getPlayer().pause();
                        startButton.setVisibility(View.VISIBLE);
                    }
                    updateClipRange(leftPos, rightPos, totalRange);
                }
                clipPreview.cancelMoveAnim();
            }
        });
    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_upload);
        // The path must be read before the thumbnail maker opens it, because the preview length
        // and the initial time label both come from its duration.
        readExtras();
        thumbnailMaker = new VideoThumbnailMaker();
        thumbnailMaker.open(videoPath);
        displayView = (SurfaceView) findViewById(R.id.display_view);
        // Registering this callback is what starts playback, through surfaceCreated.
        displayView.getHolder().addCallback(this);
        clipPreview = (ClipVideoPreview) findViewById(R.id.preview);
        clipPreview.setVideoLong(thumbnailMaker.getDuration());
        coverImage = (ImageView) findViewById(R.id.cover_img);
        startButton = (ImageView) findViewById(R.id.video_start);
        totalTimeText = (TextView) findViewById(R.id.total_time);
        totalTimeText.setText(TimeFormatter.formatDuration(thumbnailMaker.getDuration()));
        ((TextView) findViewById(R.id.id_title_text)).setText("剪辑");
        TextView nextText = (TextView) findViewById(R.id.id_title_fun_txt);
        nextText.setText("下一步");
        nextText.setVisibility(View.VISIBLE);
        nextText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPublish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so OnEvent receives events for the whole
        // lifetime of the activity.
        EventBusUtils.register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The delayed reset after next must not run on the player and maker released below.
        handler.removeCallbacksAndMessages(null);
        if (videoPlayer != null) {
            videoPlayer.release();
            videoPlayer = null;
        }
        if (thumbnailMaker != null) {
            thumbnailMaker.close();
            thumbnailMaker = null;
        }
        EventBusUtils.unregister(this);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // startPlayback passes this holder to prepare, so it has to be stored first.
        surfaceHolder = holder;
        startPlayback();
        coverImage.setVisibility(View.GONE);
        startButton.setVisibility(View.GONE);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The player is stopped and reset rather than released, so the next surfaceCreated can
        // prepare it again.
        if (videoPlayer != null && videoPlayer.getPlayer() != null) {
            videoPlayer.getPlayer().pause();
            videoPlayer.getPlayer().stop();
            videoPlayer.getPlayer().reset();
            coverImage.setVisibility(View.VISIBLE);
            startButton.setVisibility(View.VISIBLE);
        }
        clipPreview.cancelMoveAnim();
        // The handles and label go back to the full clip, matching the fresh playback that starts
        // when the surface returns.
        clipPreview.reset();
        leftPos = rightPos = totalRange = 0;
        totalTimeText.setText(TimeFormatter.formatDuration(thumbnailMaker.getDuration()));
    }
}
