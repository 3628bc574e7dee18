/*
 * Lists device videos from a MediaStore cursor, showing each one's cover frame and formatted
 * duration. The tapped video's content URI is reported to an OnVideoSelectListener. The cursor is
 * supplied through setCursor, and each bind moves it to the row's position before reading.
 */
package com.dormefen.videoclip.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.dormefen.videoclip.R;
import com.dormefen.videoclip.util.TimeFormatter;

public class VideoCursorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Owned by the caller: nothing here closes it, and setCursor does not refresh the list.
     */
    private Cursor cursor;
    OnVideoSelectListener listener;

    public VideoCursorAdapter(Context context) {
        this.context = context;
    }

    /**
     * Appends the row's _ID to the base URI; an id of 42 gives the external video URI followed by
     * /42.
     */
    private Uri appendId(Cursor cursor, Uri baseUri) {
        return Uri.withAppendedPath(baseUri,
                cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns._ID)));
    }

    private Uri getVideoUri(Cursor cursor) {
        return appendId(cursor, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    }

    /**
     * Read as a long from the cursor's duration column, then passed to TimeFormatter.
     */
    private long getDuration(Cursor cursor) {
        return cursor.getLong(cursor.
                getColumnIndex(MediaStore.Audio.AudioColumns.DURATION));
    }

    @Override
    public int getItemCount() {
        return cursor != null ?  cursor.getCount() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SelectVideoViewHolder(LayoutInflater.from(context).
                inflate(R.layout.item_select_video,parent,false));
    }

    public void setCursor(Cursor cursor){
        this.cursor = cursor;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final SelectVideoViewHolder holder = (SelectVideoViewHolder) viewHolder;
        // If the cursor cannot move to this position, the holder is left as it was.
        if(cursor.moveToPosition(position)){
            // Final so the click listener sends this row's URI, not that of wherever the cursor
            // moves next.
            final Uri uri = getVideoUri(cursor);
            String durationStr = TimeFormatter.formatDuration(getDuration(cursor));
            holder.duration.setText(durationStr);
            Glide.with(context).load(uri).placeholder(R.drawable.default_cover).centerCrop().into(holder.cover);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null) {
                        listener.onVideoSelected(uri);
                    }
                }
            });
        }
    }

    public void setListener(OnVideoSelectListener listener) {
        this.listener = listener;
    }

    public Cursor getCursor() {
        return cursor;
    }
}
