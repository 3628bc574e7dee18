/*
 * Full-screen guide page. An image fills the frame with center crop, and when jumpView is true an
 * enter button sits centered at the bottom. Tapping the button starts MainActivity through
 * BaseActivity's animated start and then finishes the current activity.
 */
package com.dormefen.videoclip.view;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.DrawableRes;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormefen.videoclip.MainActivity;
import com.dormefen.videoclip.R;
import com.dormefen.videoclip.ui.BaseActivity;

public class GuidView extends FrameLayout {
    @DrawableRes
    private int imageResource;
    private boolean jumpView ;
    /**
     * Built only in code. Both values are stored before iniView reads them.
     */
    public GuidView(Context context,@DrawableRes int imageResource,boolean jumpView) {
        super(context);
        this.imageResource=imageResource;
        this.jumpView=jumpView;
       iniView();
    }
    private void iniView(){
        ImageView mImageView=new ImageView(getContext());
        mImageView.setImageResource(imageResource);
        mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LayoutParams p=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        addView(mImageView,p);
        if(jumpView) {
            TextView mTextView = new TextView(getContext());
            mTextView.setBackgroundResource(R.drawable.btn_enter);
            mTextView.setText("立即进入");
            mTextView.setGravity(Gravity.CENTER);
            mTextView.setTextColor(getResources().getColor(R.color.cfd4545));
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.px_36_sp));
            // Bottom and center-horizontal gravity plus the px_88 bottom margin keep the button
            // above the bottom edge.
            LayoutParams pm = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            int bottomMargin = (int) getResources().getDimension(R.dimen.px_88);
            pm.setMargins(0, 0, 0, bottomMargin);
            addView(mTextView, pm);
            // The context is cast to BaseActivity, so this view must be created with that activity
            // as its context, or the click throws ClassCastException.
            mTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((BaseActivity)getContext()).startActivityWithAnimation(new Intent(getContext(),MainActivity.class),1);
                    ((BaseActivity)getContext()).finish();
                }
            });
        }
    }
}
