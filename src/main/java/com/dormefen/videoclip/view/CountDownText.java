/*
 * Text view that works as a resend button. A click counts only when a listener is set, isCheck
 * returns true and no countdown is running. It then calls doResult and starts a 60-second
 * countdown that shows the remaining seconds. When the countdown ends, the prompt text and
 * clickability come back.
 */
package com.dormefen.videoclip.view;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class CountDownText extends TextView {
    private CountDownTimer timer;

    /**
     * Set by a click that passes the checks and cleared in onFinish, so it blocks clicks while a
     * countdown runs.
     */
    boolean isRunning = false;

    public CountDownText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public CountDownText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initial();
    }

    final void coountDown() {
        if (timer == null) {
            // Built once and restarted by later calls. It runs 60000 ms with a tick every 1000 ms,
            // and integer division shows whole seconds (for example, 42999 ms shows 42).
            timer = new CountDownTimer(60 * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    setText(millisUntilFinished / 1000 + "秒后重新获取");
                }

                @Override
                public void onFinish() {
                    isRunning = false;
                    setText("获取验证码");
                    setClickable(true);
                }
            };
        }
        timer.start();
    }

    OnClickListenr mOnClickListenr;

    private void initial() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnClickListenr != null && mOnClickListenr.isCheck()&&!isRunning) {
                    isRunning = true;
                    mOnClickListenr.doResult();
                    coountDown();
                }
            }
        });
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops ticks from updating a detached view and resets the button as a finished count
        // would, so it takes clicks again. Nulling it makes coountDown build a fresh timer.
        if (timer != null) {
            timer.cancel();
            timer.onFinish();
            timer = null;
        }
    }

    public void setOnClickListenr(OnClickListenr mOnClickListenr) {
        this.mOnClickListenr = mOnClickListenr;
    }

    public interface OnClickListenr {
        public boolean isCheck();

        public void doResult();
    }
}
