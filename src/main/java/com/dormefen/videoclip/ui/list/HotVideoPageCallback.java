package com.dormefen.videoclip.ui.list;

import com.dormefen.videoclip.callback.RefreshCallback;

import in.srain.cube.views.ptr.PtrFrameLayout;

/**
 * Paging callback for HotVideoFragment. loadMore() appends the next page and refresh(frame)
 * refreshes from page 1. isLoading() means loading, and isAtEnd() means the end was reached.
 */
class HotVideoPageCallback implements RefreshCallback {
    final HotVideoFragment fragment;

    HotVideoPageCallback(HotVideoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void loadMore() {
        this.fragment.loadVideos(false, null);
    }

    @Override
    public void refresh(PtrFrameLayout frame) {
        this.fragment.loadVideos(false, frame);
    }

    @Override
    public boolean isAtEnd() {
        return this.fragment.reachedEnd;
    }

    @Override
    public boolean isLoading() {
        return this.fragment.loading;
    }
}
