/*
 * Shows a comment input bar, posts its non-empty text as an event, and reacts to the soft keyboard
 * opening and closing. Inflation fills the fields in onFinishInflate, and the send button then
 * posts the text through EventBusUtils and clears the field. A global layout listener compares the
 * visible window bottom with the first one it saw, to tell whether the keyboard covers part of the
 * screen. When the keyboard closes, the bar hides itself and shows the view passed to
 * setTouchView, so setTouchView must be called before that first happens.
 */
package com.dormefen.videoclip.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormefen.videoclip.R;
import com.dormefen.videoclip.entity.EventEntry;
import com.dormefen.videoclip.util.EventBusUtils;
import com.dormefen.videoclip.util.ToastUtil;

/**
 * 输入视频评论
 */

public class InputView extends LinearLayout {

    private EditText mInputEd;
    EditText mInputContent;
    private TextView mSend;
    View mBlankView;//空白区域
    private LinearLayout mInputBottom;//输入控件
    View mTouchView;//底下黑色部分用来处理触摸

    int mScreenHeight = 0;// 屏幕高度
    /**
     * Height cut from the bottom of the visible frame in the previous and the current layout pass;
     * -1 means no pass has run yet.
     */
    int mOldh = -1;
    int mNowh = -1;

    public InputView(Context context) {
        this(context, null);
    }

    public InputView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        iniView();

    }

    private void iniView() {
        inflate(getContext(), R.layout.item_video_expand_input, this);
        // 获取屏幕的高度
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // 获取当前界面可视部分
                Rect rect = new Rect();
                ((Activity) getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                // The first layout pass fixes the reference bottom that every later pass is
                // measured against.
                if (mScreenHeight == 0) {
                    mScreenHeight = rect.bottom;
                }
                // Example: a reference bottom of 1920 and a visible bottom of 1100 while the
                // keyboard is up give mNowh = 820, so the blank area shows; back at 1920 it is 0,
                // so the bar hides.
                mNowh = mScreenHeight - rect.bottom;
                // Skipping the first pass and passes with no change means visibility flips only
                // when the covered height actually changes.
                if (mOldh != -1 && mNowh != mOldh) {
                    if (mNowh > 0) {
                        mBlankView.setVisibility(View.VISIBLE);
                    } else {
                        mBlankView.setVisibility(View.INVISIBLE);
                        // mTouchView is used here without a null check, so it must have been set
                        // by this point.
                        mTouchView.setVisibility(VISIBLE);
                        setVisibility(INVISIBLE);
                    }
                }
                mOldh = mNowh;
            }
        });
    }

    public EditText getInputEd() {
        return mInputEd;
    }

    /**
     * 隐藏键盘
     */
    protected void hidenKeyBoard() {
        if (null != mInputEd) {
            InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(mInputEd.getWindowToken(), 0);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mBlankView = findViewById(R.id.blank_area);
        mInputEd = (EditText) findViewById(R.id.input_ed);
        mSend = (TextView) findViewById(R.id.sent);
        // Looked up by the same id as mInputEd, so both fields refer to one EditText.
        mInputContent = (EditText) findViewById(R.id.input_ed);
        mBlankView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hidenKeyBoard();
            }
        });
        mSend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // TextUtils.isEmpty only checks length, so text made only of spaces is still sent.
                if (!TextUtils.isEmpty(mInputContent.getText().toString())) {
                    EventBusUtils.post(EventEntry.getInstance(4, mInputContent.getText().toString()));
                    hidenKeyBoard();
                    // The field is cleared after the text was read for the event and the keyboard
                    // was hidden.
                    mInputContent.setText("");
                } else {
                    ToastUtil.showToast(getContext(),"评论不能为空哦");
                }
            }
        });
        mInputBottom = (LinearLayout) findViewById(R.id.input_bottom_container);
        // A listener that does nothing makes the bar clickable, so taps on it are consumed there
        // and do not reach the blank area's hide-keyboard handler or views beneath.
        mInputBottom.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });


    }

    public void setTouchView(View view) {
        mTouchView = view;
    }
}
