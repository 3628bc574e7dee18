/*
 * Shows a row of tab entries, each a fixed-size cell with a name and an icon. Taps are reported to
 * an OnTabClickListener with the tapped position. Cell sizes come from TabViewHolder, which reads
 * this adapter's context and itemSize.
 */
package com.dormefen.videoclip.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.dormefen.videoclip.R;
import com.dormefen.videoclip.entity.TabTypeEntity;

import java.util.List;

public class TabMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<TabTypeEntity> tabs;
    Context context;
    OnTabClickListener listener;
    /**
     * Row height in pixels from px_218, read once in the constructor and applied by TabViewHolder
     * to every cell.
     */
    float itemSize;

    public TabMenuAdapter(Context context, List<TabTypeEntity> tabs,OnTabClickListener listener) {
        this.context = context;
        this.tabs = tabs;
        this.listener = listener;
        Resources resources = context.getResources();
        itemSize = resources.getDimension(R.dimen.px_218);
    }

    @Override
    public int getItemCount() {
        // A null list gives zero tabs.
        return tabs == null ? 0 : tabs.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TabViewHolder(this, LayoutInflater.from(context).
                inflate(R.layout.item_tab_dialog,parent,false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final TabTypeEntity entity = tabs.get(position);
        ((TabViewHolder)holder).title.setText(tabs.get(position).getName());
        // The tag holds the bound position so the click handler reads the position this view was
        // last bound to, not one captured earlier.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = (Integer) view.getTag();
                // A null listener makes taps do nothing.
                if(listener != null){
                    listener.onClick(view,position);
                }
            }
        });
        // the first two tabs use bundled icons, the rest load theirs remotely
        if(position > 1){
            // Remote icons show home_moren while loading; the first two use getLocalIcon with no
            // placeholder.
            Glide.with(context).load(entity.getIcon()).placeholder(R.drawable.home_moren).into(((TabViewHolder)holder).icon);
        }else{
            Glide.with(context).
                    load(entity.getLocalIcon()).into(((TabViewHolder)holder).icon);
        }
    }


}
