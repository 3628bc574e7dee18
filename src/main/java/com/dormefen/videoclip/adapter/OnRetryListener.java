/*
 * Called by LoadMoreAdapter when the footer's error view is tapped.
 */
package com.dormefen.videoclip.adapter;

public interface OnRetryListener {
    void onRetry();
}
