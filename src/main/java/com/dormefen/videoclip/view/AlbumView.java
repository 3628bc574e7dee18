/*
 * Image view that is always square: onMeasure takes the width it is offered and uses it as both
 * measured width and measured height.
 */
package com.dormefen.videoclip.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AlbumView extends ImageView {
    public AlbumView(Context context) {
        this(context, null);
    }

    public AlbumView(Context context, AttributeSet attrs) {
        super(context, attrs);


    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(size, size);
    }
}
