/*
 * Holds the label TextView of a type-selection row, looked up once when the row is created.
 */
package com.dormefen.videoclip.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dormefen.videoclip.R;

class TypeViewHolder extends RecyclerView.ViewHolder {
    TextView label;

    public TypeViewHolder(View view) {
        super(view);
        label = (TextView) view.findViewById(R.id.slect_type_txt);
    }
}
