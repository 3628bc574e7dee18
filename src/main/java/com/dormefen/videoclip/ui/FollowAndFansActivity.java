/*
 * Shows the fans or follows list for the user id passed in the intent. initContent reads the kind
 * and uid extras, sets the title from the kind, and adds a FanAndFollowFragment to the
 * fan_container.
 */
package com.dormefen.videoclip.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.TextView;

import com.dormefen.videoclip.R;
import com.dormefen.videoclip.ui.list.FanAndFollowFragment;

/**
 * 我的关注or粉丝
 */
public class FollowAndFansActivity extends BaseActivity {
    private int kind;/*kind ==1 表示粉丝 kind ==2 表示关注*/
    private TextView titleView;
    private String uid;

    public static Intent createIntent(Context context, int type, String uid) {
        Intent intent = new Intent(context, FollowAndFansActivity.class);
        intent.putExtra("kind", type);
        intent.putExtra("uid", uid);
        return intent;
    }

    /*加载列表*/
    private void addListFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The fragment gets true for any kind other than 1, including the default of -1, and false
        // only for fans.
        transaction.add(R.id.fan_container, FanAndFollowFragment.newInstance(kind != 1, uid));
        // commitAllowingStateLoss lets the commit go through even after the activity state has
        // been saved.
        transaction.commitAllowingStateLoss();
    }

    private void readExtras() {
        kind = getIntent().getIntExtra("kind", -1);
        uid = getIntent().getStringExtra("uid");

    }

    @Override
    public void setListeners() {

    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_follow_and_fans);
        readExtras();
        titleView = (TextView) findViewById(R.id.id_title_text);
        if (kind == 1) {
            titleView.setText("我的粉丝");
        } else if (kind == 2) {
            titleView.setText("我的关注");
        }
        addListFragment();
    }
}
