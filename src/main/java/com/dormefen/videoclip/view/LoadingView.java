/*
 * Overlays a centered loading indicator and an optional full-size no-data view, and switches
 * between them. showLoading, showNoData and stopLoading each set this container's visibility and
 * the two children's, fading a child in only when it was not already visible. The indicator's
 * frame animation is started and stopped with the loading state. When the view is inflated from
 * XML, a click listener that does nothing makes it swallow taps meant for the views it covers.
 */
package com.dormefen.videoclip.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dormefen.videoclip.R;

/**
 * 主要是用来显示加载，和没数据
 */

public class LoadingView extends RelativeLayout {

    private LinearLayout mLoadView;
    private AnimationDrawable mLoadDrawable;
    private ImageView mLoadViewIcon;

    private AlphaAnimation mAlphaLoadView;
    private View mNoDataView;
    private AlphaAnimation mAlphaNodataShow;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ini();
    }


    private void ini() {
        // The indicator is inflated with no parent and then added with WRAP_CONTENT params
        // centered in this layout.
        mLoadView = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.item_loading_load_view, null);
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(CENTER_IN_PARENT);
        addView(mLoadView, layoutParams);
        mLoadViewIcon = (ImageView) mLoadView.findViewById(R.id.loading_icon);

    }

    /**
     * The no-data view fills the whole container and starts invisible; showNoData is what reveals
     * it. Without a call here, showNoData only makes the container visible.
     */
    public void addNodataView(View noDataView) {
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(CENTER_IN_PARENT);
        addView(noDataView, layoutParams);
        noDataView.setVisibility(INVISIBLE);
        mNoDataView = noDataView;
    }

    /**
     * Replaces the indicator animation with the ImageView's src drawable, not its background; the
     * cast throws if that drawable is not an AnimationDrawable.
     */
    public void getDrawable() {
        mLoadDrawable = (AnimationDrawable) mLoadViewIcon.getDrawable();
    }

    public LinearLayout getLoadView() {
        return mLoadView;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs only when this view is inflated from XML; otherwise showLoading reads the drawable
        // itself.
        mLoadDrawable = (AnimationDrawable) mLoadViewIcon.getBackground();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                //拦截掉事件,让Loading区域以外的其他视图无法收到touch事件
            }
        });

    }

    /**
     * 显示loading
     */
    public void showLoading() {
        setVisibility(VISIBLE);
        // The fade runs only when the indicator was hidden, so repeated calls do not restart it.
        if (mLoadView.getVisibility() != VISIBLE) {
            mLoadView.setVisibility(VISIBLE);
            // One animation is created on first use and reused; fill-after keeps the indicator
            // fully opaque once the 400 ms fade ends.
            if (mAlphaLoadView == null) {
                mAlphaLoadView = new AlphaAnimation(0, 1);//0到1的渐现动画
                mAlphaLoadView.setDuration(400);
                mAlphaLoadView.setFillAfter(true);
            }
            mLoadView.startAnimation(mAlphaLoadView);
        }
        // Covers views built in code, where onFinishInflate never ran and nothing has read the
        // drawable yet.
        if (mLoadDrawable == null) {
            mLoadDrawable = (AnimationDrawable) mLoadViewIcon.getBackground();
        }
        // Starting only when not running keeps repeated showLoading calls from restarting the
        // frame sequence.
        if (!mLoadDrawable.isRunning()) {
            mLoadDrawable.start();
        }
        if (mNoDataView != null && mNoDataView.getVisibility() != INVISIBLE) {
            mNoDataView.setVisibility(INVISIBLE);
        }

    }

    public void showNoData() {
        setVisibility(VISIBLE);
        // With no no-data view added, nothing inside changes, and a running indicator stays as it
        // is.
        if (mNoDataView != null) {
            if (mLoadView.getVisibility() != INVISIBLE) {
                mLoadView.setVisibility(INVISIBLE);
            }
            if (mNoDataView.getVisibility() != VISIBLE) {
                mNoDataView.setVisibility(VISIBLE);
                if (mAlphaNodataShow == null) {
                    mAlphaNodataShow = new AlphaAnimation(0, 1);//0到1的渐现动画
                    mAlphaNodataShow.setDuration(400);
                    mAlphaNodataShow.setFillAfter(true);
                }
                mNoDataView.startAnimation(mAlphaNodataShow);
            }

        }
    }


    /**
     * The container becomes GONE rather than INVISIBLE, so it stops taking layout space; the
     * animation is stopped only if it was read and is running.
     */
    public void stopLoading() {
        mLoadView.setVisibility(INVISIBLE);
        setVisibility(GONE);
        if (mLoadDrawable != null && mLoadDrawable.isRunning()) {
            mLoadDrawable.stop();
        }
        if (mNoDataView != null && mNoDataView.getVisibility() != INVISIBLE) {
            mNoDataView.setVisibility(INVISIBLE);
        }
    }
}
