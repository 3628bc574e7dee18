/*
 * Shows search results as a horizontal strip of users above a two-column staggered grid of videos.
 * The strip's holder sits over the grid, and each grid scroll shifts the holder's top margin by
 * the accumulated offset, so both appear to move together; the grid's top padding equals the
 * holder's measured height. Grid scrolls also ask the RefreshCallback for more videos near the
 * end, and strip scrolls toggle a more arrow that pages the strip forward. setDataSource replaces
 * or appends the videos and, on a fresh search, refreshes the users and the holder's visibility.
 */
package com.dormefen.videoclip.view;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dormefen.videoclip.R;
import com.dormefen.videoclip.adapter.SearchTopAdapter;
import com.dormefen.videoclip.adapter.SearchVideoAdapter;
import com.dormefen.videoclip.callback.RefreshCallback;
import com.dormefen.videoclip.decoration.HorizontalSpacingDecoration;
import com.dormefen.videoclip.entity.SearchEntity;
import com.dormefen.videoclip.entity.VideoListModel;

import java.util.List;

public class SearchView extends FrameLayout {

    /**
     * Set in onFinishInflate; checkScrollBottom does nothing while it is still null.
     */
    RecyclerView mUserRecyclerView;

    private RecyclerView mVideoRecyclerView;
    private RefreshCallback mRefreshCallback;
    private SearchVideoAdapter mNewVideoAdapter;
    private SearchTopAdapter mUserAdapter;

    LinearLayoutManager mLineartManager = null;
    private int hight;
    /**
     * Sum of every grid dy since the last reset; its negative is the holder's top margin.
     */
    private int total = 0;
    private ImageView mUserMore;
    private LinearLayout mSearchTopHolder;

    public SearchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(getContext(), R.layout.view_search, this);
    }

    /**
     * Runs on every scroll of the grid. The position taken is the first element of the returned
     * array, plus one. For example, with 20 items, 6 children and position 13, 20 - 6 = 14 <= 14
     * meets the condition. loadMore() is called only when a callback is set and it is neither at the
     * end nor loading.
     */
    final void checkBottomAndLoadMore() {
        int visibleItemCount = mVideoRecyclerView.getChildCount();
        int itemCount = mVideoRecyclerView.getLayoutManager().getItemCount();
        int firstVisiblePosition;
        // With no laid-out children there is no first position to ask for, so 0 is used.
        if (mVideoRecyclerView.getLayoutManager().getChildCount() > 0) {
            StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) mVideoRecyclerView.getLayoutManager();
            // Passing null lets the manager allocate an array with one entry per span; with two
            // spans, only the first column's position is used.
            int[] firstPositions = staggeredGridLayoutManager.findFirstVisibleItemPositions(null);
            firstVisiblePosition = firstPositions[0];
        } else {
            firstVisiblePosition = 0;
        }
        firstVisiblePosition = firstVisiblePosition + 1;

        if (itemCount - visibleItemCount <= firstVisiblePosition
                && mRefreshCallback != null
                && !mRefreshCallback.isAtEnd()
                && !mRefreshCallback.isLoading()) {
            mRefreshCallback.loadMore();
        }
    }

    final void checkScrollBottom() {
        if (mUserRecyclerView != null) {
            int visibleItemCount = mUserRecyclerView.getChildCount();
            int itemCount = mUserRecyclerView.getLayoutManager().getItemCount();
            int firstVisiblePosition;
            if (mUserRecyclerView.getLayoutManager().getChildCount() > 0) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mUserRecyclerView.getLayoutManager();
                firstVisiblePosition = linearLayoutManager.findFirstVisibleItemPosition();
            } else {
                firstVisiblePosition = 0;
            }
            // Hides the arrow once the strip's last item is on screen: with 10 users, 4 children
            // and first position 6, 10 - 4 = 6 <= 6, so it becomes invisible.
            if (itemCount - visibleItemCount <= firstVisiblePosition)
                mUserMore.setVisibility(View.INVISIBLE);
            else
                mUserMore.setVisibility(View.VISIBLE);
        }
    }

    private void iniUserRecyclerView() {
        mUserRecyclerView = (RecyclerView) findViewById(R.id.search_top_recyclerview);
        mUserRecyclerView.setHasFixedSize(true);
        mUserAdapter = new SearchTopAdapter(this.getContext());
        // Replaces smooth scrolling for the user strip, which the more arrow uses to jump ahead.
        mLineartManager = new LinearLayoutManager(getContext()) {
            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
                LinearSmoothScroller linearSmoothScroller =
                        new LinearSmoothScroller(recyclerView.getContext()) {
                            @Override
                            protected int calculateTimeForScrolling(int dx) {
                                // Distances beyond 3000 pixels are timed as 3000, so a long jump
                                // takes no longer than a 3000-pixel one.
                                return super.calculateTimeForScrolling(dx > 3000 ? 3000 : dx);
                            }

                            @Override
                            public PointF computeScrollVectorForPosition(int targetPosition) {
                                return mLineartManager.computeScrollVectorForPosition(targetPosition);
                            }
                        };
                linearSmoothScroller.setTargetPosition(position);
                startSmoothScroll(linearSmoothScroller);


            }
        };
        mLineartManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mUserRecyclerView.setLayoutManager(mLineartManager);
        mUserRecyclerView.setAdapter(mUserAdapter);
        mUserRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Checked on scroll-state changes, not on each scrolled event, so the arrow
                // updates when scrolling starts, settles or stops.
                checkScrollBottom();
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {


            }
        });


    }

    private void iniVideoRecyclerView() {
        mVideoRecyclerView = (RecyclerView) findViewById(R.id.search_view_bottom);
        // Two vertical columns; checkBottomAndLoadMore casts to this manager type.
        mVideoRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(2,
                StaggeredGridLayoutManager.VERTICAL));
        mVideoRecyclerView.setItemAnimator(null);
        mVideoRecyclerView.addItemDecoration(new HorizontalSpacingDecoration(getContext()));
        mVideoRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // scroll runs before the load-more check on every event, so the holder keeps
                // tracking the grid even while more data is being requested.
                scroll(dy);
                checkBottomAndLoadMore();

            }
        });
        mNewVideoAdapter = new SearchVideoAdapter(SearchView.this.getContext());
        mVideoRecyclerView.setAdapter(mNewVideoAdapter);
    }

    final void scroll(int dy) {
        // Example: 120 pixels down and then 40 up gives total 80 and a top margin of -80, lifting
        // the holder 80 pixels.
        total = total + dy;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mSearchTopHolder.getLayoutParams();
        layoutParams.setMargins(0, -total, 0, 0);
        mSearchTopHolder.setLayoutParams(layoutParams);
    }

    public void loadMoreError() {
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs once the constructor's layout has been inflated, so each findViewById here can find
        // its view.
        iniUserRecyclerView();
        mSearchTopHolder = (LinearLayout) findViewById(R.id.search_top_holder);
        mUserMore = (ImageView) findViewById(R.id.search_more);
        iniVideoRecyclerView();
        mUserMore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) mUserRecyclerView.getLayoutManager();
                // Targets one screenful ahead: with first visible position 2 and 4 children on
                // screen, it scrolls toward position 6.
                int target = layoutManager.findFirstVisibleItemPosition() + mUserRecyclerView.getChildCount();
                mUserRecyclerView.smoothScrollToPosition(target);
            }
        });
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Valid only after a measure pass; setDataSource reads it as the grid's top padding.
        hight = mSearchTopHolder.getMeasuredHeight();

    }

    public void setNoMoreData() {
        // Makes the same adapter call as the empty load-more branch of setDataSource, followed by
        // a redraw.
        mNewVideoAdapter.setLoadMoreState(false, false);
        mNewVideoAdapter.notifyDataSetChanged();
    }

    public void setDataSource(SearchEntity entity, boolean isLoadMore) {
        // A null entity changes nothing, not even the user strip.
        if (entity == null) {
            return;
        }

        if (entity.getVlist() != null && entity.getVlist().size() > 0) {
            if (!isLoadMore) {
                // A fresh result set restarts the offset count at 0.
                total = 0;
                List<VideoListModel> videos = entity.getVlist();
                // An empty VideoListModel is put ahead of the results at position 0; this changes
                // the entity's own list, and that is the list the adapter receives.
                videos.add(0, new VideoListModel());
                mNewVideoAdapter.setVideos(videos);
            } else {
                mNewVideoAdapter.appendVideos(entity.getVlist());
            }
        } else {
            if (!isLoadMore) {
                // No grid is left to scroll, so the offset and the header's margin go back to 0.
                scroll(-total);
                if (mNewVideoAdapter.getVideos() != null)
                    mNewVideoAdapter.getVideos().clear();
            } else {
                mNewVideoAdapter.setLoadMoreState(false, false);
            }
        }
        mNewVideoAdapter.notifyDataSetChanged();
        if (isLoadMore) {
            // Load-more pages carry only videos, so the user strip and the padding are left as
            // they were.
            return;
        }

        if (entity.getUlist() != null && entity.getUlist().size() > 0) {
            mUserAdapter.setUsers(entity.getUlist());
            mUserAdapter.notifyDataSetChanged();
            // Fewer than 5 users hides the arrow entirely (GONE), while checkScrollBottom only
            // switches it between visible and invisible.
            if (entity.getUlist().size() < 5) {
                mUserMore.setVisibility(View.GONE);
            } else {
                mUserMore.setVisibility(View.VISIBLE);
            }
            mSearchTopHolder.setVisibility(View.VISIBLE);
            // The grid goes back to its top, and its first row starts below the holder, using the
            // height taken in the last onMeasure.
            mVideoRecyclerView.scrollToPosition(0);
            mVideoRecyclerView.setPadding(0, hight, 0, 0);
        } else {
            // With no users the holder is hidden and the grid gets no top gap.
            mSearchTopHolder.setVisibility(View.GONE);
            mVideoRecyclerView.setPadding(0, 0, 0, 0);
        }

    }

    public void setRefreshCallback(RefreshCallback mRefreshCallback) {
        this.mRefreshCallback = mRefreshCallback;
    }

}
