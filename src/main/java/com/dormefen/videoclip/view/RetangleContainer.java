/*
 * Lays its children out in a square: the height spec is replaced with an exact spec equal to the
 * width, so a 300-pixel-wide container is measured 300 pixels tall whatever height it is given.
 */
package com.dormefen.videoclip.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RetangleContainer extends FrameLayout {


    public RetangleContainer(Context context) {
        super(context);
    }

    public RetangleContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RetangleContainer(Context context, AttributeSet attrs,
                             int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(
                        MeasureSpec.getSize(widthMeasureSpec),
                        MeasureSpec.EXACTLY));
    }


}
