/*
 * Lists types as toggleable labels and collects the chosen ones in selectedTypes, which callers
 * read directly. Selection lives in that list, and each bind restores a label's selected state
 * from it.
 */
package com.dormefen.videoclip.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dormefen.videoclip.R;
import com.dormefen.videoclip.entity.TabTypeEntity;

import java.util.ArrayList;
import java.util.List;

public class TypeSelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<TabTypeEntity> types;

    /**
     * Kept in click order; contains and remove compare entries with TabTypeEntity's equals.
     */
    public List<TabTypeEntity> selectedTypes = new ArrayList<>();

    public TypeSelectAdapter(Context context, List<TabTypeEntity> types) {
        this.context = context;
        this.types = types;
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return types != null ? types.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TypeViewHolder(LayoutInflater.from(context).inflate(R.layout.item_select_type,parent,false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final TabTypeEntity entity = types.get(position);
        final TypeViewHolder holder = (TypeViewHolder) viewHolder;
        holder.label.setText(entity.getName());
        // A recycled row shows this entity's own state, not the last one's.
        holder.label.setSelected(selectedTypes.contains(entity));

        // The label's selected flag and the list change together, so the list matches what is
        // shown; the listener reads the flag, which bind has set from the list.
        holder.label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(holder.label.isSelected()){
                    holder.label.setSelected(false);
                    selectedTypes.remove(entity);
                }else{
                    selectedTypes.add(entity);
                    holder.label.setSelected(true);
                }
            }
        });

    }
}
