/*
 * Opens the user detail screen for the user id fixed at construction when its view is tapped. It
 * starts that screen through the adapter's context, which must therefore be a BaseActivity.
 */
package com.dormefen.videoclip.adapter;

import android.view.View;

import com.dormefen.videoclip.ui.BaseActivity;
import com.dormefen.videoclip.ui.MineDetailActivity;

class UserDetailClickListener implements View.OnClickListener {
    final FollowFansAdapter adapter;
    private String userId;

    public UserDetailClickListener(FollowFansAdapter adapter, String userId) {
        this.adapter = adapter;
        this.userId = userId;
    }

    @Override
    public void onClick(View v) {
        BaseActivity activity = (BaseActivity) adapter.getContext();
        activity.startActivityWithAnimation(MineDetailActivity.createIntent(userId,adapter.getContext()), 1);
    }
}
