/*
 * Base RecyclerView adapter that appends one footer row after a subclass's content rows, showing
 * either a loading indicator or a tappable error view. Subclasses report the content size and
 * types and create and bind the content holders. This class adds one to the count, maps the last
 * position to the reserved view type 9999, and routes creation and binding either to its footer
 * code or to the subclass. setLoadMoreState drives what the footer shows, and a tap on its error
 * view is forwarded to the OnRetryListener set through setRetryListener.
 */
package com.dormefen.videoclip.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dormefen.videoclip.R;

/**
 * 加载更多，在列表末尾追加一个加载更多的item。
 * 子类实现 getContentCount、getContentViewType 以及 onCreateContentViewHolder
 * 和 onBindContentViewHolder
 */
public abstract class LoadMoreAdapter<V> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private boolean loadMoreEnabled = true;
    private Context context;
    /**
     * Reserved footer view type; no subclass content type may equal it.
     */
    private final int loadMoreViewType = 9999;
    /**
     * Both flags are read only at bind time, so a change shows only after the footer is rebound.
     */
    private boolean showFooter = true;
    private boolean hasError = false;
    /**
     * When false, bindLoadMore makes the footer span all columns, which needs staggered-grid
     * layout params.
     */
    private boolean fullSpan = false;
    OnRetryListener retryListener;

    public LoadMoreAdapter(Context context) {
        this.context = context;
    }

    public LoadMoreAdapter(Context context, boolean fullSpan) {
        this.context = context;
        this.fullSpan = fullSpan;
    }

    /**
     * 实现类必须实现，用来实现自己的UI
     */
    public abstract RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent,
                                                   int viewType);

    public abstract void onBindContentViewHolder(RecyclerView.ViewHolder holder, int position);

    public abstract int getContentViewType(int position);

    public Context getContext() {
        return context;
    }

    /**
     * 用在视图展示的item个数
     */
    public abstract int getContentCount();

    /**
     * 创建加载更多的ViewHolder
     */
    protected RecyclerView.ViewHolder createLoadMoreViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false so RecyclerView attaches it itself, while the layout
        // params still come from the parent.
        View loadMoreView = LayoutInflater.from(context)
                .inflate(R.layout.item_load_more, parent, false);
        return new LoadMoreViewHolder(this, loadMoreView);
    }

    /**
     * 绑定加载更多的ViewHolder
     */
    private void bindLoadMore(RecyclerView.ViewHolder holder, int position) {
        LoadMoreViewHolder loadMoreViewHolder = (LoadMoreViewHolder) holder;

        // The cast requires a StaggeredGridLayoutManager; constructing with fullSpan true skips it
        // for other layout managers.
        if (!fullSpan) {
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) loadMoreViewHolder.itemView.getLayoutParams();
            layoutParams.setFullSpan(true);
        }
        // A hidden footer is set INVISIBLE, not GONE, so it still takes up its height.
        if (showFooter) {
            loadMoreViewHolder.itemView.setVisibility(View.VISIBLE);
            if (hasError) {
                loadMoreViewHolder.errorView.setVisibility(View.VISIBLE);
                loadMoreViewHolder.loadView.setVisibility(View.INVISIBLE);
            } else {
                loadMoreViewHolder.errorView.setVisibility(View.INVISIBLE);
                loadMoreViewHolder.loadView.setVisibility(View.VISIBLE);
            }

            // The listener is set on each bind; with no retryListener the tap does nothing.
            loadMoreViewHolder.errorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (retryListener != null) {
                        retryListener.onRetry();
                    }
                }
            });
        } else {
            loadMoreViewHolder.itemView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 是否是加载更多的位置
     */
    private boolean isLoadMorePosition(int position) {
        return loadMoreEnabled && position == getLoadMorePosition();
    }

    /**
     * 得到加载更多时的视图位置
     */
    private int getLoadMorePosition() {
        // Example: with 5 content rows getItemCount is 6 and the footer sits at position 5.
        return loadMoreEnabled ? getItemCount() - 1 : -1;
    }

    @Override
    public int getItemCount() {
        // With no content rows the count is 1: the footer alone.
        return loadMoreEnabled ? getContentCount() + 1
                : getContentCount();
    }

    @Override
    public int getItemViewType(int position) {
        // The footer check runs first, so the subclass is asked only about content positions.
        return isLoadMorePosition(position) ? loadMoreViewType
                : getContentViewType(position);
    }

    @Override
    public long getItemId(int position) {
        // The footer gets id -1; content rows keep RecyclerView's default id.
        return isLoadMorePosition(position) ? -1 : super.getItemId(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return viewType == loadMoreViewType ? createLoadMoreViewHolder(
                parent, viewType) : onCreateContentViewHolder(parent,
                viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isLoadMorePosition(position)) {
            bindLoadMore(holder, position);
        } else {
            onBindContentViewHolder(holder, position);
        }
    }

    public void setRetryListener(OnRetryListener listener) {
        retryListener = listener;
    }

    /**
     * Only stores the flags; the caller must notify the adapter before the footer redraws.
     */
    public void setLoadMoreState(boolean show, boolean hasError) {
        this.hasError = hasError;
        this.showFooter = show;
    }

}
