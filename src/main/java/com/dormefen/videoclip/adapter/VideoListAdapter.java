/*
 * Feeds a list of video cards that ends in the load-more footer from LoadMoreAdapter. Videos
 * arrive through setVideos or addVideos into one backing list. Each card shows a cover, the
 * author's avatar and name, a like count and a title. Card taps go to an OnVideoItemClickListener
 * with the tapped model, and avatar taps go to an AvatarClickListener. Neither setter notifies, so
 * callers refresh the adapter themselves.
 */
package com.dormefen.videoclip.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.dormefen.videoclip.R;
import com.dormefen.videoclip.entity.VideoListModel;
import com.dormefen.videoclip.util.CircleCropTransformation;

import java.util.List;

public class VideoListAdapter extends LoadMoreAdapter<RecyclerView.ViewHolder> {
    List<VideoListModel> videos;
    OnVideoItemClickListener listener;
    private float padding;

    public VideoListAdapter(Context context) {
        super(context);
        Resources resources = context.getResources();
        padding = resources.getDimension(R.dimen.px_10);
    }


    public void setListener(OnVideoItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Null is ignored; the first list becomes the backing list and later lists are appended to it,
     * so an empty list is accepted and changes nothing.
     */
    public void addVideos(List<VideoListModel> videos){
        if(videos == null){
            return;
        }
        if(this.videos == null){
            this.videos = videos;
        }else {
            this.videos.addAll(videos);
        }
    }

    /**
     * Replaces the backing list, but null keeps the current one rather than clearing it.
     */
    public void setVideos(List<VideoListModel> videos) {
        if(videos != null){
            this.videos = videos;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent, int viewType) {
        return new VideoItemViewHolder(
                LayoutInflater.from(getContext()).inflate(R.layout.item_video_list,parent,false),parent);
    }

    @Override
    public void onBindContentViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        final VideoListModel video = videos.get(position);

        final VideoItemViewHolder holder = (VideoItemViewHolder) viewHolder;
        Glide.with(getContext()).load(video.getAvatar())
                .centerCrop().placeholder(R.drawable.default_cover).into(holder.cover);
        // getUser_info is dereferenced without a check, so every video must carry one.
        Glide.with(getContext()).load(video.getUser_info().getHeadimgurl())
                .transform(new CircleCropTransformation(getContext())).placeholder(R.drawable.iconsixandfour).into(holder.userIcon);
        holder.userName.setText(video.getUser_info().getNickname());
        holder.likeCount.setText(String.valueOf(video.getGood()));

        // A null or empty title hides the description with GONE, so the card keeps no space for
        // it.
        if(TextUtils.isEmpty(video.getTitle())){
            holder.description.setText("");
            holder.description.setVisibility(View.GONE);
        }else {
            holder.description.setVisibility(View.VISIBLE);
            holder.description.setText(video.getTitle());
        }

        // The position is stored on every bind and read back at click time, so a recycled holder
        // reports the row it currently shows.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = (int) view.getTag();
                // Without a listener the tap is ignored.
                if(listener != null) {
                    VideoListModel model = videos.get(position);
                    listener.onItemClick(holder.itemView, model);
                }
            }
        });

        holder.userIcon.setOnClickListener(new AvatarClickListener(this, video));
    }

    @Override
    public int getContentViewType(int position) {
        // The single content type, distinct from the footer's reserved 9999.
        return 6666;
    }

    @Override
    public int getContentCount() {
        return videos == null ? 0 : videos.size();
    }

    /**
     * Returns the live backing list, not a copy; it is null before any videos are set.
     */
    public List<VideoListModel> getVideos() {
        return videos;
    }
}
