/*
 * Builds the screen in a fixed order in onCreateView: the subclass inflates the view, the
 * RecyclerView and refresh frame are looked up and configured, and then loadData runs, so loadData
 * can rely on both having been found. Every scroll goes first to the subclass hooks and then to
 * the load-more check, and a pull on the frame goes to the listener. The listener is the only link
 * to paging state: it answers isLoading and isAtEnd and receives loadMore and refresh.
 */
package com.dormefen.videoclip.ui.list;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dormefen.videoclip.R;
import com.dormefen.videoclip.callback.RefreshCallback;
import com.dormefen.videoclip.view.PtrVideoFrameLayout;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

/**
 * Base for screens built around one RecyclerView (m_recycler_view) inside a pull-to-refresh frame
 * (refresh_ptr_frame). Subclasses supply the view, layout manager and decoration, and drive paging
 * through the RefreshCallback given to setListener.
 */
public abstract class BaseListFragment extends BaseFragment {
    /**
     * Null until setListener; every use checks for null, so scrolling and pulling trigger nothing
     * before it is set.
     */
    RefreshCallback listener;
    private RecyclerView recyclerView;
    private PtrVideoFrameLayout refreshLayout;

    public abstract void loadData();

    public abstract void onScrolled(int dy);

    public void setListener(RefreshCallback listener) {
        this.listener = listener;
    }

    public PtrVideoFrameLayout getRefreshLayout() {
        return this.refreshLayout;
    }

    public abstract void onScrollStateChanged(int newState);

    /**
     * Must return a view holding m_recycler_view and refresh_ptr_frame; if either is missing, its
     * field stays null and its setup is skipped.
     */
    abstract View createView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState);

    /**
     * Must be a LinearLayoutManager (or a subclass) or a StaggeredGridLayoutManager, the only two
     * types loadMoreIfNeeded casts to.
     */
    abstract RecyclerView.LayoutManager createLayoutManager();

    abstract RecyclerView.ItemDecoration createItemDecoration();

    public RecyclerView getRecyclerView() {
        return this.recyclerView;
    }

    private void setupRecyclerView(View view) {
        if (view != null) {
            this.recyclerView = (RecyclerView) view.findViewById(R.id.m_recycler_view);
            if (this.recyclerView != null) {
                this.recyclerView.setLayoutManager(createLayoutManager());
                this.recyclerView.addItemDecoration(createItemDecoration());
                // A null animator turns off the add, remove and change animations.
                this.recyclerView.setItemAnimator(null);
                this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        BaseListFragment.this.onScrollStateChanged(newState);
                    }

                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        BaseListFragment.this.onScrolled(dy);
                        BaseListFragment.this.loadMoreIfNeeded();
                    }
                });
            }
        }
    }

    // Asks the listener for the next page once the first visible item is close to the end of the list.
    private void loadMoreIfNeeded() {
        if (this.recyclerView != null) {
            int firstVisibleItemPosition;
            // Counts attached child views, which can include rows partly off screen, not only
            // fully visible ones.
            int visibleCount = this.recyclerView.getChildCount();
            int totalCount = this.recyclerView.getLayoutManager().getItemCount();
            if (this.recyclerView.getLayoutManager().getChildCount() > 0) {
                if (this.recyclerView.getLayoutManager() instanceof StaggeredGridLayoutManager) {
                    // Passing null lets the manager allocate an array with one entry per span;
                    // only the first span's position is used.
                    firstVisibleItemPosition = ((StaggeredGridLayoutManager) this.recyclerView.getLayoutManager()).findFirstVisibleItemPositions(null)[0];
                } else {
                    firstVisibleItemPosition = ((LinearLayoutManager) this.recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                }
            } else {
                // With no children the first position counts as 0, so an empty list (0 - 0 <= 1)
                // still asks for more when allowed.
                firstVisibleItemPosition = 0;
            }
            // Asks for more once the items below the window fit within first + 1. For example,
            // with 20 items, 6 on screen and first visible 13, 20 - 6 = 14 <= 14 fires. Nothing is
            // asked while isLoading() or isAtEnd() is true.
            if (totalCount - visibleCount <= firstVisibleItemPosition + 1 && this.listener != null && !this.listener.isLoading() && !this.listener.isAtEnd()) {
                this.listener.loadMore();
            }
        }
    }

    private void setupRefreshLayout(View view) {
        if (view != null) {
            this.refreshLayout = (PtrVideoFrameLayout) view.findViewById(R.id.refresh_ptr_frame);
            if (this.refreshLayout != null) {
                this.refreshLayout.setPtrHandler(new PtrHandler() {
                    @Override
                    public void onRefreshBegin(PtrFrameLayout frame) {
                        // A pull hands the frame to the listener only when isLoading() is false.
                        if (BaseListFragment.this.listener != null && !BaseListFragment.this.listener.isLoading()) {
                            BaseListFragment.this.listener.refresh(frame);
                        }
                    }

                    @Override
                    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                        // Allows a pull only when the content cannot scroll further up, that is,
                        // when it sits at its top.
                        return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
                    }
                });
                // Pull-to-refresh library settings: the header moves at 1/1.7 of the finger's
                // travel, and a refresh needs a pull of 1.2 header heights. The refresh starts on
                // release rather than when that height is reached, and the header stays open until
                // refreshComplete is called. Durations are in milliseconds.
                this.refreshLayout.setResistance(1.7f);
                this.refreshLayout.setRatioOfHeaderHeightToRefresh(1.2f);
                this.refreshLayout.setDurationToClose(200);
                this.refreshLayout.setDurationToCloseHeader(1000);
                this.refreshLayout.setPullToRefresh(false);
                this.refreshLayout.setKeepHeaderWhenRefresh(true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // createView may return null; both setup steps then do nothing.
        View view = createView(inflater, container, savedInstanceState);
        setupRecyclerView(view);
        setupRefreshLayout(view);
        loadData();
        return view;
    }
}
