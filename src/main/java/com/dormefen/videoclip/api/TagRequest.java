/*
 * Pages through the feed for one tag; the tag is fixed at construction and sent as the type
 * parameter on every fetchPage call.
 */
package com.dormefen.videoclip.api;

import com.dormefen.videoclip.net.JsonCallback;

import java.util.HashMap;
import java.util.Map;

public class TagRequest extends PagedRequest {

    /**
     * Set only by the constructor; a different tag needs a new instance.
     */
    private String tag;

    public TagRequest(String tag) {
        this.tag = tag;
    }

    @Override
    public void fetchPage(int currentPage, int requestCode, JsonCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(currentPage));
        params.put("pnum", "20");
        params.put("type", this.tag);
        send("https://www.videoclip.example/app/index/tag", requestCode, params, callback);
    }
}
