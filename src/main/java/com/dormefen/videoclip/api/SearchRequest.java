/*
 * Runs a keyword search one page at a time, twenty results per page; the keyword is sent as given,
 * with no trimming or empty check.
 */
package com.dormefen.videoclip.api;

import com.dormefen.videoclip.net.JsonCallback;

import java.util.HashMap;
import java.util.Map;

public class SearchRequest extends BaseRequest {

    public void search(int requestCode, int currentPage, String keyword, JsonCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(currentPage));
        params.put("pnum", String.valueOf(20));
        params.put("keyword", keyword);
        send("https://www.videoclip.example/app/index/search", requestCode, params, callback);

    }
}
