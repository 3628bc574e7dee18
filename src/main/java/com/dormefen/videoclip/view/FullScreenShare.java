/*
 * Dialog as wide as the screen that offers two share targets and a dismiss button. Each button
 * notifies the OnItemClik listener if one is set, then closes the dialog. The wechat button passes
 * 1, the timeline button passes 0, and the dismiss button calls dimiss(). Closing with back or an
 * outside touch does not notify the listener.
 */
package com.dormefen.videoclip.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.dormefen.videoclip.R;

public class FullScreenShare extends Dialog {
    private Context mContext;
    private View view;
    private ImageView mShareWeChat;
    private ImageView mShareTimeline;

    public interface OnItemClik {
        /*朋友圈0,微信1*/
        public void onClik(int type);

        public void dimiss();
    }

    /**
     * Optional; every click handler checks it for null.
     */
    OnItemClik mOnItemClik;

    public FullScreenShare(Context _context) {
        super(_context, R.style.dialog_translucent);
        mContext = _context;
        view = LayoutInflater.from(mContext).inflate(R.layout.dialog_full_screen_share,
                null);
        // The content view is set before iniUI runs, so the dialog's own findViewById in iniUI can
        // find the timeline button.
        setContentView(view);
        iniUI(view);
        setView();
    }

    private void iniUI(View _view) {
        Button btn= (Button) _view.findViewById(R.id.dialog_dimiss);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnItemClik!=null){
                    mOnItemClik.dimiss();
                }
                dismiss();
            }
        });
        mShareWeChat= (ImageView) _view.findViewById(R.id.share_wechat);
        mShareWeChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnItemClik!=null){
                    mOnItemClik.onClik(1);
                }
                dismiss();
            }
        });
        mShareTimeline= (ImageView) findViewById(R.id.share_monent);
        mShareTimeline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mOnItemClik!=null){
                    mOnItemClik.onClik(0);
                }
                dismiss();
            }
        });
    }


    private void setView() {

        WindowManager.LayoutParams p = getWindow().getAttributes();
        // Sets the width field of the window's attributes to the full screen width in pixels.
        int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
        p.width = screenWidth;
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);
    }

    public void setOnItemClik(OnItemClik mOnItemClik) {
        this.mOnItemClik = mOnItemClik;
    }
}
