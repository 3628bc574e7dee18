/*
 * View that shows itself while the soft keyboard is open, hides when it closes, and dismisses the
 * keyboard when tapped. A global layout listener compares the window's visible bottom edge with
 * the first one it saw to work out the keyboard height.
 */
package com.dormefen.videoclip.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

public class BlankView extends View {

    public BlankView(Context context) {
        this(context, null);
    }

    public BlankView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BlankView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        iniView();
    }

    /**
     * mScreenHeight is the visible bottom from the first layout, so the keyboard must be closed at
     * that point; an mOldh of -1 means no height has been recorded yet.
     */
    int mScreenHeight = 0;
    int mOldh = -1;
    int mNowh = -1;

    private void iniView() {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The context must be an Activity, or the cast below fails.
                Rect r = new Rect();

                ((Activity) getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(r);

                //获取屏幕的高度

                if (mScreenHeight == 0)
                    mScreenHeight = r.bottom;

                // For example, a first bottom of 1920 and a current one of 1100 give 820, so the
                // view is shown; back at 1920 the height is 0 and the view is hidden.
                mNowh = mScreenHeight - r.bottom;//键盘的高度

                // Visibility changes only when the height differs from the previous callback, and
                // never on the first callback.
                if (mOldh == -1 || mNowh == mOldh) {
                    //首次获取高度||键盘的高度和前一次一样
                } else {
                    if (mNowh > 0) {//键盘显示
                        setVisibility(VISIBLE);
                    } else {//键盘隐藏
                        setVisibility(INVISIBLE);
                    }
                }
                mOldh = mNowh;
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        });
    }


}
