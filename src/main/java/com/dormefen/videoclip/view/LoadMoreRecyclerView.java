/*
 * A RecyclerView that asks a RefreshCallback for more items when a scroll brings the list near its
 * end. A scroll listener added in the constructor runs the end check on every scroll event. The
 * callback's isAtEnd and isLoading flags keep it from firing a new load while one is running or
 * after the last page.
 */
package com.dormefen.videoclip.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;

import com.dormefen.videoclip.callback.RefreshCallback;

public class LoadMoreRecyclerView extends RecyclerView {


    private RefreshCallback mRefreshCallback;

    public LoadMoreRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initial();
    }

    /**
     * Near the end of the list this calls loadMore() on the callback, and only when it is neither
     * at the end nor loading; with no callback set it does nothing.
     */
    final void checkBottomAndLoadMore() {
        int childCount = getChildCount();
        // childCount counts the item views currently attached, roughly one screen's worth.
        int totalItemCount = getLayoutManager().getItemCount();

        int firstVisibleItem = 0;
        if (getLayoutManager().getChildCount() > 0) {
            if (getLayoutManager() instanceof StaggeredGridLayoutManager) {
                int[] firstPosition = ((StaggeredGridLayoutManager) getLayoutManager()).findFirstVisibleItemPositions(null);
                // For staggered grids only the first span's first visible position is used.
                firstVisibleItem = firstPosition[0];
            } else if (getLayoutManager() instanceof LinearLayoutManager) {
                firstVisibleItem = ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
            }
        }
        // Example: 20 items, 8 attached views, first visible position 11: 20 - 8 = 12 <= 12, so
        // loading starts. An empty list gives 0 <= 1, which also passes.
        if ((totalItemCount - childCount) <= (firstVisibleItem + 1)) {
            if (mRefreshCallback != null) {
                if (!mRefreshCallback.isAtEnd() && !mRefreshCallback.isLoading()) {
                    mRefreshCallback.loadMore();
                }
            }
        }
    }

    private void initial() {
        addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                checkBottomAndLoadMore();
            }
        });
    }

    public void setRefreshCallback(RefreshCallback mRefreshCallback) {
        this.mRefreshCallback = mRefreshCallback;
    }
}
