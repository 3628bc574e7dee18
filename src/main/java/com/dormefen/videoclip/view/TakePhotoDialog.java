/*
 * Shows a bottom sheet that offers either taking a photo or picking an existing picture. The photo
 * row posts event code 6 and the pick row posts event code 7, and each then closes the dialog. A
 * tap on any part of the inflated view that no child handles also closes it. Each time the dialog
 * is shown, the panel slides up into place.
 */
package com.dormefen.videoclip.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormefen.videoclip.R;
import com.dormefen.videoclip.entity.EventEntry;
import com.dormefen.videoclip.util.EventBusUtils;

public class TakePhotoDialog extends Dialog {
    private Context mContext;
    private TextView mSelectPic;
    private TextView mTakePhoto;
    private View view;
    public TakePhotoDialog(Context context) {
        super(context, R.style.dialog_translucent);
        this.mContext=context;
        this.view = LayoutInflater.from(this.mContext).inflate(R.layout.dialog_take_photo, null);
        setContentView(view);
        // Taps that fall on the root outside the option rows close the dialog.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        iniView(view);
        setView();

        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                mRootView.clearAnimation();
                if(mTranslateAnim==null){
                    // Y goes from 1 to 0 of the panel's height, so it starts one full height below
                    // its place and rises into it.
                    mTranslateAnim=new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,0,TranslateAnimation.RELATIVE_TO_SELF,0,TranslateAnimation.RELATIVE_TO_SELF,1,TranslateAnimation.RELATIVE_TO_SELF,0);
                    mTranslateAnim.setDuration(250L);
                    // fillAfter keeps the panel where the slide ends.
                    mTranslateAnim.setFillAfter(true);
                }
                mRootView.startAnimation(mTranslateAnim);
            }
        });
    }

    /**
     * The panel that gets animated; iniView assigns it inside the constructor, before the show
     * listener can run.
     */
    LinearLayout mRootView;
    TranslateAnimation mTranslateAnim;
    private void iniView(View view){
        mRootView= (LinearLayout) view.findViewById(R.id.root_layout);
        mTakePhoto = (TextView) view.findViewById(R.id.take_pic);
        mTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posts event code 6 with no payload, then closes.
                EventBusUtils.post(EventEntry.getInstance(6,null));
                dismiss();
            }
        });
        mSelectPic = (TextView) view.findViewById(R.id.select_pic);
        mSelectPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posts event code 7 with no payload, then closes.
                EventBusUtils.post(EventEntry.getInstance(7,null));
                dismiss();
            }
        });
    }

    private void setView() {
        WindowManager.LayoutParams lp=this.getWindow().getAttributes();
        // Sets the window width to the full screen width in pixels.
        lp.width=mContext.getResources().getDisplayMetrics().widthPixels;
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);
    }
}
