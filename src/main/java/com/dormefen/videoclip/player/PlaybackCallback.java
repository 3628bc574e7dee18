/*
 * Receives VideoPlayer's ijkplayer events; only doPrepare gets the player itself, and doInfo gets
 * just the what code.
 */
package com.dormefen.videoclip.player;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public interface PlaybackCallback {
    void doPrepare(IMediaPlayer mp);

    void doCompletion();

    void onVideoSizeChanged(int width, int height);

    void doError();

    void doInfo(int what);

    void doSeekComplete();

    void doBufferingUpdate(int percent);
}
