/*
 * Groups an upload token and a video id with the PublishVideoActivity they belong to; token and
 * vid start null and are filled in later.
 */
package com.dormefen.videoclip.ui;

/**
 * Keeps an upload token and video id together with the PublishVideoActivity it belongs to.
 */
class UploadTokenInfo {
    final PublishVideoActivity activity;
    String token;
    String vid;

    UploadTokenInfo(PublishVideoActivity activity) {
        this.activity = activity;
    }
}
