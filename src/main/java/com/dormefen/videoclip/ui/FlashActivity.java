/*
 * Start screen that asks the server for version and configuration, then opens the guide or the
 * main screen and finishes. The callback parses the response into a TabEntity. On success, a
 * logged-out state clears the stored user, video list and tab types, and applyTabConfig then
 * pushes the SDK key, version data, watermark path and video types into the SDK config, the
 * application and AppConfig. A request error skips configuration but navigates the same way.
 */
package com.dormefen.videoclip.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.dormefen.videoclip.MainActivity;
import com.dormefen.videoclip.R;
import com.dormefen.videoclip.VideoclipApplication;
import com.dormefen.videoclip.entity.Result;
import com.dormefen.videoclip.entity.TabEntity;
import com.dormefen.videoclip.entity.TabTypeEntity;
import com.dormefen.videoclip.net.JsonCallback;
import com.dormefen.videoclip.api.VersionRequest;
import com.dormefen.videoclip.util.AppConfig;
import com.dormefen.videoclip.util.JsonUtils;
import com.dormefen.videoclip.util.UserManager;
import com.dormefen.videoclip.util.VideoRecordStore;
import com.solnotor.media.api.WXAppConfig;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class FlashActivity extends BaseActivity {
    private VersionRequest versionRequest;

    @Override
    public void setListeners() {

    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_flash);
        checkVersion();
    }

    private void checkVersion() {
        if (versionRequest == null) {
            versionRequest = new VersionRequest();
        }
        versionRequest.checkVersion(0, new JsonCallback() {
            @Override
            public void onError(int reqType, Exception e) {
                // Nothing is configured on error. The guide opens while its AppConfig flag is set,
                // and the flag is cleared once the guide is started.
                if (AppConfig.isShowGuide()) {//显示引导页
                    startActivityWithAnimation(new Intent(FlashActivity.this, GuidActivity.class), 1);
                    AppConfig.setShowGuide(false);
                } else {
                    startActivityWithAnimation(new Intent(FlashActivity.this, MainActivity.class), 1);
                }
                finish();
            }

            @Override
            public Object onHandleJSON(int reqType, JSONObject jsonObject) {
                // The whole response is mapped to a TabEntity, which the success branch reads back
                // from result.getData().
                return JsonUtils.fromJson(jsonObject.toString(), TabEntity.class);
            }

            @Override
            public void onPostExecute(int reqType, Result result) {
                if (result.getCode() == 1) {
                    //成功
                    TabEntity entity = (TabEntity) result.getData();
                    // A login value of 0 clears the locally stored user state before the new
                    // config is applied.
                    if (entity.getLogin() == 0) {
                        //未登陆
                        UserManager.clearUser();
                        VideoRecordStore.clearVideoList();
                        AppConfig.clearTabTypes();
                    }
                    applyTabConfig(entity);
                }
                // Navigation runs for every result code, so a failed check still leaves this
                // screen.
                if (AppConfig.isShowGuide()) {//显示引导页
                    startActivityWithAnimation(new Intent(FlashActivity.this, GuidActivity.class), 1);
                    AppConfig.setShowGuide(false);
                } else {
                    startActivityWithAnimation(new Intent(FlashActivity.this, MainActivity.class), 1);
                }
                finish();
            }
        });
    }

    /**
     * sdk配置
     */
    private void applyTabConfig(TabEntity configEntry) {
        // A new WXAppConfig receives the SDK key/value pair and, if the watermark file exists, its
        // logo path.
        WXAppConfig config = new WXAppConfig();
        config.setConfig(configEntry.getVmaker().getKey(), configEntry.getVmaker().getValue());
        // The selected tab is set from the response's login value.
        VideoclipApplication.getInstance().setSelectedTab(configEntry.getLogin());
        AppConfig.saveVersionCode(configEntry.getVersion().getCode());
        AppConfig.saveDownloadUrl(configEntry.getVersion().getDownload());
        AppConfig.saveUpdateDescription(configEntry.getVersion().getDescription());
        // The watermark is copied from assets only when it is absent. A failed copy is removed, so
        // it is not used and is copied again next time; the logo path is set only if the file
        // exists afterwards.
        File watermarkFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/videoClip/print/water_print.png");
        if (!watermarkFile.exists()) {
            try {
                copyWatermark();
            } catch (Exception e) {
                watermarkFile.delete();
            }
        }
        if (watermarkFile.exists()) {
            config.setLogoPath(watermarkFile.getAbsolutePath());
        }
        // A non-empty server list of video types wins and is stored. Otherwise the stored list is
        // used, and if that is empty as well, the application's tab types are left as they were.
        if (configEntry.getVtype() != null && configEntry.getVtype().size() > 0) {
            VideoclipApplication.getInstance().setTabTypes(configEntry.getVtype());//设置视频类型
            AppConfig.saveTabTypes(configEntry);//存储视频类型
        } else {
            List<TabTypeEntity> tabs = AppConfig.getTabTypes();
            if (tabs != null && tabs.size() > 0) {
                VideoclipApplication.getInstance().setTabTypes(tabs);//设置视频类型
            }
        }


    }

    private void copyWatermark() throws IOException {
        String printDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/videoClip/print";
        File printDir = new File(printDirPath);
        // mkdirs creates every missing directory on the path.
        if (!printDir.exists()) {
            printDir.mkdirs();
        }
        //获取水印文件
        OutputStream output = new FileOutputStream(printDir.getAbsoluteFile() + "/water_print.png");
        InputStream input = getAssets().open("water_print.png");
        // Copies the asset in 1024-byte chunks until read returns -1 at its end.
        byte[] buffer = new byte[1024];
        int length = input.read(buffer);
        while (length > 0) {
            output.write(buffer, 0, length);
            length = input.read(buffer);
        }
        output.flush();
        input.close();

        output.close();
    }
}
