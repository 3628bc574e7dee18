/*
 * Handles the outcome of a single page request for MineVideoFragment, writing results directly
 * into the fragment's fields. onHandleJSON parses the "list" array into VideoListModel items using
 * the fragment's Gson. onPostExecute appends those items, advances page and clears noMore. Errors,
 * empty pages and codes other than 1 all split the same way: the first load (refresh true) shows
 * the no-data view, while later loads set noMore and turn the adapter's load-more state off.
 */
package com.dormefen.videoclip.ui.list;

import com.google.gson.reflect.TypeToken;
import com.dormefen.videoclip.entity.Result;
import com.dormefen.videoclip.entity.VideoListModel;
import com.dormefen.videoclip.net.JsonCallback;
import com.dormefen.videoclip.util.ToastUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class VideoListCallback implements JsonCallback {
    final MineVideoFragment fragment;
    /**
     * Fixed for this one request, matching the flag passed to loadVideos.
     */
    private boolean refresh;

    public VideoListCallback(MineVideoFragment fragment, boolean refresh) {
        this.fragment = fragment;
        this.refresh = refresh;
    }

    @Override
    public void onError(int reqId, Exception e) {
        fragment.loading = false;
        if (refresh) {
            fragment.loadingView.showNoData();
        } else {
            fragment.noMore = true;
            fragment.adapter.setLoadMoreState(false, false);
            fragment.adapter.notifyDataSetChanged();
        }

    }

    @Override
    public Object onHandleJSON(int reqId, JSONObject object) {

        JSONArray array = object.optJSONArray("list");
        if (array == null) {
            // No list (a failure or empty answer): onPostExecute gets no items.
            return null;
        }
        return fragment.gson.fromJson(array.toString(), new TypeToken<List<VideoListModel>>() {
        }.getType());
    }

    @Override
    public void onPostExecute(int reqId, Result result) {

        fragment.loading = false;
        fragment.loadingView.stopLoading();
        if (result.getCode() == 1) {
            // Advances on any code 1 response, even an empty one: an empty page 3 leaves page at 4
            // with noMore true.
            fragment.page++;
            List<VideoListModel> list = (List<VideoListModel>) result.getData();
            if (list != null && list.size() > 0) {
                fragment.noMore = false;
                fragment.adapter.addVideos(list);
                fragment.adapter.setLoadMoreState(true, false);
                fragment.adapter.notifyDataSetChanged();
            } else {
                if (refresh) {
                    fragment.loadingView.showNoData();
                } else {
                    fragment.noMore = true;
                    fragment.adapter.setLoadMoreState(false, false);
                    fragment.adapter.notifyDataSetChanged();
                }
            }


        } else {
            if (refresh) {
                fragment.loadingView.showNoData();
            } else {
                fragment.noMore = true;
                fragment.adapter.setLoadMoreState(false, false);
                fragment.adapter.notifyDataSetChanged();
            }
            // Only codes other than 1 show the server's info text.
            ToastUtil.showToast(fragment.getActivity(), result.getInfo());
        }
    }
}
