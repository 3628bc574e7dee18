/*
 * onHandleJSON runs on the OkHttp thread and its return value becomes the Result data; the other
 * two methods run on the main thread.
 */
package com.dormefen.videoclip.net;

import com.dormefen.videoclip.entity.Result;

import org.json.JSONObject;

public interface JsonCallback {
    void onPostExecute(int requestId, Result result);

    void onError(int requestId, Exception exception);

    Object onHandleJSON(int requestId, JSONObject json);
}
