/*
 * Callback receiving a clicked tab's view and its adapter position.
 */
package com.dormefen.videoclip.adapter;

import android.view.View;

public interface OnTabClickListener {

    public void onClick(View view, int position);
}
