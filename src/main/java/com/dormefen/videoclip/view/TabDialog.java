/*
 * Shows a channel picker whose grid lists two fixed tabs first, followed by any tab types from
 * AppConfig, in three columns. The constructor fills the grid, sets up the title bar and window,
 * and then registers a show listener. Each time the dialog appears, the panel slides down from
 * above and the grid replays its layout animation. The close icon slides the panel back up and
 * dismisses only when that slide ends. A grid tap posts event code 1 with the tapped position and
 * closes the dialog straight away.
 */
package com.dormefen.videoclip.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormefen.videoclip.R;
import com.dormefen.videoclip.adapter.OnTabClickListener;
import com.dormefen.videoclip.adapter.TabMenuAdapter;
import com.dormefen.videoclip.entity.EventEntry;
import com.dormefen.videoclip.entity.TabTypeEntity;
import com.dormefen.videoclip.util.AppConfig;
import com.dormefen.videoclip.util.EventBusUtils;

import java.util.ArrayList;
import java.util.List;

public class TabDialog extends Dialog {
    private Context mContext;
    View view;
    /**
     * Assigned in iniView and used again on every show to restart its layout animation.
     */
    GridRecyclerView mGridRecyclerView;
    /**
     * The exit slide is created on the first close tap and reused after that, so its end listener
     * is attached only once.
     */
    TranslateAnimation mDimissTrans;
    /**
     * The entry slide is created on the first show and reused on later shows.
     */
    TranslateAnimation mTranslateAnim;

    public TabDialog(Context context) {
        super(context, R.style.dialog_translucent);
        this.mContext = context;
        this.view = LayoutInflater.from(this.mContext).inflate(R.layout.dialog_tab_layout, null);
        setContentView(view);
        iniView(view);
        iniTitle(view);
        setView();
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Clears any transform kept by fillAfter from an earlier slide, so the new slide
                // starts from its first frame.
                view.clearAnimation();
                if (mTranslateAnim == null) {
                    // Y goes from -1 to 0 of the view's own height, so the panel starts one full
                    // height above its place and slides down into it.
                    mTranslateAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
                    mTranslateAnim.setDuration(250L);
                    mTranslateAnim.setFillAfter(true);
                }
                // Replays the grid's cell layout animation each time the dialog is shown, not only
                // on first layout.
                mGridRecyclerView.startLayoutAnimation();
                view.startAnimation(mTranslateAnim);
            }
        });
    }


    /**
     * The two fixed tabs always take positions 0 and 1. For example, if AppConfig returns three
     * types, the list has five entries and the configured types sit at positions 2 to 4.
     */
    private List<TabTypeEntity> createData() {
        List<TabTypeEntity> data = new ArrayList<TabTypeEntity>();
        TabTypeEntity mHot = new TabTypeEntity();
        mHot.setLocalIcon(R.drawable.home_hot);
        mHot.setName("热门");
        data.add(mHot);

        TabTypeEntity mFollow = new TabTypeEntity();
        mFollow.setLocalIcon(R.drawable.home_follow);
        mFollow.setName("关注");
        data.add(mFollow);
        List<TabTypeEntity> tabTypes = AppConfig.getTabTypes();
        // A null or empty result leaves only the two fixed tabs.
        if (tabTypes != null && tabTypes.size() > 0) {
            data.addAll(tabTypes);
        }
        return data;
    }

    private void iniTitle(View view) {
        TextView mTitle = (TextView) view.findViewById(R.id.id_title_text);
        mTitle.setText("全部频道");
        ImageView mBack = (ImageView) view.findViewById(R.id.id_title_back);
        mBack.setVisibility(View.GONE);
        ImageView mFun = (ImageView) view.findViewById(R.id.id_title_fun);
        mFun.setVisibility(View.VISIBLE);
        mFun.setImageResource(R.drawable.home_close);
        mFun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TabDialog.this.view.clearAnimation();
                if (mDimissTrans == null) {
                    // Y goes from 0 to -1, so the panel slides up by its own height and out of
                    // view.
                    mDimissTrans = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
                    mDimissTrans.setDuration(250L);
                    mDimissTrans.setFillAfter(true);
                    mDimissTrans.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Dismissing here instead of on the tap lets the whole upward slide
                            // play before the window closes.
                            dismiss();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }
                TabDialog.this.view.startAnimation(mDimissTrans);
            }
        });
    }

    private void iniView(View view) {
        mGridRecyclerView = (GridRecyclerView) view.findViewById(R.id.tab_recycler);
        // Lays the cells out in three columns.
        mGridRecyclerView.setLayoutManager(new GridLayoutManager(mContext, 3));
        TabMenuAdapter adapter = new TabMenuAdapter(mContext, createData(), new OnTabClickListener() {
            @Override
            public void onClick(View v, int position) {
                // The position is an index into the createData list, so the receiver can tell the
                // fixed tabs at 0 and 1 from the configured ones.
                EventBusUtils.post(EventEntry.getInstance(1, Integer.valueOf(position)));
                // Unlike the close icon, a grid tap dismisses at once, with no exit slide.
                dismiss();
            }
        });
        mGridRecyclerView.setHasFixedSize(true);
        mGridRecyclerView.setAdapter(adapter);
    }

    private void setView() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = mContext.getResources().getDisplayMetrics().widthPixels;
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }
}
