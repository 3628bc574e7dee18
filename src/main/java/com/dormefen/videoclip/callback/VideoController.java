package com.dormefen.videoclip.callback;

public interface VideoController {
    boolean isPlaying();

    boolean isReady();

    void stop();

    void setListener(in.srain.cube.views.ptr.PtrFrameLayout frame);
}
