/*
 * Builds a tab cell sized to one third of the screen width and the adapter's itemSize height, then
 * finds its title and icon views.
 */
package com.dormefen.videoclip.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormefen.videoclip.R;

class TabViewHolder extends RecyclerView.ViewHolder {
    TextView title;
    ImageView icon;
    public TabViewHolder(TabMenuAdapter adapter, View view) {
        super(view);
        // each tab takes a third of the screen width
        int itemWidth = adapter.context.getResources().getDisplayMetrics().widthPixels /3;
        ViewGroup.LayoutParams params = view.getLayoutParams();

        // If the view has no params yet, new ones are made; either way a 1080-pixel-wide screen
        // gives cells 360 wide.
        if(params == null){
            params = new ViewGroup.LayoutParams(itemWidth,(int)adapter.itemSize);
        }else{
            params.width = itemWidth;
            params.height = (int)adapter.itemSize;
        }

        view.setLayoutParams(params);

        title = (TextView) view.findViewById(R.id.tab_menu_text);
        icon = (ImageView) view.findViewById(R.id.tab_menu_icon);
    }
}
