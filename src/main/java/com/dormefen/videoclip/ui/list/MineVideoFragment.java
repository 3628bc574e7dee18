/*
 * Lists videos in a two-column staggered grid, fetched one page at a time through ProfileRequest.
 * The "type" argument chooses the source: 2 calls getHomeVideos with the "uid" argument, 1 calls
 * getVideos, and any other value sends no request. loadData builds the adapter and a
 * RefreshCallback whose loadMore requests the next page. Each request sets loading and hands a new
 * VideoListCallback a refresh flag, which is true only for the first load from loadData, so only
 * that load shows the full-screen loading view. An event with code 21 removes the matching video
 * from the adapter's list.
 */
package com.dormefen.videoclip.ui.list;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.dormefen.videoclip.R;
import com.dormefen.videoclip.adapter.OnRetryListener;
import com.dormefen.videoclip.adapter.OnVideoItemClickListener;
import com.dormefen.videoclip.adapter.VideoListAdapter;
import com.dormefen.videoclip.callback.RefreshCallback;
import com.dormefen.videoclip.decoration.HorizontalSpacingDecoration;
import com.dormefen.videoclip.entity.EventEntry;
import com.dormefen.videoclip.entity.VideoListModel;
import com.dormefen.videoclip.net.AsyncCallback;
import com.dormefen.videoclip.net.TaskRunner;
import com.dormefen.videoclip.api.ProfileRequest;
import com.dormefen.videoclip.ui.VideoPlayActivity;
import com.dormefen.videoclip.util.EventBusUtils;
import com.dormefen.videoclip.view.LoadingView;

import java.util.List;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Two-column video grid backed by VideoListAdapter. Loading state lives in the loading, noMore
 * and page fields, which VideoListCallback updates directly.
 */
public class MineVideoFragment extends BaseListFragment {

    LoadingView loadingView;
    private String uid;
    private ProfileRequest dataLoader;
    /**
     * Also used by VideoListCallback to parse the "list" array.
     */
    Gson gson = new Gson();
    /**
     * True from the moment a request is sent until VideoListCallback handles its outcome.
     */
    boolean loading = false;
    /**
     * Starts true and turns false only after a page that contains items.
     */
    boolean noMore = true;

    /**
     * uid and type go into the arguments and are read back on every loadVideos call.
     */
    public static MineVideoFragment newInstance(String uid, int type) {
        MineVideoFragment fragment = new MineVideoFragment();

        Bundle bundle = new Bundle();
        bundle.putString("uid", uid);
        bundle.putInt("type", type);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mine_video, container, false);
        loadingView = (LoadingView) view.findViewById(R.id.load_view);
        // This text becomes the loading view's no-data content, shown when the first load fails or
        // returns nothing.
        TextView textView = new TextView(getActivity());
        textView.setText("朋友～发布新的视频，吸引你的粉丝吧～");
        textView.setTextColor(getResources().getColor(R.color.c333333));
        textView.setGravity(Gravity.CENTER);
        loadingView.addNodataView(textView);
        loadMoreIfNeeded();
        return view;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBusUtils.register(this);
    }

    @Override
    public void loadData() {
        // A new adapter is built on each loadData, so earlier items are not carried over.
        adapter = new VideoListAdapter(getActivity());
        adapter.setRetryListener(new OnRetryListener() {
            @Override
            public void onRetry() {
                // Puts the adapter back into its loading-more state before asking again. Because
                // page only advances on code 1, a retry re-requests the page that failed: if page
                // 3 failed, page is still 3.
                adapter.setLoadMoreState(true, false);
                adapter.notifyDataSetChanged();
                loadVideos(false);
            }
        });

        adapter.setListener(new OnVideoItemClickListener() {
            @Override
            public void onItemClick(View view, VideoListModel model) {
                startActivityWithTransition(getContext(), VideoPlayActivity.newIntent(getActivity(), model.getVid(), model.getUser_info()), 1);
            }
        });

        getRecyclerView().setAdapter(adapter);
        // In this callback, isAtEnd reports the loading flag, isLoading reports noMore, and loadMore
        // fetches the next page.
        setListener(new RefreshCallback() {
            // Left empty, so pulling to refresh triggers no request.
            @Override
            public void refresh(PtrFrameLayout frame) {

            }

            @Override
            public boolean isAtEnd() {
                return loading;
            }

            @Override
            public boolean isLoading() {
                return noMore;
            }

            @Override
            public void loadMore() {
                loadVideos(false);
            }
        });
        // Reset before the first request so the list restarts at page 1 together with the fresh
        // adapter.
        page = 1;
        loadVideos(true);
    }

    @Override
    public void onScrolled(int totalScrollDy) {

    }

    /**
     * Starts at 1, again on each loadData, and advances only on code 1 responses in
     * VideoListCallback.
     */
    int page = 1;
    VideoListAdapter adapter;

    /**
     * Sends the request for the current page. For example, page starts at 1; after a code 1
     * response it is 2, so the next loadMore asks for page 2.
     */
    private void loadVideos(final boolean refresh) {
        if (dataLoader == null) {
            dataLoader = new ProfileRequest();
        }

        // Set before the request; VideoListCallback clears it on both the error and the result
        // path.
        loading = true;

        int type = getArguments().getInt("type");
        if (refresh) {
            loadingView.showLoading();
        }
        if (type == 2) {
            // Re-read from the arguments on each call rather than cached.
            uid = getArguments().getString("uid");
            dataLoader.getHomeVideos(0, page, uid, new VideoListCallback(this, refresh));
        } else if (type == 1) {
            dataLoader.getVideos(0, page, new VideoListCallback(this, refresh));
        }
    }

    @Override
    public void onScrollStateChanged(int newState) {

    }

    @Override
    RecyclerView.LayoutManager createLayoutManager() {
        // Two columns, scrolling vertically.
        return new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
    }

    @Override
    RecyclerView.ItemDecoration createItemDecoration() {
        return new HorizontalSpacingDecoration(getActivity());
    }

    private void loadMoreIfNeeded() {
    }

    public void deleteVideo(final String vid) {

        // The vid is passed as the task's argument and arrives as params[0]. The search runs in
        // doInBackground and the removal happens in onPostExecute; for items [a, b, c] and vid b,
        // position 1 is removed.
        TaskRunner.execute(new AsyncCallback() {
            @Override
            public void onPreExecute() {

            }

            @Override
            public Object doInBackground(Object... params) {
                String id = (String) params[0];
                //查找要删除的视频位置
                int position = -1;
                List<VideoListModel> list = adapter.getVideos();
                if (list != null && list.size() > 0) {
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).getVid().equals(id)) {
                            position = i;
                            break;
                        }
                    }
                }

                return position;
            }

            @Override
            public void onPostExecute(Object o) {
                int position = (int) o;
                List<VideoListModel> list = adapter.getVideos();
                // A position of -1 skips the removal, so an unknown vid changes nothing.
                if (list != null && list.size() > 0 && position >= 0) {
                    list.remove(position);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(Exception e) {

            }
        }, vid);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnEvent(EventEntry entry) {
        switch (entry.getCode()) {
            case 21:
                String vid = (String) entry.getSubscribe();
                // Null or empty ids are ignored.
                if (!TextUtils.isEmpty(vid)) {
                    deleteVideo(vid);
                }
                break;

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusUtils.unregister(this);
    }
}
