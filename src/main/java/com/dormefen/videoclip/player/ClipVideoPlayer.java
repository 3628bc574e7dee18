/*
 * Owns one IjkMediaPlayer from construction until release. The constructor sets playback options
 * and wires every player callback to one replaceable ClipVideoPlayerListener. Callers set a
 * listener and call prepare with a source and surface, then wait for onPrepared before driving
 * playback through getPlayer(). Failures while preparing and errors reported by the player both
 * end in the listener's onError. release ends the wrapper's life: from then on the player field is
 * null.
 */
package com.dormefen.videoclip.player;

import android.view.SurfaceHolder;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Wraps one IjkMediaPlayer and forwards its callbacks to a single ClipVideoPlayerListener.
 */
public class ClipVideoPlayer {

    private String dataSource;
    /**
     * Package-visible and read on every callback, so replacing it redirects later events at once.
     */
    ClipVideoPlayerListener listener;
    private IjkMediaPlayer player;

    public ClipVideoPlayer() {
        // Created eagerly, so options and listeners are in place before any prepare call.
        player = new IjkMediaPlayer();
        player.setLogEnabled(false);
        // Options are set here, before prepareAsync, so they are in place when preparation starts.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "overlay-format", IjkMediaPlayer.SDL_FCC_RV32);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "min-frames", 80);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-fps", 15);
        // Callbacks read the listener field when they fire, so setListener may come after
        // construction.
        bindListeners(player);
    }

    private void handleStatus(int what) {
    }

    /**
     * Returns null after release.
     */
    public IjkMediaPlayer getPlayer() {
        return player;
    }

    /**
     * Only one listener is held; a new one replaces the previous one.
     */
    public void setListener(ClipVideoPlayerListener listener) {
        this.listener = listener;
    }

    /**
     * The source is stored even when null, but a null source returns before any player call.
     * Failures from setDataSource or prepareAsync reach the listener's onError.
     */
    public void prepare(String dataSource, SurfaceHolder surfaceHolder) {
        // Stored before the null check, so a null call still overwrites the previous source.
        this.dataSource = dataSource;
        if (dataSource == null) return;
        // A null holder leaves the current display unchanged.
        if (surfaceHolder != null) {
            player.setDisplay(surfaceHolder);
        }
        try {
            player.setDataSource(dataSource);
            // Returns at once; readiness arrives later through the OnPreparedListener bound in the
            // constructor.
            player.prepareAsync();
        } catch (Exception ex) {
            if (listener != null) {
                listener.onError();
            }
        }
    }

    /**
     * Each callback checks the listener for null, so events before setListener are dropped.
     */
    public void bindListeners(IMediaPlayer player) {
        // Each anonymous listener keeps a reference to this wrapper, so the player keeps it
        // reachable until release drops the player.
        player.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                if (listener != null) {
                    listener.onPrepared(mp);
                }
            }
        });
        player.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                if (listener != null) {
                    listener.onCompletion();
                }
            }
        });
        player.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                // what and extra are not forwarded; the listener only learns that an error
                // happened.
                handleStatus(what);
                if (listener != null) {
                    listener.onError();
                }
                return false;
            }
        });
        player.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                handleStatus(what);
                if (listener != null) {
                    listener.onInfo(what);
                }
                return false;
            }
        });
        player.setOnSeekCompleteListener(new IMediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(IMediaPlayer mp) {
                if (listener != null) {
                    listener.onSeekComplete();
                }
            }
        });
        player.setOnBufferingUpdateListener(new IMediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(IMediaPlayer mp, int percent) {
                if (listener != null) {
                    listener.onBufferingUpdate(percent);
                }
            }
        });
        player.setOnVideoSizeChangedListener(new IMediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den) {
                if (listener != null) {
                    // The sample aspect ratio (sar_num, sar_den) is dropped; only the pixel width
                    // and height are forwarded.
                    listener.onVideoSizeChanged(width, height);
                }
            }
        });
    }

    /**
     * Detaches the display and stops playback before reset and release. The field is then nulled,
     * so a second call does nothing.
     */
    public void release() {
        if (player != null) {
            // The surface is detached first, so the native player no longer draws to it while it
            // shuts down.
            player.setDisplay(null);
            if (player.isPlaying()) {
                player.stop();
            }
            // reset returns the player to idle before release frees its native resources.
            player.reset();
            player.release();
            player = null;
        }
    }
}
