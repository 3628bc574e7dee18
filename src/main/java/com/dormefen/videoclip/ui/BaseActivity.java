/*
 * Base class for the app's screens: it sets a title-less window, lets the subclass supply its
 * layout and listeners, and then wires a shared back button and loading view when the layout has
 * them. onCreate fixes the order: initContent, view lookup, subclass listeners, then base
 * listeners. Because of that order, base handlers replace any a subclass set on the same views.
 * Helpers show and hide the soft keyboard, drive the loading view and start activities with a
 * slide animation.
 */
package com.dormefen.videoclip.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.dormefen.videoclip.R;
import com.dormefen.videoclip.view.LoadingView;

public abstract class BaseActivity extends FragmentActivity {

    /**
     * Null when the subclass layout has no view with this id, and every use checks for that.
     */
    LoadingView loadingView;
    ImageView backButton;

    /**
     * 绑定加载控件与返回按钮
     */
    private void bindViews() {
        // Runs after initContent, so the subclass layout is already in place.
        loadingView = (LoadingView) findViewById(R.id.id_load_view);
        backButton = (ImageView) findViewById(R.id.id_title_back);
    }

    /**
     * 设定监听器
     */
    private void setBaseListeners() {
        if (backButton != null)
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View view = getCurrentFocus();
                    if (view != null) {
                        hideKeyboard(view);
                    }
                    finish();
                }
            });

        if (loadingView != null) {
            // The empty listener makes the loading view clickable, so taps on it are consumed
            // instead of reaching the views beneath it.
            loadingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }
    }

    /**
     * 设定监听器
     */
    public abstract void setListeners();

    /**
     * 初始化Activity内容
     *
     * @param savedInstanceState
     */
    public abstract void initContent(Bundle savedInstanceState);

    /**
     * 显示输入法,
     *
     * @param view 具有焦点的View
     */
    protected void showKeyboard(final View view) {
        if (view != null) {
            // Posted to the view's message queue so it runs after the work already pending for
            // that view.
            view.post(new Runnable() {
                @Override
                public void run() {
                    if (view instanceof EditText)
                        view.requestFocus(((EditText) view).getText().length());
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    // The toggle shows the keyboard when it is hidden and hides it when it is
                    // already showing. SHOW_FORCED keeps it up until it is hidden explicitly.
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                }
            });
        }
    }

    /**
     * 加载控件转圈中
     */
    public void showLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            loadingView.showLoading();
        }
    }

    /**
     * 加载控件停止转圈
     */
    public void hideLoading() {
        if (loadingView != null)
            loadingView.stopLoading();
    }

    public void showNoData() {
        if (loadingView != null)
            loadingView.showNoData();
    }

    /**
     * 隐藏输入法
     *
     * @param view 含有焦点的View
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the view's window token, so the view must be attached. Flag 0 hides the keyboard
        // however it was shown.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * 以滑动的方式启动Activity
     *
     * @param intent         启动Activity的Intent
     * @param animationStyle 动画类型
     */
    public void startActivityWithAnimation(Intent intent, int animationStyle) {
        startActivity(intent);
        // Only style 1 overrides the transition; any other value keeps the default animation.
        switch (animationStyle) {
            // 由右向左滑动
            case 1:
                overridePendingTransition(R.anim.slide_right_side_in,
                        R.anim.slide_left_out);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Replaces the default exit transition with a fade toward the bottom.
        overridePendingTransition(0, R.anim.fade_bottom_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before any content is added, and initContent is where the content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        initContent(savedInstanceState);
        bindViews();
        setListeners();
        setBaseListeners();
    }
}
