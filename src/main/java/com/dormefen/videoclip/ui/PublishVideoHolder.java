package com.dormefen.videoclip.ui;

/**
 * Keeps a title and content together with the PublishVideoActivity it belongs to.
 */
class PublishVideoHolder {
    final PublishVideoActivity activity;
    String title;
    String content;

    PublishVideoHolder(PublishVideoActivity activity) {
        this.activity = activity;
    }
}
