/*
 * Full-size overlay that shows a card inflated from view_force, centered and sized to 85% of the
 * screen width, with a settable message and confirm handler.
 */
package com.dormefen.videoclip.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dormefen.videoclip.R;

public class ForceView extends RelativeLayout {
    TextView mTipsTitle;
    TextView mComfirm;

    public ForceView(Context context) {
        this(context,null);
    }

    public ForceView(Context context,AttributeSet attrs) {
        this(context,attrs,0);
    }

    public ForceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        iniView();
        // The empty click listener makes the overlay clickable, so taps outside the card are
        // consumed here and do not reach the views below.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }
    private void iniView(){
        View view= LayoutInflater.from(getContext()).inflate(R.layout.view_force,this,false);
        int sw=getContext().getResources().getDisplayMetrics().widthPixels;
        // Example: a 1080-pixel-wide screen gives a 918-pixel card, and the card's height wraps
        // its content.
        int w= (int) (0.85f*sw);
        RelativeLayout.LayoutParams pm=new LayoutParams(w,LayoutParams.WRAP_CONTENT);
        pm.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(view,pm);
        // These lookups run after addView, so the card's children are found through this layout.
        mTipsTitle= (TextView) findViewById(R.id.alert_title);
        mComfirm= (TextView) findViewById(R.id.btn_makesure);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public void setContent(String text){
        // Null or empty text keeps the current title.
        if(!TextUtils.isEmpty(text)){
            mTipsTitle.setText(text);
        }
    }

    public void setOnClickComfirm(OnClickListener onClick){
        mComfirm.setOnClickListener(onClick);
    }

}
