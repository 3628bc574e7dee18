/*
 * Lets a list view query paging state and ask its owner for more data or a refresh.
 */
package com.dormefen.videoclip.callback;

import in.srain.cube.views.ptr.PtrFrameLayout;

public interface RefreshCallback {
    boolean isAtEnd();

    boolean isLoading();

    void loadMore();

    void refresh(PtrFrameLayout frame);
}
