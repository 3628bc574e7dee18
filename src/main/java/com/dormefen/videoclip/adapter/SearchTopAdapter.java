/*
 * Shows a row of user avatars and nicknames for search results; tapping a cell opens that user's
 * detail page. setUsers replaces the list wholesale, and getItemCount and onBindViewHolder read it
 * directly. Each holder sizes itself from the parent RecyclerView so that four cells fill its
 * width.
 */
package com.dormefen.videoclip.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.dormefen.videoclip.R;
import com.dormefen.videoclip.entity.UserInfo;
import com.dormefen.videoclip.ui.BaseActivity;
import com.dormefen.videoclip.ui.MineDetailActivity;
import com.dormefen.videoclip.util.CircleCropTransformation;

import java.util.List;

public class SearchTopAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<UserInfo> users;
    Context context;

    public SearchTopAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return users != null ? users.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed on so the holder can size itself from the parent's measured width
        // and height.
        return new SearchTopViewHolder(this, LayoutInflater.from(context).inflate(R.layout.item_search_top, parent, false), parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SearchTopViewHolder viewHolder = (SearchTopViewHolder) holder;
        final UserInfo info = users.get(position);

        viewHolder.text.setText(info.getNickname());
        Glide.with(context).load(info.getHeadimgurl()).placeholder(R.drawable.head_big_icon_default).transform(new CircleCropTransformation(context)).into(viewHolder.icon);
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The context given to the constructor must be a BaseActivity, or this cast throws
                // on tap.
                BaseActivity activity = (BaseActivity) context;
                activity.startActivityWithAnimation(MineDetailActivity.createIntent(info.getUid(),context), 1);
            }
        });
    }

    /**
     * Stores the reference without notifying, so the caller must refresh the adapter to show the
     * new users; a null list shows nothing.
     */
    public void setUsers(List<UserInfo> users) {
        this.users = users;
    }
}
