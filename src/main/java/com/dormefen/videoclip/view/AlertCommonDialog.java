/*
 * Dialog built from the dialog_alert layout, with a title, a confirm button and a cancel button,
 * sized to 85% of the screen width. The constructors decide whether it can be cancelled and
 * whether the cancel button shows, and initView applies that once. The setters then change the
 * texts and listeners on those same views.
 */
package com.dormefen.videoclip.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dormefen.videoclip.R;

public class AlertCommonDialog extends Dialog implements View.OnClickListener {
    private TextView makeSureBtn;
    private TextView cancleBtn;
    private TextView titleTv;

    public AlertCommonDialog(Context context) {
        this(context, true, true);
    }

    public AlertCommonDialog(Context context, boolean iscancel) {
        this(context, iscancel, false);
    }

    public AlertCommonDialog(Context context, boolean iscancel, boolean showCancelBtn) {
        super(context, R.style.dialog);
        initView(context, iscancel, showCancelBtn);
    }

    private void initView(Context context, boolean iscancel, boolean showCancelBtn) {
        View view = LayoutInflater.from(context).inflate(
                R.layout.dialog_alert, null);
        makeSureBtn = (TextView) view.findViewById(R.id.btn_makesure);
        cancleBtn = (TextView) view.findViewById(R.id.btn_cancle);
        titleTv = (TextView) view.findViewById(R.id.alert_title);

        setContentView(view);
        // For example, a 1080-pixel-wide screen gives 918 pixels, and each of two buttons then
        // gets 459.
        int width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.85);
        getWindow().getAttributes().width = width;
        setCancelable(iscancel);
        // When the dialog is not cancelable, the cancel button gets no default listener, so it
        // does nothing until setCancleListener is called. Without showCancelBtn, the cancel button
        // and its divider are hidden and confirm takes the full width.
        if (!iscancel) {//不允许点击空白取消

            if (!showCancelBtn) {

                cancleBtn.setVisibility(View.GONE);
                view.findViewById(R.id.line_btn).setVisibility(View.GONE);
                makeSureBtn.setWidth(width);
            } else {
                cancleBtn.setWidth(width / 2);
                makeSureBtn.setWidth(width / 2);
            }
        } else {
            cancleBtn.setWidth(width / 2);
            makeSureBtn.setWidth(width / 2);
            // Only the cancelable case wires the cancel button to dismiss by default;
            // setCancleListener replaces this.
            cancleBtn.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        // The confirm button has no listener here, so it does nothing until setMakeSureListener
        // supplies one.
        switch (view.getId()) {
            case R.id.btn_cancle:
                dismiss();
                break;
            default:
                break;
        }

    }

    public void setCancleBtnText(String text) {
        if (cancleBtn != null) {
            cancleBtn.setText(text);
        }
    }

    /**
     * A null listener is ignored, so the default dismiss behaviour cannot be cleared this way.
     */
    public void setCancleListener(View.OnClickListener listener) {
        if (listener != null && cancleBtn != null) {
            cancleBtn.setOnClickListener(listener);
        }
    }

    public void setMakeSureBtnText(String text) {
        if (makeSureBtn != null) {
            makeSureBtn.setText(text);
        }
    }

    public void setMakeSureListener(View.OnClickListener listener) {
        if (listener != null && makeSureBtn != null) {
            makeSureBtn.setOnClickListener(listener);
        }
    }

    public void setTitleText(String text) {
        if (titleTv != null) {
            titleTv.setText(text);
        }
    }

}
