/*
 * Shows a two-column video feed for one tab, whose source is chosen by the pos argument:
 * HotListRequest for 0, FollowListRequest for 1, and a TagRequest on the tag argument for any
 * other. loadVideos sends each request and, in its callback, updates page, loading and reachedEnd.
 * It shows outcomes on the loading view for a first load and on the adapter's footer otherwise.
 * HotVideoPageCallback lets BaseListFragment drive it through scrolling and pulling. On tab 0 a
 * search tab sits above the list and slides out and back with the scroll, tracked by scrollY and
 * searchViewState. Tapping a video records it in the history store in a background task and opens
 * the player.
 */
package com.dormefen.videoclip.ui.list;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dormefen.videoclip.R;
import com.dormefen.videoclip.adapter.OnRetryListener;
import com.dormefen.videoclip.adapter.OnVideoItemClickListener;
import com.dormefen.videoclip.adapter.VideoListAdapter;
import com.dormefen.videoclip.decoration.HorizontalSpacingDecoration;
import com.dormefen.videoclip.entity.Result;
import com.dormefen.videoclip.entity.VideoListModel;
import com.dormefen.videoclip.net.AsyncCallback;
import com.dormefen.videoclip.net.JsonCallback;
import com.dormefen.videoclip.net.TaskRunner;
import com.dormefen.videoclip.api.FollowListRequest;
import com.dormefen.videoclip.api.HotListRequest;
import com.dormefen.videoclip.api.PagedRequest;
import com.dormefen.videoclip.api.TagRequest;
import com.dormefen.videoclip.ui.SearchAcitivity;
import com.dormefen.videoclip.ui.VideoPlayActivity;
import com.dormefen.videoclip.util.ToastUtil;
import com.dormefen.videoclip.util.UserManager;
import com.dormefen.videoclip.util.VideoRecordStore;
import com.dormefen.videoclip.view.LoadingView;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class HotVideoFragment extends BaseListFragment {
    VideoListAdapter adapter;
    /**
     * Set once createView has run; setUserVisibleHint can be called before the view exists and
     * must not load then.
     */
    private boolean created = false;
    /**
     * Makes the first page load only once per instance; reload does not reset it.
     */
    private boolean firstLoad = true;
    Gson gson = new Gson();
    LoadingView loadingView;
    boolean loading = false;
    /**
     * Created on the first loadVideos call from pos, then reused for every page.
     */
    private PagedRequest loader;
    private TranslateAnimation slideDownAnimation;
    private TranslateAnimation slideUpAnimation;
    /**
     * Next page to append; a successful refresh sets it to 2.
     */
    int page = 1;
    /**
     * Starts true, so scrolling asks for nothing until a page returns items or a pull clears it.
     */
    boolean reachedEnd = true;
    /**
     * Kept across createView calls, so the layout is inflated only once per instance.
     */
    private View rootView;
    /**
     * Running sum of vertical scroll, compared with searchViewHeight to decide when the tab
     * slides.
     */
    private int scrollY = 0;
    private int searchViewHeight = 0;
    View searchView;
    // 3: search tab shown, 1: search tab hidden, 2: search tab sliding back in
    int searchViewState = 3;

    public static HotVideoFragment newInstance(int pos, String tag) {
        Bundle args = new Bundle();
        args.putInt("pos", pos);
        args.putString("tag", tag);
        HotVideoFragment fragment = new HotVideoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs on TaskRunner's worker, and the model arrives as the first vararg. It scans the stored
     * history for an entry with the same vid and adds the model only when none exists. No result
     * or error is reported back.
     */
    private void saveToHistory(VideoListModel model) {
        TaskRunner.execute(new AsyncCallback() {
            @Override
            public Object doInBackground(Object... objects) {
                int index = -1;
                VideoListModel model = (VideoListModel) objects[0];
                List<VideoListModel> list = VideoRecordStore.getVideoList();
                int i;
                if (list != null && list.size() > 0) {
                    for (i = 0; i < list.size(); i++) {
                        if (list.get(i).getVid().equals(model.getVid())) {
                            index = i;
                        }
                    }
                }
                if (index == -1) {
                    VideoRecordStore.addVideo(model);
                }
                return null;
            }

            @Override
            public void onError(Exception e) {
            }

            @Override
            public void onPreExecute() {
            }

            @Override
            public void onPostExecute(Object result) {
            }
        }, model);
    }

    /**
     * When the list stops at the top (scrollY 0 or less) while the tab is hidden or sliding in,
     * any running slide is cancelled and the slide-in starts over, so the tab ends fully shown.
     */
    @Override
    public void onScrollStateChanged(int newState) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE && (this.searchViewState == 1 || this.searchViewState == 2) && this.scrollY <= 0) {
            this.searchView.clearAnimation();
            showSearchTab();
        }
    }

    @Override
    public void loadData() {
        // Height used as the unit for the slide thresholds in onScrolled.
        this.searchViewHeight = (int) getResources().getDimension(R.dimen.px_88);
        this.adapter = new VideoListAdapter(getActivity());
        this.adapter.setListener(new OnVideoItemClickListener() {
            @Override
            public void onItemClick(View v, VideoListModel model) {
                HotVideoFragment.this.saveToHistory(model);
                // Type 0 keeps the default window animation; the vid is passed as a string.
                HotVideoFragment.this.startActivityWithTransition(HotVideoFragment.this.getActivity(), VideoPlayActivity.newIntent(HotVideoFragment.this.getActivity(), String.valueOf(model.getVid()), model.getUser_info()), 0);
            }
        });
        this.adapter.setRetryListener(new OnRetryListener() {
            @Override
            public void onRetry() {
                // Retry bypasses isAtEnd: it puts the footer back to the state used after a good
                // page and asks for the current page again, even though the failure set
                // reachedEnd.
                HotVideoFragment.this.adapter.setLoadMoreState(true, false);
                HotVideoFragment.this.adapter.notifyDataSetChanged();
                HotVideoFragment.this.loadVideos(false, null);
            }
        });
        getRecyclerView().setAdapter(this.adapter);
        setListener(new HotVideoPageCallback(this));
        this.searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HotVideoFragment.this.startActivityWithTransition(HotVideoFragment.this.getActivity(), new Intent(HotVideoFragment.this.getActivity(), SearchAcitivity.class), 1);
            }
        });
        // Only position 0 shows the search tab and loads at once, guarded by firstLoad. Other
        // positions hide the tab, clear the refresh frame's padding and load when
        // setUserVisibleHint finds them visible.
        int pos = getArguments().getInt("pos");
        if (pos == 0) {
            if (this.firstLoad) {
                this.firstLoad = false;
                this.searchView.setVisibility(View.VISIBLE);
                this.loadingView.showLoading();
                loadVideos(true, null);
                return;
            }
            return;
        }
        getRefreshLayout().setPadding(0, 0, 0, 0);
        this.searchView.setVisibility(View.GONE);
        // Re-running the hint check lets a tab that is already visible when its view is created
        // start its first load now.
        setUserVisibleHint(getUserVisibleHint());
    }

    @Override
    View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A later call returns the same root; only the child views are looked up again.
        if (this.rootView == null) {
            this.rootView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_hot_video_list, container, false);
        }
        this.loadingView = (LoadingView) this.rootView.findViewById(R.id.load_view);
        addEmptyView();
        this.searchView = this.rootView.findViewById(R.id.search_tab);
        this.created = true;
        return this.rootView;
    }

    @Override
    RecyclerView.LayoutManager createLayoutManager() {
        // Two columns, vertical orientation.
        return new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
    }

    @Override
    RecyclerView.ItemDecoration createItemDecoration() {
        return new HorizontalSpacingDecoration(getActivity());
    }

    public void reload() {
        // With an empty uid from UserManager, nothing is fetched and the no-data view is shown.
        if (TextUtils.isEmpty(UserManager.getUid())) {
            this.loadingView.showNoData();
            return;
        }
        // Starts over as a first load: page 1 into an empty list.
        this.page = 1;
        this.adapter.setVideos(new ArrayList<VideoListModel>());
        this.loadingView.showLoading();
        loadVideos(true, null);
    }

    /**
     * With initial true, the loading view covers the screen and shows the outcome; otherwise the
     * adapter footer does. For example, an append while page is 3 asks for page 3 and, if items
     * come back, sets page to 4. A pull asks for page 1 and, if items come back, replaces the list
     * and sets page to 2.
     */
    void loadVideos(final boolean initial, final PtrFrameLayout ptr) {
        int pos = getArguments().getInt("pos");
        String tag = getArguments().getString("tag");
        if (this.loader == null) {
            if (pos == 0) {
                this.loader = new HotListRequest();
            } else if (pos == 1) {
                this.loader = new FollowListRequest();
            } else {
                this.loader = new TagRequest(tag);
            }
        }
        // A non-null ptr means pull-to-refresh, which asks for page 1 and clears reachedEnd. The
        // page number changes only when the answer comes, so a failed refresh leaves it as it was.
        if (ptr != null) {
            this.reachedEnd = false;
        }
        this.loading = true;
        this.loader.fetchPage(ptr != null ? 1 : this.page, 0, new JsonCallback() {
            @Override
            public void onError(int requestId, Exception e) {
                // Any failure sets reachedEnd, so scrolling stops asking until a retry, or a pull,
                // which clears it; the exception's message is shown as a toast.
                HotVideoFragment.this.loading = false;
                if (ptr != null) {
                    ptr.refreshComplete();
                }
                HotVideoFragment.this.reachedEnd = true;
                if (initial) {
                    HotVideoFragment.this.loadingView.showNoData();
                } else {
                    HotVideoFragment.this.adapter.setLoadMoreState(true, true);
                    HotVideoFragment.this.adapter.notifyDataSetChanged();
                }
                ToastUtil.showToast(HotVideoFragment.this.getActivity(), e.getMessage());
            }

            @Override
            public void onPostExecute(int requestId, Result result) {
                // Only a first load stops the loading view here; the empty and failure branches
                // below may then switch it to no-data.
                if (initial) {
                    HotVideoFragment.this.loadingView.stopLoading();
                }
                HotVideoFragment.this.loading = false;
                if (result.getCode() == 1) {
                    List<VideoListModel> videos;
                    List<VideoListModel> list;
                    if (ptr == null) {
                        // Append path: the page advances before the rows are checked, so an empty
                        // page also moves it on; a null or empty list then ends paging.
                        HotVideoFragment.this.page = HotVideoFragment.this.page + 1;
                        videos = (List) result.getData();
                        if (videos == null || videos.size() <= 0) {
                            if (initial) {
                                HotVideoFragment.this.loadingView.showNoData();
                                return;
                            }
                            HotVideoFragment.this.reachedEnd = true;
                            HotVideoFragment.this.adapter.setLoadMoreState(false, false);
                            HotVideoFragment.this.adapter.notifyDataSetChanged();
                            return;
                        }
                        HotVideoFragment.this.reachedEnd = false;
                        HotVideoFragment.this.adapter.addVideos(videos);
                        HotVideoFragment.this.adapter.setLoadMoreState(true, false);
                        HotVideoFragment.this.adapter.notifyDataSetChanged();
                        return;
                    }
                    // Refresh path: the header closes first, and page becomes 2 because page 1 was
                    // just fetched. An empty answer keeps the shown rows and only sets reachedEnd;
                    // otherwise the list is replaced, not appended.
                    ptr.refreshComplete();
                    HotVideoFragment.this.page = 2;
                    list = (List) result.getData();
                    if (list == null || list.size() <= 0) {
                        HotVideoFragment.this.reachedEnd = true;
                        return;
                    }
                    HotVideoFragment.this.reachedEnd = false;
                    HotVideoFragment.this.adapter.setVideos(list);
                    HotVideoFragment.this.adapter.notifyDataSetChanged();
                    return;
                }
                // A code other than 1 is handled like onError, but the toast shows the result's
                // info text.
                if (ptr != null) {
                    ptr.refreshComplete();
                }
                HotVideoFragment.this.reachedEnd = true;
                if (initial) {
                    HotVideoFragment.this.loadingView.showNoData();
                } else {
                    HotVideoFragment.this.adapter.setLoadMoreState(true, true);
                    HotVideoFragment.this.adapter.notifyDataSetChanged();
                }
                ToastUtil.showToast(HotVideoFragment.this.getActivity(), result.getInfo());
            }

            @Override
            public Object onHandleJSON(int requestId, JSONObject object) {
                // Rows come from the "list" array, none when it is missing. The TypeToken keeps the
                // generic element type for Gson.
                if (object.optJSONArray("list") == null) {
                    return null;
                }
                return HotVideoFragment.this.gson.fromJson(object.optJSONArray("list").toString(), new TypeToken<List<VideoListModel>>() {
                }.getType());
            }
        });
    }

    private void addEmptyView() {
        // Inflated without a parent, so it can be handed to the loading view as its no-data
        // content.
        View emptyView = LayoutInflater.from(getActivity()).inflate(R.layout.view_search_empty, null, false);
        ((ImageView) emptyView.findViewById(R.id.nodata_icon)).setImageResource(R.drawable.main_no_data);
        ((TextView) emptyView.findViewById(R.id.nodata_txt)).setText("暂无视频数据哦╮(￣▽￣)╭");
        this.loadingView.addNodataView(emptyView);
    }

    private void hideSearchTab() {
        if (this.slideUpAnimation == null) {
            // Relative to its own height, the tab slides from 0 to -1, fully above, and
            // fill-after keeps it there. It is created once and reused.
            this.slideUpAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
            this.slideUpAnimation.setFillAfter(true);
            this.slideUpAnimation.setDuration(400);
            this.slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // A view animation moves only the drawing, so the tab stops taking clicks
                    // while its touch area stays in place. The refresh header goes INVISIBLE.
                    HotVideoFragment.this.searchView.setClickable(false);
                    HotVideoFragment.this.getRefreshLayout().getPtrVideoHeader().setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    HotVideoFragment.this.searchViewState = 1;
                }
            });
        }
        // startAnimation replaces any slide running on the tab, so a hide can cut off a slide-in
        // midway.
        this.searchView.startAnimation(this.slideUpAnimation);
    }

    /**
     * The state is not changed at start: onScrolled sets 2 before calling, and
     * onScrollStateChanged leaves 1 or 2 until the end sets 3.
     */
    private void showSearchTab() {
        if (this.slideDownAnimation == null) {
            // Mirror of the hide: the tab moves from -1 (fully above) to 0 over 400 ms, and
            // fill-after keeps it in place.
            this.slideDownAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            this.slideDownAnimation.setFillAfter(true);
            this.slideDownAnimation.setDuration(400);
            this.slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The tab is back: state 3, refresh header VISIBLE, clicks restored.
                    HotVideoFragment.this.searchViewState = 3;
                    HotVideoFragment.this.getRefreshLayout().getPtrVideoHeader().setVisibility(View.VISIBLE);
                    HotVideoFragment.this.searchView.setClickable(true);
                }
            });
        }
        this.searchView.startAnimation(this.slideDownAnimation);
    }

    @Override
    public void onScrolled(int dy) {
        // scrollY accumulates only while the tab is VISIBLE.
        if (this.searchView.getVisibility() == View.VISIBLE) {
            this.scrollY += dy;
            // Say searchViewHeight is 88. Scrolling down in state 3 hides the tab once scrollY
            // reaches 176, and scrolling up in state 1 starts the slide-in while scrollY is still
            // above 88, before the top is reached.
            if (this.searchViewState == 3 && dy > 0 && this.scrollY >= this.searchViewHeight * 2) {
                this.searchViewState = 1;
                hideSearchTab();
            } else if (dy < 0 && this.searchViewState == 1 && this.scrollY > this.searchViewHeight) {
                this.searchViewState = 2;
                showSearchTab();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Positions other than 0 load their first page only the first time they become visible to
        // the user, once their view exists (loadData asks again then).
        if (getArguments().getInt("pos") > 0 && getUserVisibleHint() && this.firstLoad && this.created) {
            this.firstLoad = false;
            this.loadingView.showLoading();
            loadVideos(true, null);
        }
    }
}
