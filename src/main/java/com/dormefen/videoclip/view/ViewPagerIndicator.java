/*
 * A horizontal tab strip that works as a page indicator, with a coloured underline under the
 * current tab. setTitles builds one equal-width vertical cell per title. Each cell holds an empty
 * upper TextView that fillData fills, and a title TextView below it. Tapping a cell recolours the
 * tabs and notifies the IItemClick listener. The underline is drawn over the children in
 * dispatchDraw at mTranslationX, which only scroll updates. setTitles must run before fillData,
 * scroll or setSelectItemColor, because they read mTitles and mTabCount.
 */
package com.dormefen.videoclip.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormefen.videoclip.R;

public class ViewPagerIndicator extends LinearLayout {

    /**
     * Colour of the underline paint; tab text highlighting uses the fixed colour resource instead.
     */
    private int mIndicatorColor;
    private Paint mPaint = new Paint();
    /**
     * Underline length in pixels, set in onSizeChanged; until then it is 0 and the line has no
     * length.
     */
    private int mTabWidth;
    private int mTabCount;
    /**
     * Left edge of the underline in pixels, computed by scroll.
     */
    private float mTranslationX;
    private String[] mTitles;

    IItemClick mItemClick;

    public interface IItemClick {
        void onClick(int index);
    }

    public void setItemClick(IItemClick iItemClick) {
        this.mItemClick = iItemClick;
    }

    public ViewPagerIndicator(Context context) {
        this(context, null);
        mIndicatorColor = getResources().getColor(R.color.cfd4545);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mIndicatorColor = getResources().getColor(R.color.cfd4545);
        mPaint.setColor(mIndicatorColor);
        // The 9-pixel stroke is centred on the line that dispatchDraw places 2 pixels above the
        // bottom edge.
        mPaint.setStrokeWidth(9f);
    }

    private void generateTitleView() {
        // Clearing first makes a second setTitles replace the cells rather than append to them.
        if (getChildCount() > 0) {
            this.removeAllViews();
        }
        int count = mTitles.length;

        // With weightSum equal to the title count and weight 1 per cell, each cell gets an equal
        // share; for example, 3 titles give a third of the width each.
        setWeightSum(count);
        for (int i = 0; i < count; i++) {
            createSubView(i);
        }
    }

    private void createSubView(final int index) {
        TextView upperText = new TextView(getContext());
        LayoutParams lp = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        float textSize = getResources().getDimension(R.dimen.px_28_sp);
        upperText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // The upper text starts empty and only fillData sets it.
        upperText.setText("");
        upperText.setTextColor(getResources().getColor(R.color.c333333));

        LinearLayout.LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        TextView textView = new TextView(getContext());

        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setTextColor(getResources().getColor(R.color.c333333));
        textView.setText(mTitles[index]);

        // 线性布局,上下添加两个文本
        final LinearLayout ll = new LinearLayout(getContext());
        ll.setGravity(Gravity.CENTER);
        ll.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams llParams =
                new LayoutParams(0, LayoutParams.MATCH_PARENT);
        llParams.weight = 1;
        // Adding order fixes child 0 as the upper text and child 1 as the title, which fillData
        // and setSelectItemColor index by.
        ll.addView(upperText, lp);
        ll.addView(textView, textParams);

        addView(ll, llParams);

        ll.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Recolours before the listener runs, so the listener sees the new selection; the
                // underline does not move here.
                setSelectItemColor(index);
                if (mItemClick != null)
                    mItemClick.onClick(index);
            }
        });
    }

    public void setTitles(String[] titles) {
        mTitles = titles;
        mTabCount = titles.length;
        generateTitleView();
        // The first tab starts highlighted.
        setSelectItemColor(0);
    }


    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // save/restore keeps the translate from affecting later drawing; drawing after super puts
        // the line over the cells.
        canvas.save();
        canvas.translate(mTranslationX, getHeight() - 2);
        canvas.drawLine(0, 0, mTabWidth, 0, mPaint);
        canvas.restore();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Sets the upper text of the first three cells only, in the order project, diary, photo; with
     * fewer titles the later arguments are not used.
     */
    public void fillData(String project, String diary, String photo) {
        for (int i = 0; i < mTitles.length; i++) {
            LinearLayout ll = (LinearLayout) getChildAt(i);
            if (i == 0) {
                ((TextView) ll.getChildAt(0)).setText(project);
            } else if (i == 1) {
                ((TextView) ll.getChildAt(0)).setText(diary);
            } else if (i == 2) {
                ((TextView) ll.getChildAt(0)).setText(photo);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The length comes from a dimension resource, not from w, so it stays the same whatever
        // the view size.
        mTabWidth = (int) getResources().getDimension(R.dimen.px_100);
    }

    public void scroll(int position, float offset) {
        int tabWidth = getWidth() / mTabCount;
        // The tab width times the fractional position gives the tab start, and half the spare
        // width centres the line. Example: width 900 and 3 tabs give tabWidth 300; with mTabWidth
        // 100, position 1 and offset 0.5 give 300 × 1.5 + 100 = 550.
        mTranslationX = tabWidth * (position + offset) + (tabWidth - mTabWidth) / 2;
        invalidate();
    }

    public void setIndicatorColor(int color) {
        mIndicatorColor = color;
        // Only the underline changes colour; invalidate redraws it.
        mPaint.setColor(color);
        invalidate();
    }

    public void setSelectItemColor(int pos) {
        // Both texts of cell pos take the highlight colour and every other cell reverts; a pos
        // outside the range leaves no cell highlighted.
        for (int i = 0; i < mTitles.length; i++) {
            LinearLayout ll = (LinearLayout) getChildAt(i);
            if (i == pos) {
                ((TextView) ll.getChildAt(0)).setTextColor(getResources().getColor(R.color.cfd4545));
                ((TextView) ll.getChildAt(1)).setTextColor(getResources().getColor(R.color.cfd4545));
            } else {
                ((TextView) ll.getChildAt(0)).setTextColor(getResources().getColor(R.color.c333333));
                ((TextView) ll.getChildAt(1)).setTextColor(getResources().getColor(R.color.c333333));
            }
        }
    }

}
