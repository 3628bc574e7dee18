/*
 * Shows a paged list of followed users or of fans, chosen by the mFlag argument, for the user in
 * the uid argument when one is given. loadData builds the adapter, registers the paging callback
 * with BaseListFragment and asks for page 1. Each answer arrives in a FanAndFollowCallback, which
 * calls handleResult on success. The loading and reachedEnd flags are shared by that callback,
 * handleResult and the listener that BaseListFragment polls before asking for the next page.
 */
package com.dormefen.videoclip.ui.list;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dormefen.videoclip.R;
import com.dormefen.videoclip.adapter.FollowFansAdapter;
import com.dormefen.videoclip.callback.RefreshCallback;
import com.dormefen.videoclip.decoration.HorizontalSpacingDecoration;
import com.dormefen.videoclip.entity.FanAndFollowEntity;
import com.dormefen.videoclip.api.ProfileRequest;
import com.dormefen.videoclip.view.LoadingView;

import in.srain.cube.views.ptr.PtrFrameLayout;

public class FanAndFollowFragment extends BaseListFragment {
    FollowFansAdapter adapter;
    LoadingView loadingView;
    boolean loading = false;
    private boolean followList = true;
    /**
     * Next page to request; it grows only when a page returns items.
     */
    private int page = 1;
    /**
     * Starts true, so no load-more fires until the first page succeeds and sets it to false.
     */
    boolean reachedEnd = true;
    private ProfileRequest profileRequest;
    private String uid;

    /**
     * The keys "mFlag" and "uid" written here are the ones createView and loadData read back.
     */
    public static FanAndFollowFragment newInstance(boolean isFollowList, String uid) {
        FanAndFollowFragment fragment = new FanAndFollowFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("mFlag", isFollowList);
        bundle.putString("uid", uid);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_fan_and_follow, container, false);
        this.loadingView = (LoadingView) rootView.findViewById(R.id.id_load_view);
        this.followList = getArguments().getBoolean("mFlag");
        TextView emptyView = new TextView(getActivity());
        emptyView.setGravity(Gravity.CENTER);
        if (this.followList) {
            emptyView.setText("关注的人会显示这里哦~");
        } else {
            emptyView.setText("朋友~发布新的视频,吸引你的粉丝吧");
        }
        this.loadingView.addNodataView(emptyView);
        this.loadingView.showLoading();
        return rootView;
    }

    /**
     * An empty or missing list ends paging: a first page shows the no-data view, and a later one
     * sets the footer to (false, false). A non-empty list advances the page, for example from 1 to
     * 2 after the first answer, and appends the rows.
     */
    void handleResult(FanAndFollowEntity result, boolean refresh) {
        if (result == null || result.getList() == null || result.getList().size() <= 0) {
            if (refresh) {
                this.reachedEnd = true;
                this.loadingView.showNoData();
                return;
            }
            this.reachedEnd = true;
            this.adapter.setLoadMoreState(false, false);
            this.adapter.notifyDataSetChanged();
            return;
        }
        this.page++;
        this.reachedEnd = false;
        this.adapter.addItems(result.getList());
        this.adapter.setLoadMoreState(true, false);
        this.adapter.notifyDataSetChanged();
    }

    private void requestData(boolean follow, boolean refresh) {
        if (this.profileRequest == null) {
            this.profileRequest = new ProfileRequest();
        }
        // Set before sending, so isLoading blocks a second load-more while this request is out;
        // both callback outcomes clear it.
        this.loading = true;
        // An empty or null uid goes to getFollowOrFans, which takes no uid; otherwise
        // getHomeFollowOrFans sends it.
        if (TextUtils.isEmpty(this.uid)) {
            this.profileRequest.getFollowOrFans(0, this.page, new FanAndFollowCallback(this, refresh), follow);
        } else {
            this.profileRequest.getHomeFollowOrFans(0, this.uid, this.page, new FanAndFollowCallback(this, refresh), follow);
        }
    }

    @Override
    public void loadData() {
        this.followList = getArguments().getBoolean("mFlag");
        this.uid = getArguments().getString("uid");
        this.adapter = new FollowFansAdapter(getActivity(), true);
        getRecyclerView().setAdapter(this.adapter);
        // BaseListFragment polls this callback. loadMore() fetches the next page, isLoading() reports
        // a request in flight and isAtEnd() reports the end. refresh does nothing, so a pull
        // starts no refresh here.
        setListener(new RefreshCallback() {
            @Override
            public void loadMore() {
                FanAndFollowFragment.this.requestData(FanAndFollowFragment.this.followList, false);
            }

            @Override
            public void refresh(PtrFrameLayout frame) {
            }

            @Override
            public boolean isAtEnd() {
                return FanAndFollowFragment.this.reachedEnd;
            }

            @Override
            public boolean isLoading() {
                return FanAndFollowFragment.this.loading;
            }
        });
        // Reset because loadData runs with every new view, so a recreated view starts again at
        // page 1 with a fresh adapter.
        this.page = 1;
        requestData(this.followList, true);
    }

    @Override
    public void onScrolled(int dy) {
    }

    @Override
    public void onScrollStateChanged(int newState) {
    }

    @Override
    RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getContext());
    }

    @Override
    RecyclerView.ItemDecoration createItemDecoration() {
        return new HorizontalSpacingDecoration(getContext());
    }
}
