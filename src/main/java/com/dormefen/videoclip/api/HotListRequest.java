/*
 * Fetches one page of the index/hot feed with a fixed page size of twenty; it differs from
 * FollowListRequest only in the URL, so both page identically.
 */
package com.dormefen.videoclip.api;

import com.dormefen.videoclip.net.JsonCallback;

import java.util.HashMap;
import java.util.Map;

public class HotListRequest extends PagedRequest {

    @Override
    public void fetchPage(int currentPage, int requestCode, JsonCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(currentPage));
        params.put("pnum", "20");
        send("https://www.videoclip.example/app/index/hot", requestCode, params, callback);
    }
}
