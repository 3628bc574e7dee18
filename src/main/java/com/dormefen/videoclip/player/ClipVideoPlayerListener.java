/*
 * Receives the playback events that ClipVideoPlayer forwards from its IjkMediaPlayer.
 */
package com.dormefen.videoclip.player;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * onError carries no codes, and onInfo carries only the what code.
 */
public interface ClipVideoPlayerListener {

    void onError();
    void onInfo(int what);
    void onSeekComplete();
    /**
     * The only callback that receives the player itself, so the listener can query it once it is
     * ready.
     */
    void onPrepared(IMediaPlayer player);
    void onCompletion();
    void onVideoSizeChanged(int width, int height);
    void onBufferingUpdate(int percent);
}
