/*
 * Listener methods for error and info codes, completion, buffer percent and video size changes.
 */
package com.dormefen.videoclip.player;

public interface PlayerCallback {
    void onError(int what, int extra);
    void onInfo(int what, int extra);
    void onCompletion();
    void setBufferProgress(int percent);
    void onVideoSizeChanged(int width, int height);
}
