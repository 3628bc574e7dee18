/*
 * Lists followed users or fans in a RecyclerView, with the load-more footer supplied by
 * LoadMoreAdapter; each row shows an avatar, a nickname and a follow button. Rows come from an
 * accumulating list filled by addItems. Binding reads each entry's is_follow flag to style the
 * button, and tapping it sends a follow or unfollow request through one lazily created
 * VideoRequest. A successful response flips the flag on the same entity object and rebinds the
 * whole list, so the button follows the server's answer rather than the tap. Tapping an avatar
 * opens that user's detail page through UserDetailClickListener.
 */
package com.dormefen.videoclip.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.dormefen.videoclip.R;
import com.dormefen.videoclip.entity.ItemFollowAndFansEntity;
import com.dormefen.videoclip.entity.Result;
import com.dormefen.videoclip.net.JsonCallback;
import com.dormefen.videoclip.api.VideoRequest;
import com.dormefen.videoclip.util.CircleCropTransformation;
import com.dormefen.videoclip.util.ToastUtil;

import org.json.JSONObject;

import java.util.List;

public class FollowFansAdapter extends LoadMoreAdapter {

    /**
     * Null until the first non-empty batch arrives; getContentCount reports that as zero, so only
     * the footer is shown.
     */
    private List<ItemFollowAndFansEntity> items;
    /**
     * Created on the first toggle and reused for later ones.
     */
    private VideoRequest followRequest;

    /**
     * fullSpan goes to LoadMoreAdapter: false makes the footer cast its layout params to
     * staggered-grid params, so the list must then use a StaggeredGridLayoutManager.
     */
    public FollowFansAdapter(Context context, boolean fullSpan) {
        super(context, fullSpan);
    }

    /**
     * Null or empty pages are ignored. The first page becomes the backing list itself and later
     * pages are added into it. Nothing is notified here, so the caller must refresh the adapter
     * after adding.
     */
    public void addItems(List<ItemFollowAndFansEntity> items) {
        if (items == null || items.size() <= 0) {
            return;
        }
        if (this.items == null) {
            this.items = items;
        } else {
            this.items.addAll(items);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent, int viewType) {
        return new FollowFansViewHolder(this, LayoutInflater.from(getContext()).inflate(R.layout.item_mine_fan, parent, false));
    }

    @Override
    public void onBindContentViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only content positions reach this method, because LoadMoreAdapter routes the last
        // position to the footer, so position is below items.size().
        final ItemFollowAndFansEntity entity = items.get(position);
        FollowFansViewHolder viewHolder = (FollowFansViewHolder) holder;
        Glide.with(getContext()).load(entity.getHeadimgurl()).placeholder(R.drawable.head_big_icon_default).transform(new CircleCropTransformation(getContext())).into(viewHolder.avatar);

        viewHolder.nickname.setText(TextUtils.isEmpty(entity.getNickname()) ? "" : entity.getNickname());
        if ("0".equals(entity.getIs_follow())) {//没有关注
            viewHolder.followText.setText("+ 关注");
            viewHolder.followText.setSelected(false);
        } else {
            viewHolder.followText.setText("已关注");
            viewHolder.followText.setSelected(true);
        }
        // A new listener is attached on every bind because holders are recycled; capturing the
        // bound entity makes the tap act on the row currently shown.
        viewHolder.followText.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                toggleFollow(entity);
            }
        });

        viewHolder.avatar.setOnClickListener(new UserDetailClickListener(this, entity.getUid()));
    }


    private void toggleFollow(final ItemFollowAndFansEntity entity) {
        if (followRequest == null) {
            followRequest = new VideoRequest();
        }
        // follow is true when the user is not yet followed, so the request asks to follow;
        // otherwise it asks to unfollow.
        boolean follow = "0".equals(entity.getIs_follow());
        followRequest.follow(entity.getUid(), 0, follow, new JsonCallback() {

            @Override
            public void onError(int requestType, Exception ex) {
                ToastUtil.showToast(getContext(), ex.getMessage());
            }

            public Object onHandleJSON(int requestType, JSONObject response) {
                return null;
            }

            public void onPostExecute(int requestType, Result result) {
                // Code 1 counts as success; the flag is re-read and inverted here rather than set
                // from the follow value that was sent.
                if (result.getCode() == 1) {
                    if ("0".equals(entity.getIs_follow())) {
                        entity.setIs_follow("1");
                    } else {
                        entity.setIs_follow("0");
                    }
                    // Rebinding every row redraws the button from the new flag.
                    notifyDataSetChanged();
                } else {
                    ToastUtil.showToast(getContext(), result.getInfo());
                }
            }
        });
    }

    @Override
    public int getContentViewType(int position) {
        // The single content view type; it has to differ from the footer's reserved 9999, or
        // content rows would be created as footers.
        return 444;
    }

    @Override
    public int getContentCount() {
        return items == null ? 0 : items.size();
    }
}
