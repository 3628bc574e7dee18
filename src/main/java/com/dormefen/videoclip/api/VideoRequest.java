/*
 * Wraps per-video actions (comments, likes, deletion, watch, author follow) plus comment paging
 * and video info. Each method takes the video or user id first and requestCode second, unlike
 * ProfileRequest, then posts a fresh map through BaseRequest.send.
 */
package com.dormefen.videoclip.api;

import com.dormefen.videoclip.net.JsonCallback;

import java.util.HashMap;
import java.util.Map;

public class VideoRequest extends BaseRequest{

    /**
     * Comments are paged twenty at a time for the given vid; currentPage is sent as its decimal
     * string.
     */
    public void getCommentList(String vid, int requestCode, int currentPage, JsonCallback callback) {

        Map<String, String> params = new HashMap<>();
        params.put("vid", vid);
        params.put("page", String.valueOf(currentPage));
        params.put("pnum", String.valueOf(20));

        send("https://www.videoclip.example/app/video/commentlist", requestCode, params, callback);
    }

    /**
     * Fetches details for a single vid, with no paging.
     */
    public void getVideoInfo(String vid, int requestCode, JsonCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("vid", vid);
        send("https://www.videoclip.example/app/video/info", requestCode, params, callback);
    }

    public void postComment(String vid, int requestCode, String content, JsonCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("vid", vid);
        params.put("content", content);
        send("https://www.videoclip.example/app/video/docomment", requestCode, params, callback);
    }

    /**
     * The follow flag selects the endpoint, true for dofollow and false for unfollow, with huid
     * naming the other user in both cases.
     */
    public void follow(String huid, int requestCode, boolean follow, JsonCallback callback) {
        String url = follow ? "https://www.videoclip.example/app/home/dofollow" : "https://www.videoclip.example/app/home/unfollow";
        Map<String, String> params = new HashMap<>();
        params.put("huid", huid);
        send(url, requestCode, params, callback);
    }

    /**
     * Like and unlike are separate endpoints rather than one toggle, so the caller must know the
     * current state to pick the right one.
     */
    public void like(String vid, int requestCode, JsonCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("vid", vid);
        send("https://www.videoclip.example/app/video/dogood", requestCode, params, callback);
    }

    public void unlike(String vid, int requestCode, JsonCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("vid", vid);
        send("https://www.videoclip.example/app/video/ungood", requestCode, params, callback);
    }

    public void delete(String vid, int requestCode, JsonCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("vid", vid);
        send("https://www.videoclip.example/app/video/delete", requestCode, params, callback);
    }

    public void watch(String vid, int requestCode, JsonCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("vid", vid);
        send("https://www.videoclip.example/app/video/dowatch", requestCode, params, callback);
    }
}
