/*
 * Paints a crop frame. getImageBounds computes a centred square from the view's current size less
 * a dp margin, and onDraw shades the four strips around it and outlines it. Nothing is stored
 * between calls, so the frame follows layout changes.
 */
package com.dormefen.videoclip.util.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a square crop frame centred in the view and shades everything outside it. The view takes
 * no touches, so gestures reach the image below.
 */
public class CropOverlayView extends View {

	private static final int FRAME_MARGIN_DP = 20;

	private final Paint shadePaint = new Paint();
	private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int margin;

	public CropOverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		// Example: 20 dp at density 3 gives a 60 px margin.
		margin = Math.round(FRAME_MARGIN_DP * density);
		shadePaint.setColor(0x99000000);
		shadePaint.setStyle(Paint.Style.FILL);
		framePaint.setColor(0xFFFFFFFF);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(2 * density);
	}

	/**
	 * The frame: the largest centred square that leaves the margin on its shorter sides. Before
	 * layout the measured size is used, and an unmeasured view gives an empty rect.
	 */
	public Rect getImageBounds() {
		int width = getWidth() > 0 ? getWidth() : getMeasuredWidth();
		int height = getHeight() > 0 ? getHeight() : getMeasuredHeight();
		// Example: a 1080x1920 view with a 60 px margin gives side 960 at left 60 and top 480; a
		// view smaller than twice the margin gives side 0.
		int side = Math.max(0, Math.min(width, height) - 2 * margin);
		int left = (width - side) / 2;
		int top = (height - side) / 2;
		return new Rect(left, top, left + side, top + side);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Rect frame = getImageBounds();
		int width = getWidth();
		int height = getHeight();
		// Full-width bands above and below the frame, then the side pieces between frame.top and
		// frame.bottom, so no area is shaded twice.
		canvas.drawRect(0, 0, width, frame.top, shadePaint);
		canvas.drawRect(0, frame.bottom, width, height, shadePaint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, shadePaint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, shadePaint);
		// The stroke is centred on the frame's edge, so half of it lies over the shade.
		canvas.drawRect(frame, framePaint);
	}
}
