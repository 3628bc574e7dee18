/*
 * Shared send path: each request subclass builds its parameters and forwards them, with URL,
 * request code and callback, to HttpClient.post.
 */
package com.dormefen.videoclip.api;

import com.dormefen.videoclip.net.HttpClient;
import com.dormefen.videoclip.net.JsonCallback;

import java.util.Map;

public class BaseRequest {

    public void send(String url, int requestCode, Map<String, String> params, JsonCallback callback) {
        HttpClient.getInstance().post(true, url, requestCode, params, callback);
    }
}
