/*
 * Displays one video clip inside a RelativeLayout, driving a shared VideoPlayer singleton and
 * drawing frames onto a TextureRenderView surface. After inflation it finds its child views, wires
 * click, seek bar and surface listeners, and registers a PlaybackCallback with the singleton.
 * setVideoInfo either starts loading at once or shows the thumbnail with state 6 for a manual
 * start. From then on, player events and user clicks set the singleton's integer state and show or
 * hide the thumbnail, loading spinner, start button and controls. The singleton's looping flag
 * also marks full-screen mode: it picks the button icon, the sizing path in resize and whether a
 * destroyed surface pauses playback.
 */
package com.dormefen.videoclip.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.CountDownTimer;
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
import com.dormefen.videoclip.entity.Result;
import com.dormefen.videoclip.entity.VideoPlayEntity;
import com.dormefen.videoclip.net.JsonCallback;
import com.dormefen.videoclip.api.VideoRequest;
import com.dormefen.videoclip.player.PlaybackCallback;
import com.dormefen.videoclip.player.VideoPlayer;
import com.dormefen.videoclip.ui.BaseActivity;
import com.dormefen.videoclip.ui.VideoFullActivity;
import com.dormefen.videoclip.util.AppConfig;
import com.dormefen.videoclip.util.ConnectionUtil;
import com.dormefen.videoclip.util.TimeFormatter;
import com.dormefen.videoclip.util.ToastUtil;

import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.widget.TextureRenderView;

/**
 * Listens to its own texture view's surface events, so each time that texture becomes available a
 * new Surface is handed to the player.
 */
public class IjkplayView extends RelativeLayout implements TextureView.SurfaceTextureListener {
  TextureRenderView mPlayVideoView;
  ImageView mThumbImg;
  ProgressBar mLoading;
  RelativeLayout mThumbImgContainer;
  ImageView mStartImg;
  RelativeLayout mFuntionContainer;
  private ImageView mPause;
  LinearLayout mVideoBottom;
  SeekBar mProgressBar;
  private TextView mCurrentTime;
  private TextView mTotalTime;
  private TextView mTextTime;
  private ImageView mBackOne;
  ImageView mOutBack;
  private ImageView mFullScreen;

  /**
   * Measured height in pixels from onMeasure. It is the side length of the square thumbnail and
   * the height bound in resize.
   */
  private int mHigh;

  /**
   * Video size reported by the player. Zero means not yet known, and resize then asks the player
   * directly.
   */
  int mCurrentVideoWidth = 0;
  int mCurrentVideoHigh = 0;

  String picUrl;
  String videoUrl;
  private VideoPlayEntity mVideoPlayEntity;

  /**
   * Set by doError. While it is true, the start button ignores clicks.
   */
  boolean isError = false;
  /**
   * Snapshot of the singleton's looping flag, taken when the surface becomes available or in
   * restoreVideo, and compared again when the surface is destroyed.
   */
  private boolean isFullScreen = false;
  private CountDownTimer mTimer;
  private int mWidth;
  private String vid;
  private VideoRequest mWatchReqeust;
  /**
   * Wraps the texture from the latest onSurfaceTextureAvailable. restoreVideo hands it back to the
   * player.
   */
  Surface mSurface;

  public IjkplayView(Context context) {
    super(context);
  }

  public IjkplayView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public IjkplayView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /**
   * Registered with the singleton from onFinishInflate, onSurfaceTextureAvailable and
   * restoreVideo, so player events update this view's widgets.
   */
  private PlaybackCallback mPlayerListener = new PlaybackCallback() {
    @Override
    public void doPrepare(IMediaPlayer iMediaPlayer) {
      mOutBack.setVisibility(GONE);
      // State 1 covers loading. The spinner stays up until a buffering-end or
      // audio-rendering-start info arrives.
      VideoPlayer.getInstance().setState(1);
      mStartImg.setVisibility(GONE);
      mLoading.setVisibility(VISIBLE);
      // Duration is in milliseconds, cast to int. For example, a 30000 ms clip enables looping and
      // sets the seek bar max to 30000, so progress equals the position in ms.
      int duration = (int) VideoPlayer.getInstance().getPlayer().getDuration();
      // clips longer than 5 s and up to 60 s play in a loop
      if (duration > 5 * 1000 && duration <= 60 * 1000) {
        VideoPlayer.getInstance().getPlayer().setLooping(true);
      }
      mProgressBar.setMax(duration);
    }

    @Override
    public void doCompletion() {
      // Stops the controls timer so it no longer refreshes progress or slides the controls after
      // playback ends.
      cancelTimer();
      if (mVideoBottom.getVisibility() == VISIBLE) {
        bottomContainerAnim(false);
      }
      // State 4 tells the start button to hide the thumbnail and record a new watch on the next
      // click.
      VideoPlayer.getInstance().setState(4);
      mOutBack.setVisibility(VISIBLE);
      mPlayVideoView.setVisibility(INVISIBLE);
      Glide.with(getContext()).load(picUrl).into(mThumbImg);
      mThumbImgContainer.setVisibility(VISIBLE);
      mStartImg.setVisibility(VISIBLE);
    }

    @Override
    public void doInfo(int what) {
      // Buffering start moves to state 5 with the spinner shown; buffering end returns to state 3.
      if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_START) {
        mOutBack.setVisibility(GONE);
        VideoPlayer.getInstance().setState(5);
        mLoading.setVisibility(VISIBLE);
      } else if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_END) {
        mOutBack.setVisibility(GONE);
        mLoading.setVisibility(GONE);
        VideoPlayer.getInstance().setState(3);
      } else if (what == IMediaPlayer.MEDIA_INFO_AUDIO_RENDERING_START) {
        mOutBack.setVisibility(GONE);
        mLoading.setVisibility(GONE);
        VideoPlayer.getInstance().setState(3);
        mThumbImgContainer.setVisibility(GONE);
        recodeWatchCount();
      } else if (what == 1 || what == -110) {
        mLoading.setVisibility(GONE);
        mStartImg.setVisibility(VISIBLE);
        mThumbImg.setVisibility(VISIBLE);
        ToastUtil.showToast(getContext(), "视频播放失败");
      }
    }

    @Override
    public void doBufferingUpdate(int percent) {

    }

    @Override
    public void doError() {
      // Marks the error first so the start button stops reacting, then returns the view to its
      // thumbnail layout.
      isError = true;
      mThumbImgContainer.setVisibility(VISIBLE);
      mLoading.setVisibility(GONE);
      mStartImg.setVisibility(VISIBLE);
      mFuntionContainer.setVisibility(GONE);
      mOutBack.setVisibility(VISIBLE);
      ToastUtil.showToast(getContext(), "播放失败");
    }

    @Override
    public void doSeekComplete() {
      // onStartTrackingTouch paused the player, so playback resumes here. The hide timer restarts
      // only if the controls are still shown.
      VideoPlayer.getInstance().getPlayer().start();
      if (mFuntionContainer.getVisibility() == VISIBLE) {
        startTimer();
      }
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
      mCurrentVideoWidth = width;
      mCurrentVideoHigh = height;
      // Stored on the singleton as well, because resize's looping branch reads the size from
      // there.
      VideoPlayer.getInstance().videoWidth = width;
      VideoPlayer.getInstance().videoHeight = height;
      resize();
    }
  };

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // Inflates into this view before iniView and iniEvent, which both need the child views to
    // exist.
    inflate(getContext(), R.layout.view_ijkplayer, this);
    iniView();
    iniEvent();
    VideoPlayer.getInstance().setListener(mPlayerListener);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // Runs on every measure pass, so the video and thumbnail sizes follow the current view size.
    mHigh = getMeasuredHeight();
    Log.d("vplayer", "mHigh " + getHeight());
    mWidth = getMeasuredWidth();
    resize();
    imageResize();
  }

  /**
   * Makes the thumbnail a square whose side is the view's height.
   */
  private void imageResize() {
    LayoutParams lp = (LayoutParams) mThumbImg.getLayoutParams();
    lp.width = mHigh;
    lp.height = mHigh;
    mThumbImg.setLayoutParams(lp);
  }

  /**
   * Fits the video inside the view while keeping its aspect ratio. Example: view 1080x600 with a
   * 1280x720 video gives ratio 1.78; 600*1.78 = 1066 fits within 1080, so the result is 1066x600.
   * With a 1920x800 video the ratio is 2.4 and 1440 > 1080, so the result is 1080x450.
   */
  final void resize() {
    if (!VideoPlayer.getInstance().isLooping()) {
      try {
        // Falls back to the player's own size. If the call throws, the exception is swallowed and
        // the size stays 0, so the layout is left untouched below.
        if (mCurrentVideoWidth == 0) {
          mCurrentVideoWidth = VideoPlayer.getInstance().getPlayer().getVideoWidth();
        }
        if (mCurrentVideoHigh == 0) {
          mCurrentVideoHigh = VideoPlayer.getInstance().getPlayer().getVideoHeight();
        }
      } catch (Exception e) {
      }
      mPlayVideoView.setVisibility(VISIBLE);
      // Layout is only changed once a video width is known; the texture is still made visible.
      if (mCurrentVideoWidth != 0) {
        LayoutParams lp = (LayoutParams) mPlayVideoView.getLayoutParams();
        float aspectRatio = (float) mCurrentVideoWidth / (float) mCurrentVideoHigh;
        if ((int) (mHigh * aspectRatio) > mWidth) {
          lp.width = mWidth;
          lp.height = (int) ((float) mWidth * mCurrentVideoHigh / mCurrentVideoWidth);
        } else {
          lp.height = mHigh;
          lp.width = (int) (mHigh * aspectRatio);
        }
        mPlayVideoView.setLayoutParams(lp);
      }
    } else {
      // In looping mode the video always fills the width, and the height comes from the
      // singleton's stored size. For example, 1080 wide with a 1280x720 video gives 607.
      LayoutParams lp = (LayoutParams) mPlayVideoView.getLayoutParams();
      lp.width = mWidth;
      lp.height = (int) ((float) mWidth * VideoPlayer.getInstance().videoHeight
        / VideoPlayer.getInstance().videoWidth);
      mPlayVideoView.setLayoutParams(lp);
    }
  }

  private void iniView() {
    mPlayVideoView = (TextureRenderView) findViewById(R.id.video_texture);
    mThumbImg = (ImageView) findViewById(R.id.thumb_img);
    mLoading = (ProgressBar) findViewById(R.id.loading);
    mThumbImgContainer = (RelativeLayout) findViewById(R.id.show_thu_img_container);
    mStartImg = (ImageView) findViewById(R.id.video_start);
    mFuntionContainer = (RelativeLayout) findViewById(R.id.function_container);
    mPause = (ImageView) findViewById(R.id.play_pause);
    mVideoBottom = (LinearLayout) findViewById(R.id.video_bottom);
    mProgressBar = (SeekBar) findViewById(R.id.progress);
    mCurrentTime = (TextView) findViewById(R.id.current);
    mTotalTime = (TextView) findViewById(R.id.total);
    mTextTime = (TextView) findViewById(R.id.play_time);
    mBackOne = (ImageView) findViewById(R.id.btn_video_back);
    mOutBack = (ImageView) findViewById(R.id.btn_back);
    mFullScreen = (ImageView) findViewById(R.id.fullscreen);
  }

  private void iniEvent() {
    mPlayVideoView.setSurfaceTextureListener(this);
    mStartImg.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        if (!isError) {
          // State 6 means playback never started, because setVideoInfo took its manual branch, so
          // the URL is loaded first. The lines after this block still run in every case.
          if (VideoPlayer.getInstance().getState() == 6) {
            VideoPlayer.getInstance().setUrl(picUrl);
            VideoPlayer.getInstance().play(videoUrl);
            mOutBack.setVisibility(GONE);
            VideoPlayer.getInstance().setState(1);
            mStartImg.setVisibility(GONE);
            mLoading.setVisibility(VISIBLE);
          }
          mStartImg.setVisibility(GONE);
          if (mPlayVideoView.getVisibility() != VISIBLE) {
            mPlayVideoView.setVisibility(VISIBLE);
          }
          // After completion the thumbnail is hidden again and each replay counts as another
          // watch.
          if (VideoPlayer.getInstance().getState() == 4) {
            mThumbImgContainer.setVisibility(GONE);
            recodeWatchCount();
          }
          // Whatever the earlier state was, it becomes 3 and the player is started.
          VideoPlayer.getInstance().setState(3);
          VideoPlayer.getInstance().getPlayer().start();
        }
      }
    });

    mPlayVideoView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        // A tap only acts while the controls are hidden: it slides them in and starts the
        // 10-second hide timer.
        if (mFuntionContainer.getVisibility() != VISIBLE) {
          mFuntionContainer.setVisibility(VISIBLE);
          mOutBack.setVisibility(GONE);
          bottomContainerAnim(true);
          startTimer();
        }
      }
    });

    mPause.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        // Pauses both the player and the UI state (2), and hides the controls without waiting for
        // the timer.
        VideoPlayer.getInstance().getPlayer().pause();
        mStartImg.setVisibility(VISIBLE);
        VideoPlayer.getInstance().setState(2);
        cancelTimer();
        bottomContainerAnim(false);
      }
    });

    mBackOne.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        // Clears the singleton's looping flag before finishing the host Activity, so later reads
        // of the flag see non-full-screen mode.
        if (VideoPlayer.getInstance().isLooping()) {
          VideoPlayer.getInstance().setLooping(false);
        }
        ((Activity) getContext()).finish();
      }
    });

    // Same exit path as the inner back button, shown while the controls are hidden.
    mOutBack.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        if (VideoPlayer.getInstance().isLooping()) {
          VideoPlayer.getInstance().setLooping(false);
        }
        ((Activity) getContext()).finish();
      }
    });

    mProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        // Playback pauses while the thumb is dragged. The seek happens on release, and
        // doSeekComplete resumes playback.
        VideoPlayer.getInstance().getPlayer().pause();
        cancelTimer();
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        try {
          // Progress is already in milliseconds because the max was set to the duration. Seek
          // failures are swallowed.
          VideoPlayer.getInstance().getPlayer().seekTo(seekBar.getProgress());
        } catch (Exception e) {
        }
      }
    });
    mFullScreen.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        // In full-screen mode this button closes the activity; otherwise it opens
        // VideoFullActivity with animation style 1.
        if (VideoPlayer.getInstance().getPlayer() != null) {
          VideoPlayer.getInstance().getPlayer().pause();
        }
        if (VideoPlayer.getInstance().isLooping()) {
          VideoPlayer.getInstance().setLooping(false);
          ((BaseActivity) getContext()).finish();
        } else {
          cancelTimer();
          // Setting looping before launching is what VideoFullActivity's view reads in
          // onSurfaceTextureAvailable to enter full-screen mode.
          VideoPlayer.getInstance().setLooping(true);
          ((BaseActivity) getContext()).startActivityWithAnimation(
            VideoFullActivity.newIntent(getContext(), picUrl), 1);
        }
      }
    });
  }

  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
    // Remembers which mode this surface was created in, for the comparison in
    // onSurfaceTextureDestroyed.
    isFullScreen = VideoPlayer.getInstance().isLooping();
    // Resumes playback unless the view is waiting for a manual start (state 6) or no player exists
    // yet.
    if (VideoPlayer.getInstance().getState() != 6
      && VideoPlayer.getInstance().getPlayer() != null) {
      VideoPlayer.getInstance().getPlayer().start();
      VideoPlayer.getInstance().setState(3);
    }
    if (isFullScreen) {
      mFullScreen.setImageDrawable(
        getContext().getResources().getDrawable(R.drawable.jc_enlarge));
    } else {
      mFullScreen.setImageDrawable(
        getContext().getResources().getDrawable(R.drawable.icon_full_screen));
    }
    // Resets the controls to hidden and drops any running timer before the UI is rebuilt from the
    // state.
    cancelTimer();
    bottomContainerAnim(false);
    mLoading.setVisibility(GONE);
    VideoPlayer.getInstance().setListener(mPlayerListener);
    int duration = (int) VideoPlayer.getInstance().getPlayer().getDuration();
    mProgressBar.setMax(duration);
    setUI();
    // A new Surface is created for each available texture and passed to the player, so frames
    // render on this view.
    mSurface = new Surface(surfaceTexture);
    VideoPlayer.getInstance().setSurface(mSurface);
  }

  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
    // Pauses only if the looping flag is unchanged since the surface appeared. When the fullscreen
    // button flipped it, this pause is skipped. Returning false means the TextureView does not
    // release the SurfaceTexture itself.
    if (isFullScreen == VideoPlayer.getInstance().isLooping()) {
      if (VideoPlayer.getInstance().getPlayer() != null) {
        VideoPlayer.getInstance().getPlayer().pause();
      }
    }
    return false;
  }

  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
  }

  /**
   * An empty picUrl keeps the previous one. A positive duration means media is loaded, so playback
   * resumes on mSurface. Otherwise the thumbnail is shown and playback may restart.
   */
  public void restoreVideo(String picUrl) {
    if (!TextUtils.isEmpty(picUrl)) {
      this.picUrl = picUrl;
    }
    long duration = 0;
    try {
      // Any failure, such as a null instance or player, leaves the duration at 0 and leads to the
      // else branch.
      duration = VideoPlayer.instance.getPlayer().getDuration();
    } catch (Exception e) {
    }

    if (VideoPlayer.instance != null && duration > 0) {
      isFullScreen = VideoPlayer.getInstance().isLooping();
      if (isFullScreen) {
        mFullScreen.setImageDrawable(
          getContext().getResources().getDrawable(R.drawable.jc_enlarge));
      } else {
        mFullScreen.setImageDrawable(
          getContext().getResources().getDrawable(R.drawable.icon_full_screen));
      }
      VideoPlayer.getInstance().getPlayer().start();
      cancelTimer();
      bottomContainerAnim(false);
      mLoading.setVisibility(GONE);
      VideoPlayer.getInstance().setListener(mPlayerListener);
      mProgressBar.setMax((int) VideoPlayer.getInstance().getPlayer().getDuration());
      setUI();
      VideoPlayer.getInstance().setSurface(mSurface);
    } else {
      mThumbImgContainer.setVisibility(VISIBLE);
      mLoading.setVisibility(GONE);
      mStartImg.setVisibility(VISIBLE);
      // Loads the thumbnail from the URL stored on the singleton, which setVideoInfo and the start
      // button set to picUrl.
      Glide.with(getContext()).load(VideoPlayer.getInstance().getUrl()).into(mThumbImg);
      mFuntionContainer.setVisibility(GONE);
      mOutBack.setVisibility(VISIBLE);
      mPlayVideoView.setVisibility(VISIBLE);
      // The surface is set after the now-visible texture view has processed its queued work.
      mPlayVideoView.post(new Runnable() {
        @Override
        public void run() {
          VideoPlayer.getInstance().setSurface(mSurface);
        }
      });

      // Uses the same auto-play rule as setVideoInfo: a connected network and
      // AppConfig.isWifiPlay.
      if (ConnectionUtil.isNetworkConnected(getContext()) && AppConfig.isWifiPlay()) {
        VideoPlayer.getInstance().setUrl(picUrl);
        VideoPlayer.getInstance().play(videoUrl);
        mOutBack.setVisibility(GONE);
        VideoPlayer.getInstance().setState(1);
        mStartImg.setVisibility(GONE);
      }
      VideoPlayer.getInstance().setListener(mPlayerListener);
    }
  }

  final void startTimer() {
    cancelTimer();
    // 10000 ms total with 1000 ms ticks: progress is refreshed about ten times, then the controls
    // slide out.
    mTimer = new CountDownTimer(10000, 1000) {
      @Override
      public void onTick(long millisUntilFinished) {
        setProgressText();
      }

      @Override
      public void onFinish() {
        bottomContainerAnim(false);
      }
    };
    mTimer.start();
  }

  /**
   * Updates the seek bar and time labels from the player's position. Errors such as a missing
   * player are swallowed, leaving the old text.
   */
  public void setProgressText() {
    try {
      long currentPosition = VideoPlayer.getInstance().getPlayer().getCurrentPosition();
      long duration = VideoPlayer.getInstance().getPlayer().getDuration();
      mProgressBar.setProgress((int) currentPosition);
      mCurrentTime.setText(TimeFormatter.formatDuration(currentPosition));
      mTotalTime.setText(TimeFormatter.formatDuration(duration));
    } catch (Exception e) {
    }
  }

  /**
   * Every start path calls this first, so at most one timer runs at a time.
   */
  final void cancelTimer() {
    if (mTimer != null) {
      mTimer.cancel();
      mTimer = null;
    }
  }

  /**
   * Rebuilds the widgets from the singleton's state when a surface or view is restored. It also
   * pauses or starts the player to match that state.
   */
  public void setUI() {
    // player states: 2 paused, 3 playing, 4 completed, 5 buffering, 6 waiting for a manual start
    switch (VideoPlayer.getInstance().getState()) {
      case 2:
        mThumbImgContainer.setVisibility(GONE);
        mLoading.setVisibility(GONE);
        mStartImg.setVisibility(VISIBLE);
        VideoPlayer.getInstance().getPlayer().pause();
        mFuntionContainer.setVisibility(GONE);
        mOutBack.setVisibility(VISIBLE);
        break;
      case 3:
        mThumbImgContainer.setVisibility(GONE);
        mLoading.setVisibility(GONE);
        mStartImg.setVisibility(GONE);
        VideoPlayer.getInstance().getPlayer().start();
        mFuntionContainer.setVisibility(GONE);
        mOutBack.setVisibility(GONE);
        break;
      case 4:
        mThumbImgContainer.setVisibility(VISIBLE);
        mLoading.setVisibility(GONE);
        mStartImg.setVisibility(VISIBLE);
        Glide.with(getContext()).load(VideoPlayer.getInstance().getUrl()).into(mThumbImg);
        mFuntionContainer.setVisibility(GONE);
        mOutBack.setVisibility(VISIBLE);
        break;
      case 5:
        mThumbImgContainer.setVisibility(GONE);
        mLoading.setVisibility(VISIBLE);
        mStartImg.setVisibility(GONE);
        mFuntionContainer.setVisibility(GONE);
        mOutBack.setVisibility(GONE);
      case 6:
        break;
    }
  }

  /**
   * The entity's duration must be a numeric string; otherwise Long.parseLong throws
   * NumberFormatException before any playback starts.
   */
  public void setVideoInfo(VideoPlayEntity videoPlayEntity, String vid) {
    this.mVideoPlayEntity = videoPlayEntity;
    videoUrl = videoPlayEntity.getUrl();
    picUrl = videoPlayEntity.getAvatar();
    this.vid = vid;
    mTextTime.setText(TimeFormatter.formatDuration(Long.parseLong(videoPlayEntity.getDuration())));

    // Plays at once only when the network is connected and AppConfig.isWifiPlay is true. Otherwise
    // state 6 waits for the start button.
    if (ConnectionUtil.isNetworkConnected(getContext()) && AppConfig.isWifiPlay()) {
      VideoPlayer.getInstance().setUrl(picUrl);
      VideoPlayer.getInstance().play(videoUrl);
      mOutBack.setVisibility(GONE);
      VideoPlayer.getInstance().setState(1);
      mStartImg.setVisibility(GONE);
      mLoading.setVisibility(VISIBLE);
    } else {
      VideoPlayer.getInstance().setState(6);
      mThumbImgContainer.setVisibility(VISIBLE);
      mThumbImg.setVisibility(VISIBLE);
      mLoading.setVisibility(GONE);
      mStartImg.setVisibility(VISIBLE);
      Glide.with(getContext()).load(videoPlayEntity.getAvatar())
        .placeholder(R.drawable.default_cover).into(mThumbImg);
      mFuntionContainer.setVisibility(GONE);
    }
  }

  /**
   * Slides mVideoBottom vertically by its own height over 200 ms. Showing moves it from one height
   * down (1.0) to 0, and hiding moves it the other way. fillAfter keeps it at the end position.
   */
  final void bottomContainerAnim(final boolean show) {
    float start = 0.0f;
    float end = 1.0f;
    if (show) {
      start = 1.0f;
      end = 0.0f;
    }
    TranslateAnimation translateAnimation =
      new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
        Animation.RELATIVE_TO_SELF, start, Animation.RELATIVE_TO_SELF, end);
    translateAnimation.setDuration(200);
    translateAnimation.setFillAfter(true);
    translateAnimation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        if (show) {
        }
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        // The function container is hidden only after the hide animation finishes, so the slide
        // stays visible.
        if (!show) {
          mFuntionContainer.setVisibility(GONE);
        }
        mVideoBottom.clearAnimation();
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }
    });
    mVideoBottom.startAnimation(translateAnimation);
  }

  /**
   * Lazily creates one VideoRequest and reuses it. With no vid nothing is sent, and every callback
   * ignores its result.
   */
  final void recodeWatchCount() {
    if (mWatchReqeust == null) {
      mWatchReqeust = new VideoRequest();
    }
    if (!TextUtils.isEmpty(vid)) {
      mWatchReqeust.watch(vid, 0, new JsonCallback() {
        @Override
        public Object onHandleJSON(int reqCode, JSONObject json) {
          return null;
        }

        @Override
        public void onPostExecute(int reqCode, Result result) {

        }

        @Override
        public void onError(int reqCode, Exception e) {

        }
      });
    }
  }
}
