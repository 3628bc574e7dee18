/*
 * Entry screen for signing in: it offers registration, phone-and-password login and WeChat login,
 * and closes itself once a login succeeds. The first two open other screens. NormalLoginActivity
 * reports its success by posting an event with code 2 on the event bus, and OnEvent receives it to
 * finish this screen. The WeChat path runs LoginHelper here and finishes from its callback. Views
 * are looked up in initContent, and setListeners relies on them already being assigned.
 */
package com.dormefen.videoclip.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormefen.videoclip.R;
import com.dormefen.videoclip.callback.LoginCallback;
import com.dormefen.videoclip.entity.EventEntry;
import com.dormefen.videoclip.util.EventBusUtils;
import com.dormefen.videoclip.util.LoginHelper;
import com.dormefen.videoclip.util.ToastUtil;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginActivity extends BaseActivity {
    private Button registerButton, loginButton;
    private TextView wechatLoginButton;
    private ImageView quitButton;

    /**
     * Runs on the main thread because it calls finish. Only code 2, which is posted after a
     * successful phone login, is handled; every other code is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnEvent(EventEntry entry) {
        switch (entry.getCode()) {
            case 2:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here is paired with the unregister in onDestroy, so the bus keeps no
        // reference to a destroyed screen.
        EventBusUtils.register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusUtils.unregister(this);
    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_login);
        registerButton = (Button) findViewById(R.id.btn_register);
        quitButton = (ImageView) findViewById(R.id.btn_quit);
        loginButton = (Button) findViewById(R.id.login_btn);
        wechatLoginButton = (TextView) findViewById(R.id.wechat_login);
    }

    @Override
    public void setListeners() {
        // Swaps the shared loading view's icon for the rotating animation on its background and
        // hides its text, so the loading view shows only a spinner.
        ImageView imageView = (ImageView) loadingView.findViewById(R.id.loading_icon);
        imageView.setBackgroundResource(R.drawable.loadingbg);
        imageView.setImageResource(R.drawable.loading_roate_animation);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        loadingView.findViewById(R.id.tv_loading).setVisibility(View.GONE);
        loadingView.getDrawable();

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityWithAnimation(new Intent(LoginActivity.this, RegisterActivity.class), 1);
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityWithAnimation(new Intent(LoginActivity.this, NormalLoginActivity.class), 1);
            }
        });
        quitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        wechatLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The loading view stays up until the callback runs. Both outcomes hide it before
                // either finishing or showing the failure toast, which is the only feedback on
                // failure.
                showLoading();
                new LoginHelper(LoginHelper.TYPE_WECHAT, LoginActivity.this).login(new LoginCallback() {
                    @Override
                    public void onResult(boolean success) {
                        hideLoading();
                        if (success) {
                            finish();
                        } else {
                            ToastUtil.showToast(LoginActivity.this, "微信登陆失败");
                        }
                    }
                });
            }
        });
    }
}
