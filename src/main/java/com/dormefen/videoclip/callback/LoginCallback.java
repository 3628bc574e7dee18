/*
 * Reports whether a login attempt succeeded.
 */
package com.dormefen.videoclip.callback;

public interface LoginCallback {
    void onResult(boolean success);
}
