/*
 * Plays one video in place inside a RelativeLayout, drawing through a TextureView whose Surface is
 * handed to the shared AndroidPlayer, with a thumbnail, start button, loader and a slide-in bottom
 * control bar. setVideoInfo takes an entity and, outside full screen, asks the player to load its
 * URL. The player's PlayerCallback then moves mCurrentStatus through setStatus, which swaps
 * control visibility for each state. Taps on the root show the bottom bar while playing, and a
 * ten-second CountDownTimer refreshes the progress texts each second before sliding the bar away.
 * onMeasure and onVideoSizeChanged both call resize so the video keeps its aspect ratio.
 */
package com.dormefen.videoclip.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dormefen.videoclip.R;
import com.dormefen.videoclip.entity.EventEntry;
import com.dormefen.videoclip.entity.VideoPlayEntity;
import com.dormefen.videoclip.player.AndroidPlayer;
import com.dormefen.videoclip.player.PlayerCallback;
import com.dormefen.videoclip.ui.ExpendVideoActivity;
import com.dormefen.videoclip.util.ConnectionUtil;
import com.dormefen.videoclip.util.EventBusUtils;
import com.dormefen.videoclip.util.TimeFormatter;
import com.dormefen.videoclip.util.ToastUtil;
import com.dormefen.videoclip.util.UserManager;

public class VideoView extends RelativeLayout implements TextureView.SurfaceTextureListener {
    private TextureView mPlayVideoView;
    ImageView mStartPlay;
    ImageView mThumbImg;
    ProgressBar mLoadView;
    /**
     * Playback states held in mCurrentStatus; V_SHOW_IMG is the idle state with thumbnail and
     * start button, and the starting value.
     */
    public static final int V_PREPAREING = 1;
    public static final int V_PAUSE = 2;
    public static final int V_PLAYING = 3;
    public static final int V_SHOW_IMG = 4;
    public static final int V_BUFFERING = 5;
    LinearLayout mVideoBottom;

    int mCurrentStatus = V_SHOW_IMG;
    /**
     * Video pixel size from the player; it stays zero until onVideoSizeChanged, and while the
     * width is zero resize does nothing.
     */
    int mCurrentVideoWidth = 0;
    int mCurrentVideoHigh = 0;

    private SeekBar mProgressBar;
    private TextView mCurrentTime;
    private TextView mTotalTime;
    private RelativeLayout mRootContainer;
    VideoPlayEntity mVideoPlayEntity;

    String videoUrl;
    private String picUrl;
    ProgressBar mBottomProgressBar;
    /**
     * Countdown that auto-hides the bottom bar; null whenever none is running.
     */
    private CountDownTimer mTimer;
    ImageView mBack;
    private ImageView mMoreFun;
    /**
     * Measured size of this view, refreshed on every onMeasure and read by resize and imageResize.
     */
    private int mHigh;
    private int mWidth;
    private TextView mShowTottalTime;
    private ImageView mPlayPause;
    private ImageView mFullScreen;

    /**
     * Set by setVideoInfo; in full screen the more and fullscreen buttons are hidden and
     * setVideoInfo starts no load.
     */
    boolean isFullScreen = false;
    private Handler mHandler = new Handler();
    private Surface mSurface;

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The child layout is inflated only after this view's own XML is done, so iniView and
        // iniEvent must follow this line.
        inflate(getContext(), R.layout.view_video, this);
        iniView();
        iniEvent();
        // Obtains the shared player; the returned instance is not kept here.
        AndroidPlayer.getInstance();

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resize and imageResize read the size just measured, so they must run after
        // super.onMeasure.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mHigh = getMeasuredHeight();
        mWidth = getMeasuredWidth();
        resize();
        imageResize();
    }

    private void iniView() {
        mMoreFun = (ImageView) findViewById(R.id.btn_video_more);
        mStartPlay = (ImageView) findViewById(R.id.video_start);
        mPlayVideoView = (TextureView) findViewById(R.id.video_texture);
        mLoadView = (ProgressBar) findViewById(R.id.loading);
        mVideoBottom = (LinearLayout) findViewById(R.id.video_bottom);
        mRootContainer = (RelativeLayout) findViewById(R.id.video_container);
        mProgressBar = (SeekBar) findViewById(R.id.progress);
        mCurrentTime = (TextView) findViewById(R.id.current);
        mTotalTime = (TextView) findViewById(R.id.total);
        mThumbImg = (ImageView) findViewById(R.id.thumb_img);
        mBottomProgressBar = (ProgressBar) findViewById(R.id.bottom_progressbar);
        mBack = (ImageView) findViewById(R.id.btn_video_back);
        mPlayPause = (ImageView) findViewById(R.id.play_pause);
        mShowTottalTime = (TextView) findViewById(R.id.play_time);
        mFullScreen = (ImageView) findViewById(R.id.fullscreen);
    }

    private void iniEvent() {
        mFullScreen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) getContext()).startActivity(
                        ExpendVideoActivity.createIntent(getContext(), mCurrentStatus, mVideoPlayEntity));
            }
        });
        mPlayPause.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while buffering; otherwise the UI switches to paused first and the
                // player is paused after.
                if (mCurrentStatus != V_BUFFERING) {
                    setStatus(V_PAUSE);
                    AndroidPlayer.getInstance().getMediaPlayer().pause();
                }

            }
        });
        mBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBusUtils.post(EventEntry.getInstance(3, null));
            }
        });
        mPlayVideoView.setSurfaceTextureListener(this);
        mStartPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // In V_SHOW_IMG the button loads the URL, or shows a toast when it is empty; in
                // V_PAUSE it resumes; in any other state a tap does nothing.
                if (mCurrentStatus == V_SHOW_IMG) {
                    if (TextUtils.isEmpty(videoUrl)) {
                        ToastUtil.showToast(getContext(), "播放地址为空");
                    } else {
                        AndroidPlayer.getInstance().requestLoad(videoUrl);
                        setStatus(V_PREPAREING);
                    }
                } else if (V_PAUSE == mCurrentStatus) {
                    mStartPlay.setVisibility(INVISIBLE);
                    AndroidPlayer.getInstance().getMediaPlayer().start();
                    setStatus(V_PLAYING);
                }
            }
        });
        mProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if (fromUser) {
                    try {
                        // Treats progress as a percent of the duration: with a duration of 200000
                        // ms, progress 25 seeks to 50000 ms. Any exception from the player is
                        // caught and the seek is dropped.
                        int currentTime = AndroidPlayer.getInstance().getMediaPlayer().getDuration() * progress / 100;
                        AndroidPlayer.getInstance().getMediaPlayer().seekTo(currentTime);
                    } catch (Exception e) {
                    }
                }
            }
        });

        // callback is a field initializer, so it is already set by the time onFinishInflate
        // reaches here.
        AndroidPlayer.getInstance().setListener(callback);
        mRootContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // When hidden, the bar is INVISIBLE or GONE, so this tests for anything but
                // VISIBLE; taps while the bar shows, or in any state but playing, do nothing.
                if (!(mVideoBottom.getVisibility() == View.VISIBLE)) {
                    if (mCurrentStatus == V_PLAYING) {
                        // The timer is cancelled before the bar slides in and started again after,
                        // so the ten-second countdown begins fresh.
                        cancelTimer();
                        bottomContainerAnim(true);
                        startTimer();
                    }
                }
            }
        });
    }

    PlayerCallback callback = new PlayerCallback() {
        @Override
        public void onCompletion() {
            // Completion and error both stop the auto-hide countdown and return to the thumbnail
            // state.
            cancelTimer();
            setStatus(V_SHOW_IMG);
            if (mVideoBottom.getVisibility() == View.VISIBLE)
                bottomContainerAnim(false);
        }

        @Override
        public void onError(int what, int extra) {
            cancelTimer();
            setStatus(V_SHOW_IMG);
            ToastUtil.showToast(getContext(), "该视频无法播放");
        }

        @Override
        public void onInfo(int what, int extra) {
            // 701 puts the view into buffering with the loader shown and 702 ends it; 3 hides loader
            // and thumbnail and switches to playing.
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                mLoadView.setVisibility(View.VISIBLE);
                setStatus(V_BUFFERING);
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                mLoadView.setVisibility(View.GONE);
                setStatus(V_PLAYING);
            } else if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                mLoadView.setVisibility(View.GONE);
                mThumbImg.setVisibility(View.GONE);
                setStatus(V_PLAYING);
            }
        }

        @Override
        public void onVideoSizeChanged(int width, int height) {
            // Stores the video size and refits the texture view at once.
            mCurrentVideoWidth = width;
            mCurrentVideoHigh = height;
            resize();
        }

        @Override
        public void setBufferProgress(int percent) {
            // The buffer percent goes to the thin bottom bar, which changeUIShowImage resets to
            // zero.
            mBottomProgressBar.setProgress(percent);
        }
    };

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Each new texture gets a new Surface wrapped around it, which goes to the shared player
        // along with this view's callback.
        mSurface = new Surface(surface);
        AndroidPlayer.getInstance().setSurface(mSurface);
        AndroidPlayer.getInstance().setListener(callback);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Pauses first, so the player is not left playing while the surface it draws into is
        // released below.
        if (AndroidPlayer.getInstance().getMediaPlayer() != null && AndroidPlayer.getInstance().getMediaPlayer().isPlaying()) {
            AndroidPlayer.getInstance().getMediaPlayer().pause();
        }
        // The Surface made on this texture is released, and true lets the view release the
        // SurfaceTexture; a new one comes with the next onSurfaceTextureAvailable.
        mSurface.release();
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }


    final void resize() {
        // Until the player reports a size there is nothing to fit.
        if (mCurrentVideoWidth == 0)
            return;
        LayoutParams layoutParams = (LayoutParams) mPlayVideoView.getLayoutParams();
        // Fits the video inside the view, keeping its aspect ratio. Video 1920x1080 in a 1080x600
        // view: width 1066 fits, giving 1066x600. In a 1000x600 view 1066 is too wide, giving
        // 1000x562.
        int fitWidth = (int) (mCurrentVideoWidth / (float) mCurrentVideoHigh * mHigh);
        if (fitWidth > mWidth) {
            layoutParams.width = mWidth;
            layoutParams.height = (int) ((float) mWidth * mCurrentVideoHigh / mCurrentVideoWidth);
        } else {
            layoutParams.height = mHigh;
            layoutParams.width = fitWidth;
        }
        mPlayVideoView.setLayoutParams(layoutParams);
    }

    final void setStatus(int vvStatus) {
        Log.d("strong", "current status " + vvStatus);
        mCurrentStatus = vvStatus;
        // V_BUFFERING only records the state; onInfo shows the loader itself and leaves the other
        // controls as they were.
        switch (vvStatus) {
            case V_BUFFERING:
                //do nothing here
                break;
            case V_PREPAREING:
                changeUIPrepareing();
                break;
            case V_PAUSE:
                changeUIPause();
                break;
            case V_PLAYING:
                changeUIPlaying();
                break;
            case V_SHOW_IMG:
                changeUIShowImage();
                break;
        }
    }

    private void changeUIShowImage() {
        // Resets the buffer progress and hides the texture, so the thumbnail shows in its place.
        mBottomProgressBar.setProgress(0);
        mPlayVideoView.setVisibility(INVISIBLE);
        // The more button is shown only when the video's uid matches the signed-in user, and not
        // in full screen.
        if (checkIsTheVideoBelongMe() && !isFullScreen) {
            mMoreFun.setVisibility(View.VISIBLE);
        } else {
            mMoreFun.setVisibility(View.GONE);
        }
        if (!isFullScreen) {
            mBack.setVisibility(View.VISIBLE);
        }
        mShowTottalTime.setVisibility(VISIBLE);
        mStartPlay.setVisibility(VISIBLE);
        mThumbImg.setVisibility(VISIBLE);
        // Hides the loader and the bottom bar at once, without the slide animation.
        mLoadView.setVisibility(INVISIBLE);
        mVideoBottom.setVisibility(View.GONE);
    }

    private void changeUIPrepareing() {
        // Shows the texture view and the loader, and hides the idle controls while the player
        // prepares.
        mPlayVideoView.setVisibility(View.VISIBLE);
        mStartPlay.setVisibility(INVISIBLE);
        mLoadView.setVisibility(VISIBLE);
        mBack.setVisibility(GONE);
        mMoreFun.setVisibility(GONE);
        mShowTottalTime.setVisibility(GONE);
    }

    private void changeUIPlaying() {
        mStartPlay.setVisibility(GONE);
        mBack.setVisibility(GONE);
        // The more button follows the same ownership and full-screen rule as in changeUIShowImage.
        mMoreFun.setVisibility(checkIsTheVideoBelongMe() && !isFullScreen ? VISIBLE : GONE);
        mThumbImg.setVisibility(GONE);
        mShowTottalTime.setVisibility(GONE);
        // If the bar is already up, the countdown restarts so the bar hides ten seconds from now.
        if (mVideoBottom.getVisibility() == VISIBLE)
            startTimer();
    }

    private void changeUIPause() {
        // Shows the start button for resuming and leaves the texture view and the bottom bar as
        // they were.
        mStartPlay.setVisibility(VISIBLE);
        mBack.setVisibility(GONE);
        mThumbImg.setVisibility(GONE);
        mShowTottalTime.setVisibility(GONE);
    }

    public void setProgressText() {
        try {
            int currentTime = AndroidPlayer.getInstance().getMediaPlayer().getCurrentPosition();
            int duration = AndroidPlayer.getInstance().getMediaPlayer().getDuration();
            // Percent of the way through, with a zero duration treated as 1 so it never divides by
            // zero: position 30000 of 120000 ms gives 25. Any exception from the player leaves the
            // texts unchanged.
            int progress = currentTime * 100 / (duration == 0 ? 1 : duration);
            mProgressBar.setProgress(progress);
            mCurrentTime.setText(TimeFormatter.formatDuration(currentTime));
            mTotalTime.setText(TimeFormatter.formatDuration(duration));
        } catch (Exception e) {
        }

    }

    final void startTimer() {
        cancelTimer();
        // Ten-second countdown that ticks each second: every tick refreshes the progress texts,
        // and the finish slides the bar away. The older timer is cancelled first, so only one
        // runs.
        mTimer = new CountDownTimer(10000, 1000) {
            @Override
            public void onFinish() {
                bottomContainerAnim(false);
            }

            @Override
            public void onTick(long millisUntilFinished) {
                setProgressText();
            }
        };
        mTimer.start();
    }

    final void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    public void setVideoInfo(int state, VideoPlayEntity entity, boolean isFullScreen) {
        // The entity must be stored before setTotalTime, which reads its duration.
        mVideoPlayEntity = entity;
        setTotalTime();
        videoUrl = entity.getUrl();
        picUrl = entity.getAvatar();
        // The thumbnail is loaded from the entity's avatar URL.
        Glide.with(getContext())
                .load(picUrl)
                .into(mThumbImg);
        if (checkIsTheVideoBelongMe()) {
            mMoreFun.setVisibility(View.VISIBLE);
        } else {
            mMoreFun.setVisibility(View.GONE);
        }
        this.isFullScreen = isFullScreen;
        // setStatus runs after isFullScreen is set, because the state UI reads it.
        setStatus(state);

        // In full screen the fullscreen and more buttons are hidden whatever setStatus did;
        // otherwise the more button follows ownership only.
        if (isFullScreen) { //全屏播放
            mFullScreen.setVisibility(View.GONE);
            mMoreFun.setVisibility(GONE);
        } else {
            mFullScreen.setVisibility(View.VISIBLE);
            mMoreFun.setVisibility(checkIsTheVideoBelongMe() ? VISIBLE : GONE);
        }
        // Outside full screen a load starts when the given state is V_SHOW_IMG or the network is
        // connected, so V_SHOW_IMG loads even offline while V_PAUSE offline keeps the paused UI
        // without loading. In full screen no load starts here, and the state only sets the UI.
        if (state == V_SHOW_IMG || ConnectionUtil.isNetworkConnected(getContext())) {
            if (!isFullScreen) {
                if (TextUtils.isEmpty(videoUrl)) {
                    ToastUtil.showToast(getContext(), "播放地址为空");
                } else {
                    AndroidPlayer.getInstance().requestLoad(videoUrl);
                    setStatus(V_PREPAREING);
                }
            }
        }


    }


    private void setTotalTime() {
        try {
            // The entity's duration is a string parsed as an int; null or non-numeric text leaves
            // the label blank.
            mShowTottalTime.setText(TimeFormatter.formatDuration(Integer.parseInt(mVideoPlayEntity.getDuration())));
        } catch (Exception e) {
            mShowTottalTime.setText("");
        }
    }

    final void bottomContainerAnim(final boolean show) {
        // Offsets are fractions of the bar's own height, with 1.0 meaning one full height below
        // its place, so showing slides up from below and hiding slides down and out.
        float from = 0.0f;
        float to = 0.0f;
        if (show) {
            from = 1.0f;
            to = 0.0f;
        } else {
            from = 0.0f;
            to = 1.0f;
        }

        TranslateAnimation translateAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, from,
                Animation.RELATIVE_TO_SELF, to);
        translateAnim.setDuration(200l);
        translateAnim.setFillAfter(true);
        translateAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (show) {
                    // On show, the bar becomes visible as the slide starts so it is seen moving
                    // in; the back button appears too unless in full screen.
                    if (!isFullScreen)
                        mBack.setVisibility(View.VISIBLE);
                    mVideoBottom.setVisibility(VISIBLE);

                } else {
                    mBack.setVisibility(GONE);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!show) {
                    mBack.setVisibility(View.GONE);
                    // On hide, the bar turns INVISIBLE only after the slide, so the movement stays
                    // visible.
                    mVideoBottom.setVisibility(INVISIBLE);
                }
                // Clearing removes the fill-after offset and leaves the bar at its layout position
                // for the next slide.
                mVideoBottom.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mVideoBottom.startAnimation(translateAnim);
    }

    /**
     * 缩放image 的视图大小，使之成为正方形
     */
    private void imageResize() {
        LayoutParams layoutParams = (LayoutParams) mThumbImg.getLayoutParams();
        // Each side equals the measured height of this view.
        layoutParams.width = mHigh;
        layoutParams.height = mHigh;
        mThumbImg.setLayoutParams(layoutParams);
    }

    private boolean checkIsTheVideoBelongMe() {
        // False when the entity, its user info or its uid is null; otherwise compares the uid with
        // UserManager.getUid().
        return mVideoPlayEntity != null && mVideoPlayEntity.getUser_info() != null &&
                mVideoPlayEntity.getUser_info().getUid() != null && mVideoPlayEntity.getUser_info().getUid().equals(UserManager.getUid());
    }

}
