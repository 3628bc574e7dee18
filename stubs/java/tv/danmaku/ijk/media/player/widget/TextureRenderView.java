/*
 * Stand-in for the ijkplayer library: the TextureView the player view draws video on. The app
 * uses only the TextureView API.
 */
package tv.danmaku.ijk.media.player.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class TextureRenderView extends TextureView {

	public TextureRenderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
