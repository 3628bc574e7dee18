/*
 * Feeds a paged RecyclerView with a mixed list of objects, choosing a row layout from each
 * object's class: a video's author block, a banner, a comment or an empty placeholder.
 * getContentViewType maps the item class to a type code, and onCreateContentViewHolder inflates
 * the matching holder. onBindContentViewHolder then fills that holder according to its class. The
 * footer is built here as a load-more row over a white spacer. Clicks on the follow button, author
 * icon and comment icons leave the adapter through EventBus posts or EventClickListener.
 */
package com.dormefen.videoclip.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.dormefen.videoclip.R;
import com.dormefen.videoclip.entity.BannerEntity;
import com.dormefen.videoclip.entity.EmptyEntity;
import com.dormefen.videoclip.entity.EventEntry;
import com.dormefen.videoclip.entity.ItemCommentEntity;
import com.dormefen.videoclip.entity.VideoPlayEntity;
import com.dormefen.videoclip.util.CircleCropTransformation;
import com.dormefen.videoclip.util.EventBusUtils;

import java.util.List;

public class MixedContentAdapter extends LoadMoreAdapter {
    /**
     * The four type codes link getContentViewType to onCreateContentViewHolder, so a new item kind
     * needs a code and a branch in both.
     */
    private static final int TYPE_AUTHOR_INFO = 1111;
    private static final int TYPE_BANNER = 2222;
    private static final int TYPE_COMMENT = 3333;
    private static final int TYPE_EMPTY = 4444;

    /**
     * Holds the caller's list itself rather than a copy, so changes the caller makes to it are
     * seen on the next count or bind.
     */
    private List<Object> items;

    /**
     * When true, author rows hide their follow button; it is read at bind time, so it only affects
     * rows bound after the change.
     */
    private boolean hideFollow = false;
    public MixedContentAdapter(Context context,boolean hasLoadMore) {
        super(context,hasLoadMore);
    }

    public void setItems(List<Object> items){
        this.items = items;
    }
    public void setHideFollow(boolean hide){
        this.hideFollow = hide;
    }
    @Override
    public RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent, int viewType) {
        if( viewType == TYPE_AUTHOR_INFO){
            return new AuthorInfoViewHolder(this, LayoutInflater.
                    from(getContext()).inflate(R.layout.item_video_content,null,false));
        }else if(viewType == TYPE_BANNER){
            return new WidthFittedHolder(this, LayoutInflater.
                    from(getContext()).inflate(R.layout.item_video_banner,null,false));
        }else if(viewType == TYPE_COMMENT){
            return new CommentViewHolder(this, LayoutInflater.
                    from(getContext()).inflate(R.layout.item_video_comment,null,false));
        }else if(viewType == TYPE_EMPTY){
            return new FullWidthHolder(this, LayoutInflater.
                    from(getContext()).inflate(R.layout.item_video_empty,null,false));
        }

        return null;
    }

    /**
     * Position indexes items directly, and the cast in each branch relies on getContentViewType
     * having chosen this holder from the same item's class.
     */
    @Override
    public void onBindContentViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof AuthorInfoViewHolder){
            final AuthorInfoViewHolder authorHolder = (AuthorInfoViewHolder) holder;
            final VideoPlayEntity entity = (VideoPlayEntity) items.get(position);
            Glide.with(getContext()).load(entity.getUser_info().getHeadimgurl()).placeholder(R.drawable.head_big_icon_default)
                    .transform(new CircleCropTransformation(getContext())).into(authorHolder.authorIcon);
            authorHolder.authorName.setText(TextUtils.isEmpty(entity.getUser_info().getNickname()) ? ""
                    : entity.getUser_info().getNickname());
            authorHolder.authorContent.setText(TextUtils.isEmpty(entity.getTitle()) ? "" : entity.getTitle());
            authorHolder.followText.setText(TextUtils.isEmpty(entity.getWatch()) ? "" : entity.getWatch());
            authorHolder.likeText.setText(TextUtils.isEmpty(entity.getGood()) ? "" : entity.getGood());
            authorHolder.commentText.setText(TextUtils.isEmpty(entity.getComment()) ? "" : entity.getComment());
            authorHolder.topLikeText.setText(TextUtils.isEmpty(entity.getGood()) ? "" : entity.getGood());

            // Visibility is set in both branches because holders are recycled and may carry the
            // previous row's state.
            if(hideFollow){
                authorHolder.addFollowButton.setVisibility(View.GONE);
            }else {
                authorHolder.addFollowButton.setVisibility(View.VISIBLE);
            }

            // The top like count is always hidden here and the like container shown, so a reused
            // holder starts from the same layout.
            authorHolder.topLikeText.setVisibility(View.GONE);
            authorHolder.likeContainer.setVisibility(View.VISIBLE);

            // Only the exact string "0" counts as not followed; null or any other value, such as
            // "1", gives the selected, followed state.
            if("0".equals(entity.getIs_follow())){
                authorHolder.addFollowButton.setSelected(false);
                authorHolder.addFollowButton.setText("+ 关注");
            }else {
                authorHolder.addFollowButton.setSelected(true);
                authorHolder.addFollowButton.setText("已关注");
            }

            // Posts event 10 carrying the bound entity; each bind installs a new listener, so a
            // click reports the row's current entity.
            authorHolder.addFollowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventBusUtils.post(EventEntry.getInstance(10,entity));
                }
            });

            // Posts event 12 with no payload, so the receiver gets no reference to which row's
            // icon was pressed.
            authorHolder.authorIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventBusUtils.post(EventEntry.getInstance(12,null));
                }
            });
        }else if(holder instanceof WidthFittedHolder){
        }else if(holder instanceof CommentViewHolder){
            CommentViewHolder commentHolder = (CommentViewHolder) holder;
            ItemCommentEntity entity = (ItemCommentEntity) items.get(position);
            Glide.with(getContext()).load(entity.getUser_info().getHeadimgurl()).placeholder(R.drawable.head_big_icon_default)
                    .transform(new CircleCropTransformation(getContext())).into(commentHolder.icon);
            commentHolder.name.setText(TextUtils.isEmpty(entity.getUser_info().getNickname()) ? ""
                    : entity.getUser_info().getNickname());
            commentHolder.content.setText(TextUtils.isEmpty(entity.getContent()) ? "" : entity.getContent());
            commentHolder.time.setText(TextUtils.isEmpty(entity.getCtime()) ? "" : entity.getCtime());

            // The commenter's uid is captured at bind time for this row and handed to
            // EventClickListener.
            commentHolder.icon.setOnClickListener(new EventClickListener(this, entity.getUser_info().getUid()));
        }else if(holder instanceof FullWidthHolder){
        }
    }

    /**
     * Any item class outside the four known ones maps to -1.
     */
    @Override
    public int getContentViewType(int position) {
        Object obj = items.get(position);
        if(obj instanceof VideoPlayEntity){
            return TYPE_AUTHOR_INFO;
        }else if(obj instanceof BannerEntity){
            return TYPE_BANNER;
        }else if(obj instanceof ItemCommentEntity){
            return TYPE_COMMENT;
        }else if(obj instanceof EmptyEntity){
            return TYPE_EMPTY;
        }

        return -1;
    }

    /**
     * Builds the footer as a vertical LinearLayout: the load-more row inflated against the parent,
     * then a full-width white spacer px_96 tall.
     */
    @Override
    protected RecyclerView.ViewHolder createLoadMoreViewHolder(ViewGroup parent, int viewType) {
        View loadMoreView =  LayoutInflater.from(getContext()).
                inflate(R.layout.item_load_more,parent,false);

        // white spacer placed below the load-more row
        View blankView = new View(getContext());
        blankView.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) getContext().getResources().getDimension(R.dimen.px_96));


        // The spacer gets its LinearLayout params at addView, so it takes full width and the px_96
        // height inside the container.
        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        container.addView(loadMoreView);
        container.addView(blankView,params);
        return new LoadMoreViewHolder(this, container);
    }

    /**
     * A null list counts as zero rows, so the adapter shows no content before setItems.
     */
    @Override
    public int getContentCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Returns the same list instance, so edits made through it change what the adapter binds.
     */
    public List<Object> getItems() {
        return items;
    }

}
