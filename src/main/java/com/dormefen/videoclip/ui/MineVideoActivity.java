/*
 * Screen that holds a single MineVideoFragment in its container and sets the title bar text;
 * createIntent builds the intent that opens it.
 */
package com.dormefen.videoclip.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dormefen.videoclip.R;
import com.dormefen.videoclip.ui.list.MineVideoFragment;

public class MineVideoActivity extends BaseActivity {
    FrameLayout container;


    public static Intent createIntent(Context context) {
        return new Intent(context, MineVideoActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public void setListeners() {
        ((TextView) findViewById(R.id.id_title_text)).setText("我的视频");
    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_mine_video);
        container = (FrameLayout) findViewById(R.id.container);

        // A recreated screen gets its list back from the fragment manager.
        if (savedInstanceState != null) {
            return;
        }
        // The fragment is added only on a fresh start. commitAllowingStateLoss commits even if
        // state was already saved, and in that case the add can be lost when the screen is
        // recreated.
        MineVideoFragment fragment = MineVideoFragment.newInstance("", 1);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(R.id.container, fragment);
        ft.commitAllowingStateLoss();
    }

}
