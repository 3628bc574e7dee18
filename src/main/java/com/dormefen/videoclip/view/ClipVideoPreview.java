/*
 * Trim selector for a video clip. Two pointer views are dragged to set leftOffset and rightOffset,
 * and each move redraws the cover view and reports the new offsets to an optional callback.
 * onMeasure sets rightLimit and the minimum clip width from the current width, and onLayout
 * reapplies the dragged shifts after each layout pass. startMoveAnim then sweeps a progress
 * pointer across the chosen range and pauses the given player when the sweep ends or is cancelled.
 */
package com.dormefen.videoclip.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dormefen.videoclip.R;
import com.dormefen.videoclip.player.ClipVideoPlayer;

/**
 * Trim selector over a video: left and right pointers are dragged to pick a clip, and a cover view
 * shades the range outside it. Offsets are pixels from the left edge. Dragging keeps 0 <=
 * leftOffset, leftOffset + minClipPixels <= rightOffset, and rightOffset <= rightLimit.
 */
public class ClipVideoPreview extends RelativeLayout {

    /**
     * The pointers are moved with offsetLeftAndRight, so their shift from the laid-out position
     * follows the offsets: leftOffset for the left pointer and rightOffset - rightLimit for the
     * right one. mPorgressPointer is faded in only while the sweep animation runs.
     */
    ImageView mLeftPointer;
    ImageView mPorgressPointer;
    ImageView mRightPointer;

    /**
     * leftOffset starts at 0 and rightOffset at rightLimit, which stays 0 until the first measure
     * sets it from the view width.
     */
    int leftOffset = 0;
    int rightOffset = 0;
    int rightLimit = 0;

    /**
     * X of the touch-down in the pointer's own coordinates. The pointer moves under the finger, so
     * each MOVE's x minus this value is the step since the last move, not the distance since the
     * touch-down.
     */
    int mLeftPos;
    int mRightPos;

    CoverView mCoverView;
    /**
     * Pixel dimension subtracted from the end point of the progress sweep.
     */
    private float diff;
    private SurfaceView mSurface;
    /**
     * Smallest allowed gap between the two offsets; it stays 0 until caculatime runs.
     */
    float minClipPixels = 0;

    private long videolength;
    /**
     * Minimum clip length in the same unit as videolength; caculatime scales it to pixels.
     */
    private float minSconed = 5600;

    public ClipVideoPreview(Context context) {
        super(context, null);
    }

    public ClipVideoPreview(Context context, AttributeSet attrs) {
        super(context, attrs, 0);

    }

    public ClipVideoPreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Converts the minimum clip duration into a width in pixels for the given track width
    private void caculatime(int trackWidth) {
        // Example: 5600 over a video length of 56000 on a 1000-pixel track gives 100 pixels. A
        // width of 0 or less leaves the previous value in place.
        if (trackWidth > 0)
            minClipPixels = minSconed * trackWidth / videolength;
    }

    /**
     * Cancelling runs the same listener as a normal end, so it also pauses the player and shows
     * the start button. It only affects the animator from the latest startMoveAnim call.
     */
    public void cancelMoveAnim() {
        if (mMoveAnimator != null) {
            mMoveAnimator.cancel();
        }
    }

    public int getRightLimit() {
        return rightLimit;
    }

    public SurfaceView getSurfaceView() {
        return mSurface;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The pointer fields below are set only after this inflation, and onMeasure and onLayout
        // rely on them.
        inflate(getContext(), R.layout.view_clip_video_preview, this);
        diff = getContext().getResources().getDimension(R.dimen.px_3);
        mLeftPointer = (ImageView) findViewById(R.id.left_pointer);
        mRightPointer = (ImageView) findViewById(R.id.right_pointer);
        mSurface = (SurfaceView) findViewById(R.id.surface_view);
        mCoverView = (CoverView) findViewById(R.id.cover_view);
        mPorgressPointer = (ImageView) findViewById(R.id.progress_pointer);
        mLeftPointer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mLeftPos = (int) event.getX();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The first branch moves the pointer only as far as the gap rule allows.
                        // Example: rightOffset 500, minClipPixels 100, leftOffset 390 and a step
                        // of 20 give 410 and an overshoot of 10. The pointer then moves 10 and
                        // leftOffset clamps to 400.
                        int offsetX = (int) event.getX() - mLeftPos;
                        leftOffset += offsetX;
                        if (leftOffset >= 0) {
                            if (leftOffset + minClipPixels <= rightOffset) {
                                mLeftPointer.offsetLeftAndRight(offsetX);
                            }else{
                                int del=offsetX-Math.round(leftOffset+minClipPixels-rightOffset);
                                mLeftPointer.offsetLeftAndRight(del);
                                leftOffset=Math.round(rightOffset-minClipPixels);
                            }
                        } else {
                            // Handles a drag past the left edge. Example: leftOffset 10 and a step
                            // of -15 give -5, so the pointer moves -10 and lands at 0.
                            mLeftPointer.offsetLeftAndRight(Math.abs(leftOffset) + offsetX);
                            leftOffset = 0;
                        }
                        // Both pointers report through setLeftCover and leftMoveOffset, and they
                        // pass the offsets after clamping.
                        mCoverView.setLeftCover(leftOffset, rightOffset);

                        if (mMoveCallBack != null) {
                            mMoveCallBack.leftMoveOffset(leftOffset, rightOffset, rightLimit);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                }
                // Returning true keeps the gesture, so later MOVE events reach this listener.
                return true;
            }
        });

        mRightPointer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mRightPos = (int) event.getX();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int offsetX = (int) event.getX() - mRightPos;
                        rightOffset += offsetX;
                        if (rightOffset <= rightLimit) {
                            if(leftOffset<=rightOffset-minClipPixels) {
                                mRightPointer.offsetLeftAndRight(offsetX);
                            }else{
                                // Mirrors the left clamp. Example: leftOffset 200, minClipPixels
                                // 100, rightOffset 310 and a step of -20 give 290 and an overshoot
                                // of 10. The pointer then moves -10 and rightOffset clamps to 300.
                                int del=offsetX+Math.round(leftOffset-(rightOffset-minClipPixels));
                                mRightPointer.offsetLeftAndRight(del);
                                rightOffset=Math.round(leftOffset+minClipPixels);
                            }
                        } else {
                            // Drops the overshoot past rightLimit so the pointer stops at the
                            // track end.
                            int gap = rightOffset - rightLimit;
                            mRightPointer.offsetLeftAndRight(offsetX - gap);
                            rightOffset = rightLimit;
                        }
                        mCoverView.setLeftCover(leftOffset, rightOffset);
                        if (mMoveCallBack != null) {
                            mMoveCallBack.leftMoveOffset(leftOffset, rightOffset, rightLimit);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Replaced on each startMoveAnim call.
     */
    private ObjectAnimator mMoveAnimator;

    public void startMoveAnim(long duration, final ClipVideoPlayer videoPlayer, final ImageView startButton) {
        int leftHalfWidth = mLeftPointer.getWidth() / 2;
        int rightHalfWidth = mRightPointer.getWidth() / 2;
        // Translates from leftOffset plus half the left pointer's width to rightOffset plus half
        // the right pointer's width, minus diff.
        mMoveAnimator = ObjectAnimator.ofFloat(mPorgressPointer, View.TRANSLATION_X, leftHalfWidth + leftOffset, rightHalfWidth + rightOffset-diff);
        // The duration is scaled by the selected fraction of the track. Example: 200..700 of 1000
        // over 10000 ms gives 5000 ms. rightLimit is only set once measured.
        int clipDuration = (int) (((float) (rightOffset - leftOffset) / rightLimit) * duration);
        mMoveAnimator.setDuration(clipDuration);
        // End and cancel do the same work: they hide the progress pointer, pause the player and
        // show startButton again.
        mMoveAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mPorgressPointer.setAlpha(1);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mPorgressPointer.setAlpha(0);
                videoPlayer.getPlayer().pause();
                startButton.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mPorgressPointer.setAlpha(0);
                videoPlayer.getPlayer().pause();
                startButton.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        mMoveAnimator.start();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The widest right offset is the view width less the right pointer's width. Only a new
        // width resets the range; a measure pass at the same width keeps the dragged offsets.
        int limit = getMeasuredWidth() - mRightPointer.getMeasuredWidth();
        if (limit != rightLimit) {
            rightOffset = limit;
            rightLimit = rightOffset;
            mCoverView.setLeftCover(0, rightLimit);
            // The new limit also serves as the track width for minClipPixels, so videolength must
            // be set before this measure pass.
            caculatime(rightOffset);
        }

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Layout puts the pointers back at the track ends, so the dragged offsets are applied again.
        mLeftPointer.offsetLeftAndRight(leftOffset);
        mRightPointer.offsetLeftAndRight(rightOffset - rightLimit);
    }

    /**
     * Receives left offset, right offset and rightLimit in pixels.
     */
    public interface IMoveCallBack {
        /**
         * Both pointers' drag handlers report through this method.
         */
        public void leftMoveOffset(int offset, int rightOffset, int offsetMax);

        public void rightMoveOffset(int offset, int rightOffset, int offsetMax);

        public void initial(int offset, int rightOffset, int offsetMax);
    }

    IMoveCallBack mMoveCallBack;

    /**
     * A null callback is allowed, since the drag handlers check for it.
     */
    public void setMoveCallBack(IMoveCallBack mMoveCallBack) {
        this.mMoveCallBack = mMoveCallBack;
    }

    public void reset() {
        // offsetLeftAndRight moves a view relative to where it is, so each pointer is first moved
        // back by its current shift and the offsets are reset after that.
        mLeftPointer.offsetLeftAndRight(-leftOffset);
        mRightPointer.offsetLeftAndRight(rightLimit - rightOffset);

        leftOffset = 0;
        rightOffset = rightLimit;
        mCoverView.setLeftCover(0, rightLimit);
    }

    public void setVideoLong(long vTimeLength) {
        // caculatime reads this value only when onMeasure sees a new width, so set it before that
        // measure pass.
        this.videolength = vTimeLength;
    }
}
