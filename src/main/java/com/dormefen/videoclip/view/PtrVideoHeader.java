/*
 * Plays a frame animation as the pull-to-refresh header. The inflated layout's image view supplies
 * an AnimationDrawable as its background. The animation starts when a refresh is being prepared
 * and stops when the refresh completes or the view leaves the window. The frame layout drives it
 * through the PtrUIHandler callbacks, and the reset, position and begin callbacks do nothing here.
 */
package com.dormefen.videoclip.view;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dormefen.videoclip.R;

public class PtrVideoHeader extends FrameLayout implements PtrUIHandler {

    private ImageView mLoadView;

    private AnimationDrawable mAnimDrawable;

    public PtrVideoHeader(Context context) {
        super(context);
        initViews();
    }

    public PtrVideoHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public PtrVideoHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    protected void initViews() {
        // The layout is inflated into this view itself, and the background of its load_view_ptr
        // image must be an AnimationDrawable or the cast below throws.
        mLoadView = (ImageView) LayoutInflater.from(getContext()).inflate(R.layout.view_ptr_video_header, this).findViewById(R.id.load_view_ptr);
        mAnimDrawable = (AnimationDrawable) mLoadView.getBackground();
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stopping here keeps the animation from running once the view is no longer shown.
        if (mAnimDrawable != null && mAnimDrawable.isRunning()) {
            mAnimDrawable.stop();
        }
    }

    @Override
    public void onUIReset(PtrFrameLayout frame) {

    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        if (mAnimDrawable != null && mAnimDrawable.isRunning()) {
            mAnimDrawable.stop();
        }
    }

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator mPtrIndicator) {

    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {

    }

    /**
     * Prepare to refresh
     */
    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
        // The isRunning check keeps repeated prepare calls from restarting the animation.
        if (mAnimDrawable != null && !mAnimDrawable.isRunning()) {
            mAnimDrawable.start();
        }
    }
}
