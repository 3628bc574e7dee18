/*
 * Lets PhotoView ask another object for the crop frame each time it needs it; a null or empty
 * result makes PhotoView use its own size.
 */
package com.dormefen.videoclip.util.crop;

import android.graphics.Rect;

/**
 * Supplies the crop frame, in the coordinates of the view that shows the image.
 */
public interface IGetImageBounds {
	Rect getImageBounds();
}
