/*
 * Declares start and stop notifications for an implementing object.
 */
package com.dormefen.videoclip.callback;

public interface Lifecycle {
    void onStart();

    void onStop();
}
