/*
 * Callback that VideoCursorAdapter invokes with a tapped video's content URI.
 */
package com.dormefen.videoclip.adapter;

import android.net.Uri;

public interface OnVideoSelectListener {

    void onVideoSelected(Uri uri);
}
