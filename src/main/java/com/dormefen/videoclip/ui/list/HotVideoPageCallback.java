package com.dormefen.videoclip.ui.list;

import com.dormefen.videoclip.callback.VideoController;

import in.srain.cube.views.ptr.PtrFrameLayout;

/**
 * Paging controller for HotVideoFragment. stop() appends the next page and setListener(frame)
 * refreshes from page 1. isReady() means loading, and isPlaying() means the end was reached.
 */
class HotVideoPageCallback implements VideoController {
    final HotVideoFragment fragment;

    HotVideoPageCallback(HotVideoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void stop() {
        this.fragment.loadVideos(false, null);
    }

    @Override
    public void setListener(PtrFrameLayout frame) {
        this.fragment.loadVideos(false, frame);
    }

    @Override
    public boolean isPlaying() {
        return this.fragment.reachedEnd;
    }

    @Override
    public boolean isReady() {
        return this.fragment.loading;
    }
}
