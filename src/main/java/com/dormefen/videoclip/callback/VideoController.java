package com.dormefen.videoclip.callback;

public interface VideoController {
    boolean isPlaying();

    boolean isReady();

    void stop();

    void setListener(a.a.a.a.a.b_2 listener);
}
