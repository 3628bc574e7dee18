/*
 * Builds a full-width share sheet from a layout and wires a click handler to each row. The delete
 * row, visible only for the owner, posts event code 11 on the event bus. The friends and timeline
 * rows pass scene 1 and scene 0 to the registered listener. The dismiss row is the only row that
 * closes the dialog.
 */
package com.dormefen.videoclip.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dormefen.videoclip.R;
import com.dormefen.videoclip.entity.EventEntry;
import com.dormefen.videoclip.util.EventBusUtils;

/**
 * Share sheet; the delete row is shown only when isMySelf is true. Share taps go to the listener
 * set through setOnItemClik and do not close the dialog.
 */
public class ShareDialog extends Dialog {
    private Context mContext;
    private View view;
    public ShareDialog(Context context, boolean isMySelf) {
        super(context, R.style.dialog_translucent);
        this.mContext=context;
        this.view = LayoutInflater.from(this.mContext).inflate(R.layout.dialog_share, null);
        setContentView(view);
        TextView mDel = (TextView) view.findViewById(R.id.share_del);
        if(isMySelf){
            mDel.setVisibility(View.VISIBLE);
            mDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Posts event code 11 with no payload and leaves the dialog open.
                    EventBusUtils.post(EventEntry.getInstance(11,null));
                }
            });
        }else{
            mDel.setVisibility(View.GONE);
        }

        view.findViewById(R.id.share_friends).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional, so a share tap made before setOnItemClik has been
                // called does nothing.
                if(mOnItemClik!=null){
                    // The friends row reports scene 1.
                    mOnItemClik.onClik(1);
                }
            }
        });

        view.findViewById(R.id.share_timeline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnItemClik!=null){
                    // The timeline row reports scene 0.
                    mOnItemClik.onClik(0);
                }
            }
        });

        TextView mDimiss = (TextView) view.findViewById(R.id.dimiss);
        mDimiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Runs after setContentView because setView reads the window attributes.
        setView();
    }



    private void setView() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Sets the window width to the full screen width in pixels.
        lp.width = mContext.getResources().getDisplayMetrics().widthPixels;
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    /**
     * Null until setOnItemClik is called and only read on a share tap.
     */
    OnItemClik mOnItemClik;
    public void setOnItemClik(OnItemClik mOnItemClik) {
        this.mOnItemClik = mOnItemClik;
    }

    public interface OnItemClik{
        void onClik(int scene);
    }
}
