/*
 * Footer holder with two alternative views, a loading layout and an error text. LoadMoreAdapter
 * shows one and hides the other according to its error flag, and uses the error text as the retry
 * target.
 */
package com.dormefen.videoclip.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormefen.videoclip.R;

class LoadMoreViewHolder extends RecyclerView.ViewHolder {
    final LoadMoreAdapter adapter;
    LinearLayout loadView;
    TextView errorView;

    public LoadMoreViewHolder(LoadMoreAdapter adapter, View itemView) {
        super(itemView);
        this.adapter = adapter;
        loadView = (LinearLayout) itemView.findViewById(R.id.load_view_state_load);
        errorView = (TextView) itemView.findViewById(R.id.load_view_state_error);
    }
}
