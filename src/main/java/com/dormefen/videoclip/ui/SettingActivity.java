/*
 * Shows app settings: a Wi-Fi playback switch, the app version, an about page and logout.
 * initContent finds the views, and setListeners fills and wires them, so it must run after. The
 * switch's selected state mirrors AppConfig's Wi-Fi play flag, and each tap flips both. Logout is
 * refused with a dialog while the application holds an upload entity. Otherwise, a logout request
 * that returns code 1 clears the stored user and the video list, posts event code 9 and closes the
 * screen.
 */
package com.dormefen.videoclip.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dormefen.videoclip.R;
import com.dormefen.videoclip.VideoclipApplication;
import com.dormefen.videoclip.entity.EventEntry;
import com.dormefen.videoclip.entity.Result;
import com.dormefen.videoclip.net.JsonCallback;
import com.dormefen.videoclip.api.UserRequest;
import com.dormefen.videoclip.util.AppConfig;
import com.dormefen.videoclip.util.EventBusUtils;
import com.dormefen.videoclip.util.ToastUtil;
import com.dormefen.videoclip.util.UserManager;
import com.dormefen.videoclip.util.VideoRecordStore;
import com.dormefen.videoclip.view.AlertCommonDialog;

import org.json.JSONObject;

/**
 * 程序设置
 */
public class SettingActivity extends BaseActivity {

    private TextView titleText;
    private TextView versionText;
    ImageView wifiSwitch;
    private RelativeLayout logoutLayout;
    private RelativeLayout aboutLayout;

    public static Intent newIntent(Context context) {
        return new Intent(context, SettingActivity.class);
    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_setting);
        titleText = (TextView) findViewById(R.id.id_title_text);
        wifiSwitch = (ImageView) findViewById(R.id.setting_wifi_play);
        versionText = (TextView) findViewById(R.id.version);
        logoutLayout = (RelativeLayout) findViewById(R.id.logout_user);
        aboutLayout = (RelativeLayout) findViewById(R.id.about_us);

    }

    final boolean checkPublishing() {
        // A non-null upload entity blocks logout. The dialog's button only dismisses it, and the
        // true result tells the caller to stop.
        if (null != VideoclipApplication.getInstance().getUploadEntity()) {
            final AlertCommonDialog dialog = new AlertCommonDialog(this, false, false);
            dialog.setTitleText("您正在发布视频当中，不允许退出账号！");
            dialog.setMakeSureListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
            return true;
        }
        return false;
    }

    private String getVersionName() {
        try {
            String pkName = this.getPackageName();
            // Returns null when the package lookup fails, and the caller shows that as empty text.
            return getPackageManager().getPackageInfo(pkName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void setListeners() {
        aboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the about page in WebViewActivity with request code 1.
                startActivityWithAnimation(WebViewActivity.newIntent(SettingActivity.this, "http://www.host.example/app/view/about", "关于我们"), 1);
            }
        });

        titleText.setText("设置");

        // The stored flag is read and written back, so the switch starts out matching AppConfig.
        if (AppConfig.isWifiPlay()) {
            wifiSwitch.setSelected(true);
            AppConfig.setWifiPlay(true);
        } else {
            wifiSwitch.setSelected(false);
            AppConfig.setWifiPlay(false);
        }

        wifiSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current selected state decides each tap: selected means on, so a tap turns
                // it off and saves false, and vice versa.
                if (wifiSwitch.isSelected()) {
                    wifiSwitch.setSelected(false);
                    AppConfig.setWifiPlay(false);
                } else {
                    wifiSwitch.setSelected(true);
                    AppConfig.setWifiPlay(true);
                }
            }
        });

        String versionName = getVersionName();

        versionText.setText(TextUtils.isEmpty(versionName) ? "" : versionName);

        logoutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 注销该用户，清理缓存的用户信息
                if (checkPublishing()) {
                    return;
                }
                showLoading();
                UserRequest userRequest = new UserRequest();
                // A new UserRequest is made on each tap, and onHandleJSON returns null, so nothing
                // from the reply body is parsed.
                userRequest.logout(0, new JsonCallback() {
                    @Override
                    public Object onHandleJSON(int baseId, JSONObject response) {
                        return null;
                    }

                    @Override
                    public void onError(int baseId, Exception e) {
                        // A failed request only hides the loading indicator, and the stored user
                        // is kept.
                        hideLoading();
                    }

                    @Override
                    public void onPostExecute(int baseId, Result result) {
                        hideLoading();
                        // Local data is cleared only on code 1. Any other code keeps it and shows
                        // the result's info as a toast.
                        if (result.getCode() == 1) {
                            UserManager.clearUser();
                            VideoRecordStore.clearVideoList();
                            EventBusUtils.post(EventEntry.getInstance(9, null));
                            finish();
                        } else {
                            ToastUtil.showToast(SettingActivity.this, result.getInfo());
                        }
                    }
                });
            }
        });
    }
}
