/*
 * Receives the cumulative bytes written and the total length; UploadRequestBody calls it after
 * each chunk.
 */
package com.dormefen.videoclip.callback;

public interface ProgressListener {
    void onProgress(long bytesWritten,long contentLength,boolean done);
}
