/*
 * Lets the user pick a video cover by sliding a frame over a strip of seven thumbnails.
 * setVideoPath decodes seven evenly spaced frames on a background task, each twice: once as a
 * small square for the strip and once as a square as large as the video's short side. When
 * decoding ends it fills the strip and reports the first large frame. Touches move the frame, show
 * the small thumbnail under its centre and pass the matching large one to OnImageChange. release
 * recycles both bitmap lists and closes the thumbnail maker.
 */
package com.dormefen.videoclip.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dormefen.videoclip.R;
import com.dormefen.videoclip.net.AsyncCallback;
import com.dormefen.videoclip.net.TaskRunner;
import com.dormefen.videoclip.ui.BaseActivity;
import com.solnotor.media.api.VideoThumbnailMaker;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class SelectCoverView extends FrameLayout {

    /**
     * mContainer holds the thumbnail cells; mMoveContainer is the white-backed frame that slides
     * over them and shows the selected thumbnail.
     */
    private LinearLayout mContainer, mMoveContainer;
    ImageView mMoveImageView;
    private int mScreenWidth, mScreenHigh;
    private int mKeyDownPos = 0;
    /**
     * A seventh of the measured width, set in onMeasure; the decoding task also reads it to size
     * the small thumbnails, so they match the cells only once a measure pass has run.
     */
    int eachPicWidth;
    /**
     * Parallel lists: index i in both comes from the same sampled time, small for the strip and
     * large for the listener.
     */
    List<Bitmap> mBitmapList;
    List<Bitmap> mBigBitmapList;
    OnImageChange mOnImageChange;
    VideoThumbnailMaker mMaker;
    private String path;

    public SelectCoverView(Context context) {
        super(context);
        initial();
    }

    public SelectCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initial();
    }

    public SelectCoverView(Context context, AttributeSet attrs,
                           int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initial();
    }

    final void fillImageView(Bitmap bitmap) {
        // Each cell is a square eachPicWidth wide, added left to right in decoding order.
        ImageView cell = new ImageView(getContext());
        LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(
                eachPicWidth, eachPicWidth);
        cell.setImageBitmap(bitmap);
        mContainer.addView(cell, cellParams);
    }

    private void initial() {
        mContainer = new LinearLayout(getContext());
        mContainer.setOrientation(LinearLayout.HORIZONTAL);
        FrameLayout.LayoutParams mThisParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mThisParams.gravity = Gravity.CENTER_VERTICAL;
        addView(mContainer, mThisParams);
        mMoveImageView = new ImageView(getContext());
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The px_4 side margins leave the white background showing at both sides of the picture.
        imageParams.setMargins(
                (int) getContext().getResources().getDimension(
                        R.dimen.px_4), 0, (int) getContext().getResources().getDimension(R.dimen.px_4), 0);
        mMoveContainer = new LinearLayout(getContext());
        // The frame is as tall as this view and wraps its image, whose width onMeasure sets to
        // that height.
        mThisParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mMoveContainer.addView(mMoveImageView, imageParams);
        mMoveContainer.setBackgroundColor(getContext().getResources().getColor(
                R.color.white));
        addView(mMoveContainer, mThisParams);

    }

    private void updateImage(float x) {
        // The cast applies to x before the division; with 100-pixel cells, x = 350 gives index 3.
        int index = (int) x / eachPicWidth;
        // The strip is filled only once both lists are; before that, or after release, there is
        // nothing to pick.
        if (mBitmapList == null || index >= mContainer.getChildCount()) {
            return;
        }
        mMoveImageView.setImageBitmap(mBitmapList.get(index));
        if (mOnImageChange != null) {
            // The listener receives the large frame at the same index, while the sliding frame
            // shows the small one.
            mOnImageChange.onChange(mBigBitmapList.get(index));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mScreenWidth = getMeasuredWidth();
        mScreenHigh = getMeasuredHeight();
        // Example: a 700-pixel-wide view gives 100-pixel cells, and the strip is made 100 pixels
        // tall to match.
        eachPicWidth = getMeasuredWidth() / 7;

        FrameLayout.LayoutParams stripParams = (FrameLayout.LayoutParams) mContainer
                .getLayoutParams();
        stripParams.height = eachPicWidth;
        mContainer.setLayoutParams(stripParams);

        LinearLayout.LayoutParams imageParams = (LinearLayout.LayoutParams) mMoveImageView
                .getLayoutParams();
        imageParams.width = mScreenHigh;
        mMoveImageView.setLayoutParams(imageParams);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mKeyDownPos = (int) event.getX();
                // Centres the frame on the touch: at x = 350 with a 120-pixel frame, frameX is 290
                // before clamping.
                float frameX = mKeyDownPos - mMoveContainer.getWidth() / 2;
                // Kept inside the strip as a slide is, and the thumbnail under the frame's centre
                // is picked.
                frameX = Math.max(0, Math.min(frameX, getWidth() - mMoveContainer.getWidth()));
                mMoveContainer.setX(frameX);
                updateImage(frameX + mMoveContainer.getWidth() / 2);
                break;
            case MotionEvent.ACTION_MOVE:
                mKeyDownPos = (int) event.getX();
                frameX = mKeyDownPos - mMoveContainer.getWidth() / 2;
                float clampedX = 0;
                if (frameX <= 0) {
                    mMoveContainer.setX(0);
                } else if (frameX >= getWidth() - mMoveContainer.getWidth()) {
                    clampedX = getWidth() - mMoveContainer.getWidth();
                    mMoveContainer.setX(clampedX);
                } else {
                    mMoveContainer.setX(frameX);
                    clampedX = frameX;
                }
                // When clamped at the left edge clampedX is 0, so the thumbnail under the frame's
                // centre (half its width) is picked.
                updateImage(clampedX + mMoveContainer.getWidth() / 2);
                break;
            default:
                break;
        }
        // Returning true claims the gesture, so move events keep arriving after the down event.
        return true;
    }

    public void release() {
        // Each bitmap is recycled before its list is dropped; after this, updateImage returns
        // early because the list is null.
        if (mBitmapList != null && mBitmapList.size() > 0) {
            for (int i = 0; i < mBitmapList.size(); i++) {
                mBitmapList.get(i).recycle();
            }
            mBitmapList.clear();
            mBitmapList = null;
        }
        if (mBigBitmapList != null && mBigBitmapList.size() > 0) {
            for (int i = 0; i < mBigBitmapList.size(); i++) {
                mBigBitmapList.get(i).recycle();
            }
            mBigBitmapList.clear();
            mBigBitmapList = null;
        }
        if (mMaker != null) {
            mMaker.close();
            mMaker = null;
        }

    }

    public void setVideoPath(final String path,
                             final long startTime,
                             final long endTime,
                             final BaseActivity activity) {
        this.path = path;
        // The path is stored even when empty, but an empty path starts no decoding and leaves the
        // strip as it was.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // A new load replaces the strip's cells rather than adding to them.
        mContainer.removeAllViews();
        TaskRunner.execute(new AsyncCallback() {
            @Override
            public Object doInBackground(Object... params) {
                if (mMaker == null) {
                    mMaker = new VideoThumbnailMaker();
                }
                mMaker.open(path);
                // interval between the 7 sampled frames
                final long time = (endTime - startTime) / 7;
                // The strip thumbnails are decoded 5 pixels wider and taller than a cell, so with
                // 100-pixel cells each one is 105 by 105.
                ByteBuffer bufferEx = ByteBuffer.allocateDirect(mMaker
                        .getThumbnailBufferSize(eachPicWidth + 5, eachPicWidth + 5, VideoThumbnailMaker.PIX_FMT_RGBA))
                        .order(ByteOrder.nativeOrder());
                int[] videoSize = new int[2];
                mMaker.getVideoSize(videoSize);
                // The large frames are squares on the video's shorter side, so a 1920 by 1080
                // video gives 1080 by 1080 bitmaps.
                int shortSideLength = Math.min(videoSize[0], videoSize[1]);

                ByteBuffer bufferOrigin = ByteBuffer.allocateDirect(mMaker.getThumbnailBufferSize(shortSideLength, shortSideLength, VideoThumbnailMaker.PIX_FMT_RGBA)).order(ByteOrder.nativeOrder());
                mBitmapList = new ArrayList<>();
                mBigBitmapList = new ArrayList<>();
                for (int i = 0; i < 7; i++) {

                    // Frame i is taken at startTime + i * time; with a start of 0 and an end of
                    // 7000, frames come from 0, 1000, ... 6000, so endTime itself is never
                    // sampled.
                    mMaker.getThumbnailDataEx(startTime + i * time, eachPicWidth + 5, eachPicWidth + 5, VideoThumbnailMaker.PIX_FMT_RGBA, bufferEx);

                    Bitmap bitmap = Bitmap.createBitmap(eachPicWidth + 5, eachPicWidth + 5, Bitmap.Config.ARGB_8888);
                    bitmap.copyPixelsFromBuffer(bufferEx);
                    mBitmapList.add(bitmap);
                    // Copying advances the buffer's position, so clear() rewinds it before the
                    // next frame is written and read from the start.
                    bufferEx.clear();

                    mMaker.getThumbnailDataEx(startTime + i * time, shortSideLength, shortSideLength, VideoThumbnailMaker.PIX_FMT_RGBA, bufferOrigin);

                    Bitmap originBitmap = Bitmap.createBitmap(shortSideLength, shortSideLength, Bitmap.Config.ARGB_8888);
                    originBitmap.copyPixelsFromBuffer(bufferOrigin);
                    mBigBitmapList.add(originBitmap);
                    bufferOrigin.clear();
                }
                // The maker is closed after the seven frames but kept in the field, so the next
                // setVideoPath reopens the same instance.
                mMaker.close();

                return null;
            }

            @Override
            public void onError(Exception e) {
                // On failure only the loading indicator is hidden; the strip, cleared before the
                // task, stays empty.
                activity.hideLoading();
            }

            @Override
            public void onPostExecute(Object obj) {
                activity.hideLoading();
                // Cells are added in sample order, so cell i matches index i in both lists, which
                // updateImage relies on.
                for (int i = 0; i < mBitmapList.size(); i++) {
                    fillImageView(mBitmapList.get(i));
                }
                // The frame starts on the first small thumbnail, and the listener gets the first
                // large one through setFirstImage rather than onChange.
                mMoveImageView.setImageBitmap(mBitmapList.get(0));

                if (mOnImageChange != null) {
                    mOnImageChange.setFirstImage(mBigBitmapList.get(0));
                }
            }

            @Override
            public void onPreExecute() {
                activity.showLoading();
            }
        });


    }

    public void setOnImageChange(OnImageChange mOnImageChange) {
        this.mOnImageChange = mOnImageChange;
    }

    public interface OnImageChange {
        void onChange(Bitmap bitmap);

        /**
         * 默认展示第一帧
         */
        void setFirstImage(Bitmap bitmap);
    }

}
