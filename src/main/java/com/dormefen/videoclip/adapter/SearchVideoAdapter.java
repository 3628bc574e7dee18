/*
 * Adapts a list of search results for a RecyclerView grid through LoadMoreAdapter, which calls the
 * four content methods: getContentCount, getContentViewType, onCreateContentViewHolder and
 * onBindContentViewHolder. The list is shared by reference with whoever passes it in or reads it
 * back through getVideos, and nothing here notifies the view, so callers do that after
 * appendVideos or setVideos. A video card shows the cover, a round avatar, the name, the like
 * count and the title, and opens VideoPlayActivity on tap. The bottom row is stretched across
 * every grid column.
 */
package com.dormefen.videoclip.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.dormefen.videoclip.R;
import com.dormefen.videoclip.entity.VideoListModel;
import com.dormefen.videoclip.ui.BaseActivity;
import com.dormefen.videoclip.ui.VideoPlayActivity;
import com.dormefen.videoclip.util.CircleCropTransformation;

import java.util.List;

public class SearchVideoAdapter extends LoadMoreAdapter<RecyclerView.ViewHolder> {

    /**
     * Null until the first non-null setVideos or appendVideos; getContentCount reports 0
     * meanwhile.
     */
    private List<VideoListModel> videos;

    public SearchVideoAdapter(Context context) {
        super(context);
    }

    /**
     * Null is ignored. The first list is kept by reference and later ones are appended into it,
     * without notifying the adapter.
     */
    public void appendVideos(List<VideoListModel> videos) {
        if (videos == null) {
            return;
        }
        if (this.videos == null) {
            this.videos = videos;
        } else {
            this.videos.addAll(videos);
        }
    }

    /**
     * Replaces the list by reference; null keeps the current one.
     */
    public void setVideos(List<VideoListModel> videos) {
        if (videos == null) {
            return;
        }
        this.videos = videos;
    }

    @Override
    public RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent, int viewType) {
        // 6666 builds a video card and 5555 the bottom row. Any other type returns null.
        if (viewType == 6666) {
            // attachToRoot is false because RecyclerView adds the item view itself. Inflating
            // against parent still applies the layout's params.
            return new VideoViewHolder(this, LayoutInflater.from(getContext()).inflate(R.layout.item_video_list, parent, false), parent);
        } else if (viewType == 5555) {
            return new BottomViewHolder(this, LayoutInflater.from(getContext()).inflate(R.layout.item_search_bottom, parent, false));
        }
        return null;
    }

    @Override
    public void onBindContentViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof VideoViewHolder) {
            // Content position indexes videos directly, since the footer follows all content.
            final VideoListModel model = videos.get(position);
            VideoViewHolder viewHolder = (VideoViewHolder) holder;
            Glide.with(getContext()).load(model.getAvatar()).centerCrop().placeholder(R.drawable.default_cover).into(viewHolder.cover);
            // getUser_info() must be non-null here, for the nickname below and in the click
            // handler.
            Glide.with(getContext()).load(model.getUser_info().getHeadimgurl()).placeholder(R.drawable.iconsixandfour).transform(new CircleCropTransformation(getContext())).into(viewHolder.userIcon);
            viewHolder.userName.setText(model.getUser_info().getNickname());
            // Converted to a String because setText with an int would be read as a string resource
            // id.
            viewHolder.likeText.setText(String.valueOf(model.getGood()));
            viewHolder.description.setText(model.getTitle());
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The context must be a BaseActivity for this cast to succeed.
                    BaseActivity activity = (BaseActivity) getContext();
                    activity.startActivityWithAnimation(VideoPlayActivity.newIntent(getContext(), model.getVid(),model.getUser_info()), 1);
                }
            });
        } else {
            BottomViewHolder viewHolder = (BottomViewHolder) holder;
            // Spanning all columns requires StaggeredGridLayoutManager params here.
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) viewHolder.itemView.getLayoutParams();
            layoutParams.setFullSpan(true);
        }

    }

    @Override
    public int getContentViewType(int position) {
        // Content position 0 always gets the bottom type; every other content position gets a
        // video card.
        return position == 0 ? 5555 : 6666;
    }

    @Override
    public int getContentCount() {
        return videos == null ? 0 : videos.size();
    }

    /**
     * Returns the same list the adapter indexes, not a copy, so a caller's edits change what later
     * binds show.
     */
    public List<VideoListModel> getVideos() {
        return videos;
    }
}
