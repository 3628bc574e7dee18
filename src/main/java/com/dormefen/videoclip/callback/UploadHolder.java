/*
 * Accepts an Uploader through a single setter.
 */
package com.dormefen.videoclip.callback;

public interface UploadHolder {
    void setUploader(Uploader uploader);
}
