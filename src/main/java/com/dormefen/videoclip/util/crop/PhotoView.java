/*
 * Holds one Matrix that maps the drawable's intrinsic size onto the view's content area; every
 * gesture changes it, then applyMatrix pulls the image back over the frame and shows it.
 * placeImage sets the first matrix once the view has a size, called from setImageDrawable or
 * onLayout, and placed records whether that has happened. Until then, drags are ignored and
 * setScale only records a start scale. When the fit was computed before layout, placeImage
 * rescales all three scale limits by the same factor.
 */
package com.dormefen.videoclip.util.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image that is zoomed by pinching or double tapping and moved by dragging. Scales are those of
 * the image matrix (view pixels per image pixel). The image is kept over the crop frame given by
 * the bounds listener, or over the whole view without one, and getCroppedImage returns the part
 * under that frame.
 */
public class PhotoView extends ImageView {

	/**
	 * Built only from scales and translations that are equal on both axes, so MSCALE_X alone gives
	 * the zoom.
	 */
	private final Matrix matrix = new Matrix();
	private final RectF imageRect = new RectF();
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;
	private IGetImageBounds boundsListener;

	/**
	 * zoomTo clamps every target between minScale and maxScale, and a double tap cycles through
	 * all three.
	 */
	private float minScale = 1f;
	private float mediumScale = 2f;
	private float maxScale = 3f;
	/**
	 * Scale set before the image could be placed; 0 starts at the minimum scale.
	 */
	private float startScale = 0f;
	/**
	 * The drawable passed to setMinimumScaleToFit and the fit computed for it then. Before layout
	 * that fit is an estimate, and placing the image corrects every scale by the same factor.
	 */
	private Drawable fitDrawable;
	private float fitScale;
	/**
	 * True once the current drawable has been positioned in a laid-out view.
	 */
	private boolean placed;

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Scale factors multiply: at scale 2, a pinch event with factor 1.1 asks for 2.2,
				// which zoomTo still clamps.
				zoomTo(getScale() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Before placement the matrix means nothing yet, so drags are reported as not
				// handled.
				if (!placed) {
					return false;
				}
				// distanceX is the old position minus the new one, so it is negated to move the
				// image with the finger.
				matrix.postTranslate(-distanceX, -distanceY);
				applyMatrix();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Steps minimum -> medium -> maximum -> minimum around the tapped point.
				float scale = getScale();
				float target;
				// The 0.99 slack absorbs float drift: after a zoom to 2, the scale read back may
				// be just under 2, and a strict test would pick medium again instead of max.
				if (scale < mediumScale * 0.99f) {
					target = mediumScale;
				} else if (scale < maxScale * 0.99f) {
					target = maxScale;
				} else {
					target = minScale;
				}
				zoomTo(target, e.getX(), e.getY());
				return true;
			}
		});
	}

	public void setImageBoundsListener(IGetImageBounds listener) {
		boundsListener = listener;
	}

	/**
	 * Makes the scale at which the drawable just covers the frame the minimum, and returns it.
	 */
	public float setMinimumScaleToFit(Drawable drawable) {
		fitDrawable = drawable;
		// getFrame here gives the listener's frame, the view, or the screen, depending on how far
		// layout has gone.
		fitScale = coverScale(drawable, getFrame());
		// Replaces minScale even if it is now above mediumScale or maxScale; zoomTo's clamp then
		// lets the minimum win.
		minScale = fitScale;
		return fitScale;
	}

	public void setMaximumScale(float scale) {
		maxScale = scale;
	}

	public void setMediumScale(float scale) {
		mediumScale = scale;
	}

	public void setScale(float scale) {
		if (placed) {
			Rect frame = getFrame();
			// The frame is in content coordinates while zoomTo expects view coordinates, so the
			// padding is added here and subtracted again in zoomTo.
			zoomTo(scale, frame.exactCenterX() + getPaddingLeft(), frame.exactCenterY() + getPaddingTop());
		} else {
			startScale = scale;
		}
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// ImageView's constructor may call this before the fields are set.
		if (matrix == null) {
			return;
		}
		// A new drawable is always placed afresh, dropping the previous zoom and pan; with no size
		// yet, placeImage returns and onLayout places it later.
		placed = false;
		placeImage();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Only the first layout after a new drawable places it, so later layouts keep the user's
		// zoom and pan.
		if (!placed) {
			placeImage();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both detectors see every event, so pinches and drags are recognised in the same stream;
		// returning true keeps the gesture's later events coming here.
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}

	/**
	 * The part of the bitmap under the frame, as a new bitmap at the source's resolution.
	 */
	public Bitmap getCroppedImage() {
		// Precondition: the drawable is a BitmapDrawable, otherwise this cast throws.
		BitmapDrawable drawable = (BitmapDrawable) getDrawable();
		Bitmap source = drawable.getBitmap();
		Matrix inverse = new Matrix();
		// Inverts a copy, so the live matrix is untouched; a matrix with zero scale has no inverse
		// and gives null.
		if (!new Matrix(matrix).invert(inverse)) {
			return null;
		}
		RectF area = new RectF(getFrame());
		// Maps the frame from content coordinates into the drawable's intrinsic coordinates.
		inverse.mapRect(area);
		// The matrix works on the drawable's intrinsic size, which differs from the bitmap's when
		// their densities differ.
		float toPixelsX = source.getWidth() / (float) drawable.getIntrinsicWidth();
		float toPixelsY = source.getHeight() / (float) drawable.getIntrinsicHeight();
		// Example: intrinsic width 360 for a 1080 px bitmap gives toPixelsX 3, so a frame edge at
		// 100.2 lands on pixel 301.
		Rect src = new Rect(Math.round(area.left * toPixelsX), Math.round(area.top * toPixelsY),
				Math.round(area.right * toPixelsX), Math.round(area.bottom * toPixelsY));
		// Rect.intersect also shrinks src to the overlap; a frame that lies wholly off the image
		// gives null.
		if (!src.intersect(0, 0, source.getWidth(), source.getHeight())) {
			return null;
		}
		// Always a copy: the caller recycles it while the source is still shown.
		Bitmap cropped = Bitmap.createBitmap(src.width(), src.height(), Bitmap.Config.ARGB_8888);
		new Canvas(cropped).drawBitmap(source, src, new Rect(0, 0, src.width(), src.height()), null);
		return cropped;
	}

	/**
	 * Scales the current drawable to the start scale and centres it on the frame, once the view
	 * has a size.
	 */
	private void placeImage() {
		Drawable drawable = getDrawable();
		// Zero size means there has been no layout yet; placed stays false, so onLayout tries
		// again.
		if (drawable == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		Rect frame = getFrame();
		// Only the drawable that the fit was computed for gets its limits corrected.
		if (drawable == fitDrawable) {
			float fit = coverScale(drawable, frame);
			if (fitScale > 0 && fit != fitScale) {
				// Example: a fit estimated at 0.5 that becomes 0.4 against the real frame gives
				// factor 0.8, so medium goes from 2 to 1.6 and max from 3 to 2.4; fitScale is
				// updated, so a later call finds nothing to correct.
				float factor = fit / fitScale;
				minScale *= factor;
				mediumScale *= factor;
				maxScale *= factor;
				startScale *= factor;
				fitScale = fit;
			}
		}
		// Example: with limits 1 to 3, a start scale of 5 becomes 3; a start scale of 0 means
		// start at minScale.
		float scale = startScale > 0 ? Math.max(minScale, Math.min(startScale, maxScale)) : minScale;
		matrix.setScale(scale, scale);
		// Centres the scaled image on the frame: an image of intrinsic width 400 at scale 2, on a
		// frame centred at x 540, gets its left edge at 140.
		matrix.postTranslate(frame.exactCenterX() - drawable.getIntrinsicWidth() * scale / 2f,
				frame.exactCenterY() - drawable.getIntrinsicHeight() * scale / 2f);
		placed = true;
		applyMatrix();
	}

	/**
	 * Zooms about a point in view coordinates, within the minimum and maximum scales.
	 */
	private void zoomTo(float target, float focusX, float focusY) {
		float scale = getScale();
		// A zero current scale would make the factor infinite.
		if (!placed || scale <= 0) {
			return;
		}
		target = Math.max(minScale, Math.min(target, maxScale));
		float factor = target / scale;
		// Scaling about the focus keeps the point under the fingers fixed.
		matrix.postScale(factor, factor, focusX - getPaddingLeft(), focusY - getPaddingTop());
		applyMatrix();
	}

	/**
	 * Moves the image so that it covers the frame (or is centred on it along a side where it is
	 * smaller), then shows it.
	 */
	private void applyMatrix() {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			return;
		}
		Rect frame = getFrame();
		imageRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		matrix.mapRect(imageRect);
		float dx = 0;
		// On each axis, an image no wider than the frame is centred on it, and a wider one is
		// moved just enough to close a gap at either edge; e.g. frame 60..1020 and image 100..1300
		// give dx -40.
		if (imageRect.width() <= frame.width()) {
			dx = frame.exactCenterX() - imageRect.centerX();
		} else if (imageRect.left > frame.left) {
			dx = frame.left - imageRect.left;
		} else if (imageRect.right < frame.right) {
			dx = frame.right - imageRect.right;
		}
		float dy = 0;
		if (imageRect.height() <= frame.height()) {
			dy = frame.exactCenterY() - imageRect.centerY();
		} else if (imageRect.top > frame.top) {
			dy = frame.top - imageRect.top;
		} else if (imageRect.bottom < frame.bottom) {
			dy = frame.bottom - imageRect.bottom;
		}
		matrix.postTranslate(dx, dy);
		setImageMatrix(matrix);
	}

	private float getScale() {
		float[] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/**
	 * The frame in the matrix's space (the view's content area). Without a frame from the listener
	 * it is the whole view, and before layout the screen.
	 */
	private Rect getFrame() {
		Rect frame = boundsListener != null ? boundsListener.getImageBounds() : null;
		if (frame == null || frame.isEmpty()) {
			// A null or empty listener frame falls back to the whole view, which gets the same
			// padding offset.
			if (getWidth() > 0 && getHeight() > 0) {
				frame = new Rect(0, 0, getWidth(), getHeight());
			} else {
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				// Returned without the padding offset, as a size estimate for use before layout.
				return new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
			}
		}
		// Turns view coordinates into content coordinates, where the matrix applies; the Rect is
		// offset in place.
		frame.offset(-getPaddingLeft(), -getPaddingTop());
		return frame;
	}

	private static float coverScale(Drawable drawable, Rect frame) {
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		// Drawables without an intrinsic size report -1, and scale 1 is used for them.
		if (width <= 0 || height <= 0) {
			return 1f;
		}
		// The larger ratio makes the image cover both sides: a 2000x1000 image in a 960x960 frame
		// needs max(0.48, 0.96) = 0.96.
		return Math.max(frame.width() / (float) width, frame.height() / (float) height);
	}
}
