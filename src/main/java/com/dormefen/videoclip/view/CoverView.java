/*
 * Draws translucent shading over a strip from two pixel offsets given to setLeftCover, which
 * redraws at once; onDraw clamps both offsets to the view's current width.
 */
package com.dormefen.videoclip.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shades the thumbnail strip outside the selected clip: left of the left offset and right of the
 * right offset, both in pixels from the view's left edge.
 */
public class CoverView extends View {

	private final Paint shadePaint = new Paint();
	private int left = 0;
	/**
	 * -1 until the first setLeftCover, so nothing is shaded on the right before then.
	 */
	private int right = -1;

	public CoverView(Context context, AttributeSet attrs) {
		super(context, attrs);
		shadePaint.setColor(0x99000000);
		shadePaint.setStyle(Paint.Style.FILL);
	}

	public void setLeftCover(int left, int right) {
		this.left = left;
		this.right = right;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		// A left offset of 0 or less shades nothing, and one beyond the width shades the whole
		// strip.
		if (left > 0) {
			canvas.drawRect(0, 0, Math.min(left, width), height, shadePaint);
		}
		// A right offset at or beyond the width shades nothing on the right.
		if (right >= 0 && right < width) {
			canvas.drawRect(right, 0, width, height, shadePaint);
		}
	}
}
