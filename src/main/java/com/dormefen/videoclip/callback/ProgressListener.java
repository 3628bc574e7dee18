package com.dormefen.videoclip.callback;

public interface ProgressListener {
    void onProgress(long totalBytes,long contentLength,boolean done);
}
