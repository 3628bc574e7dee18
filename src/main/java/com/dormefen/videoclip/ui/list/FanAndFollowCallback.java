/*
 * Handles the answer to one fan or follow page request for FanAndFollowFragment. It parses the
 * JSON into a FanAndFollowEntity, clears the fragment's loading flag, and then either passes the
 * entity to handleResult or records the failure. The refresh flag decides where a failure shows:
 * the loading view's no-data state for a first page, or the adapter's load-more footer otherwise.
 */
package com.dormefen.videoclip.ui.list;

import com.dormefen.videoclip.entity.FanAndFollowEntity;
import com.dormefen.videoclip.entity.Result;
import com.dormefen.videoclip.net.JsonCallback;
import com.dormefen.videoclip.util.JsonUtils;

import org.json.JSONObject;

class FanAndFollowCallback implements JsonCallback {
    final FanAndFollowFragment fragment;
    private boolean isRefresh;

    public FanAndFollowCallback(FanAndFollowFragment fragment, boolean refresh) {
        this.fragment = fragment;
        this.isRefresh = refresh;
    }

    @Override
    public void onError(int requestId, Exception e) {
        // A failed first page sets reachedEnd. A failed later page leaves it false, so the next
        // scroll asks for that page again.
        this.fragment.loading = false;
        if (this.isRefresh) {
            this.fragment.reachedEnd = true;
            this.fragment.loadingView.showNoData();
            return;
        }
        this.fragment.adapter.setLoadMoreState(true, false);
        this.fragment.adapter.notifyDataSetChanged();
    }

    @Override
    public Object onHandleJSON(int requestId, JSONObject object) {
        // Converts the whole object, not a nested field, through its string form.
        return JsonUtils.fromJson(object.toString(), FanAndFollowEntity.class);
    }

    @Override
    public void onPostExecute(int requestId, Result result) {
        this.fragment.loading = false;
        this.fragment.loadingView.stopLoading();
        // Only code 1 with a parsed entity counts as success. Any other answer sets reachedEnd,
        // for later pages too, unlike onError.
        if (result.getCode() != 1 || !(result.getData() instanceof FanAndFollowEntity)) {
            if (this.isRefresh) {
                this.fragment.reachedEnd = true;
                this.fragment.loadingView.showNoData();
                return;
            }
            this.fragment.reachedEnd = true;
            this.fragment.adapter.setLoadMoreState(true, false);
            this.fragment.adapter.notifyDataSetChanged();
            return;
        }
        this.fragment.handleResult((FanAndFollowEntity) result.getData(), this.isRefresh);
    }
}
