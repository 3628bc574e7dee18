/*
 * Sends video reports and video upload metadata through BaseRequest.send.
 */
package com.dormefen.videoclip.api;

import com.dormefen.videoclip.entity.Result;
import com.dormefen.videoclip.net.JsonCallback;
import com.dormefen.videoclip.util.UserManager;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class ReportUploadRequest extends BaseRequest{

    /**
     * The report carries the stored uid and uhex, a constant type of "1" and the video id under
     * tkey, and the inline callback ignores success, parsing and errors, so callers get no
     * outcome.
     */
    public void reportVideo(int requestCode, String vid, String content) {
        Map<String, String> params = new HashMap<>();
        params.put("uid", UserManager.getUid());
        params.put("uhex", UserManager.getUhex());
        params.put("type", "1");
        params.put("tkey", vid);
        params.put("content", content);
        send("https://www.videoclip.example/app/main/report", requestCode, params, new JsonCallback() {

            @Override
            public void onPostExecute(int code, Result result) {

            }

            @Override
            public Object onHandleJSON(int code, JSONObject jsonObject) {
                return null;
            }

            @Override
            public void onError(int code, Exception e) {
            }
        });
    }

    /**
     * All fields go out as the strings given; a null argument becomes a null map value, and how it
     * is then sent is decided by HttpClient.
     */
    public void uploadVideo(int requestCode, String title, String types, String avatar, String duration, String longitude, String latitude, JsonCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("title", title);
        params.put("types", types);
        params.put("avatar", avatar);
        params.put("duration", duration);
        params.put("longitude", longitude);
        params.put("latitude", latitude);
        send("https://www.videoclip.example/app/upload/video", requestCode, params, callback);
    }
}
