/*
 * Wraps one IjkMediaPlayer, configured at construction, and forwards its events to a single
 * PlaybackCallback. prepare resets the player, reattaches the surface and starts asynchronous
 * preparation; playback then begins in the prepared handler before the callback hears of it. url,
 * looping and state are stored values read back by their getters. getInstance hands out a shared
 * instance that release clears.
 */
package com.dormefen.videoclip.player;

import android.view.Surface;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class VideoPlayer {

    PlaybackCallback listener;
    public int videoWidth;
    public int videoHeight;
    /**
     * Holds whatever setState last stored; no other method here writes it.
     */
    private int state = 6;
    private boolean looping = false;
    private String url;
    private Surface surface;
    public static VideoPlayer instance;
    /**
     * Created with the object and nulled by release, which also clears instance.
     */
    private IjkMediaPlayer player = new IjkMediaPlayer();

    /**
     * Player options are set once here, before any data source, and then the listeners are
     * attached.
     */
    public VideoPlayer() {
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", IjkMediaPlayer.SDL_FCC_RV32);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "min-frames", 80);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);
        bindListeners(player);
    }

    /**
     * Each event is forwarded only while a listener is set; events before setListener are dropped,
     * not queued.
     */
    private void bindListeners(final IMediaPlayer player) {
        player.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            // Playback starts before the listener is told, so doPrepare receives a player that is
            // already running.
            public void onPrepared(IMediaPlayer mp) {
                mp.start();
                if (listener != null) {
                    listener.doPrepare(mp);
                }

            }
        });
        player.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            public void onCompletion(IMediaPlayer mp) {
                if (listener != null) {
                    listener.doCompletion();
                }
            }
        });
        player.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                notifyEvent(what);
                if (listener != null) {
                    listener.doError();
                }

                // Returning false tells ijkplayer the error was not handled here.
                return false;
            }
        });
        player.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                notifyEvent(what);
                if (listener != null) {
                    listener.doInfo(what);
                }
                return false;
            }
        });
        player.setOnSeekCompleteListener(new IMediaPlayer.OnSeekCompleteListener() {
            public void onSeekComplete(IMediaPlayer mp) {
                if (listener != null) {
                    listener.doSeekComplete();
                }
            }
        });
        player.setOnBufferingUpdateListener(new IMediaPlayer.OnBufferingUpdateListener() {
            public void onBufferingUpdate(IMediaPlayer mp, int percent) {
                if (listener != null) {
                    listener.doBufferingUpdate(percent);
                }
            }
        });
        player.setOnVideoSizeChangedListener(new IMediaPlayer.OnVideoSizeChangedListener() {
            // The sample aspect ratio values are discarded; the callback gets only width and
            // height.
            public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den) {
                if (listener != null) {
                    listener.onVideoSizeChanged(width, height);
                }
            }
        });

    }

    /**
     * After release, the next call builds a fresh instance with the same options and listeners
     * bound, but with no PlaybackCallback until setListener.
     */
    public static VideoPlayer getInstance() {
        if (instance == null) {
            instance = new VideoPlayer();
        }
        return instance;
    }

    private void notifyEvent(int event) {
    }

    public String getUrl() {
        return url;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Applied to the player at once and also kept, so prepare can reattach it after reset.
     */
    public void setSurface(Surface surface) {
        this.surface = surface;
        player.setSurface(surface);
    }

    public void setListener(PlaybackCallback listener) {
        this.listener = listener;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    /**
     * Same as prepare: preparation ends in playback, so no separate start is needed.
     */
    public void play(String url) {
        prepare(url);
    }

    /**
     * A null url does nothing and reports nothing; play(null) leaves current playback untouched.
     */
    public void prepare(String url) {
        if (url != null) {
            // A player that already has a source takes a new one only after a reset.
            player.reset();
            if (surface != null && surface.isValid()) {
                player.setSurface(surface);
            }
            try {
                player.setDataSource(url);
                player.prepareAsync();
            } catch (Exception ex) {
                if (listener != null) {
                    listener.doError();
                }
            }
        }
    }

    public boolean isLooping() {
        return looping;
    }

    public int getState() {
        return state;
    }

    public IjkMediaPlayer getPlayer() {
        return player;
    }

    /**
     * Stops first if playing, then frees the native player.
     */
    public void release() {
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
        instance = null;
    }
}
