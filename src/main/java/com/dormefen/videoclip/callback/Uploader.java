/*
 * Starts an upload from metadata, a file path and a Context, and receives a vid string through
 * onResult.
 */
package com.dormefen.videoclip.callback;

import android.content.Context;

public interface Uploader {
    void upload(String title,String desc,String category,String tags,String path,Context context);
    void onResult(String vid);
}
