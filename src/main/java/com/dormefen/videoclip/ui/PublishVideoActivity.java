/*
 * Collects a description, one or two category types and a cover image for a trimmed video, then
 * publishes it in two network steps. On creation a background task grabs a frame at the clip start
 * and saves it as the default cover, and a cover sent by event replaces it. On publish it checks
 * sign-in, description and types, and reads a last known location if the GPS provider is on. It
 * then stores an UploadEntity on the application object. The cover is uploaded first unless an
 * earlier upload URL is cached, then an upload token and vid are requested and written to that
 * shared entity before UploadVideoService is started.
 */
package com.dormefen.videoclip.ui;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dormefen.videoclip.R;
import com.dormefen.videoclip.VideoclipApplication;
import com.dormefen.videoclip.callback.ProgressListener;
import com.dormefen.videoclip.entity.EventEntry;
import com.dormefen.videoclip.entity.Result;
import com.dormefen.videoclip.entity.TabTypeEntity;
import com.dormefen.videoclip.entity.UploadEntity;
import com.dormefen.videoclip.net.AsyncCallback;
import com.dormefen.videoclip.net.HttpClient;
import com.dormefen.videoclip.net.JsonCallback;
import com.dormefen.videoclip.net.TaskRunner;
import com.dormefen.videoclip.api.ReportUploadRequest;
import com.dormefen.videoclip.service.UploadVideoService;
import com.dormefen.videoclip.util.EventBusUtils;
import com.dormefen.videoclip.util.ImageUtils;
import com.dormefen.videoclip.util.ToastUtil;
import com.dormefen.videoclip.util.UserManager;
import com.dormefen.videoclip.view.AlertCommonDialog;
import com.dormefen.videoclip.view.UpLoadTypeDialog;
import com.solnotor.media.api.VideoThumbnailMaker;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class PublishVideoActivity extends BaseActivity {

    /**
     * Source video and clip bounds, read from the intent extras. startTime is also the timestamp
     * of the default cover frame, and endTime minus startTime is sent as the duration string, so
     * start 2000 and end 17000 give "15000".
     */
    String videoUrl;
    long startTime;
    long endTime;
    ImageView coverView;
    /**
     * Local path of the cover image. It stays null until the background thumbnail finishes or an
     * event with code 23 supplies one.
     */
    String coverPath;
    private TextView videoTypeView;
    private RelativeLayout selectTypeLayout;
    private EditText descripInput;
    private LinearLayout uploadButton;

    UpLoadTypeDialog uploadTypeDialog;

    /**
     * Null until an event with code 13 or 22 arrives. Publishing needs one or two entries here.
     */
    private List<TabTypeEntity> selectedTypes;
    private VideoThumbnailMaker thumbnailMaker;
    ImageView uploadBgImage;

    /**
     * The extra keys "videoUrl", "start" and "end" must match those read in readIntentExtras,
     * which falls back to 0 for missing times.
     */
    public static Intent createIntent(String videoUrl, long startTime, long endTime, Context context) {
        Intent intent = new Intent(context, PublishVideoActivity.class);
        intent.putExtra("videoUrl", videoUrl);
        intent.putExtra("start", startTime);
        intent.putExtra("end", endTime);

        return intent;
    }

    @Override
    public void setListeners() {

    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_publish_video);
        readIntentExtras();
        findViewById(R.id.title_view).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        coverView = (ImageView) findViewById(R.id.cover_view);
        uploadBgImage = (ImageView) findViewById(R.id.upload_bg_img);
        uploadBgImage.setAlpha(0.4f);
        videoTypeView = (TextView) findViewById(R.id.video_type);
        coverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityWithAnimation(SelectCoverActivity.newIntent(PublishVideoActivity.this, videoUrl, startTime, endTime), 1);
            }
        });

        selectTypeLayout = (RelativeLayout) findViewById(R.id.select_type);
        selectTypeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is built once and reused. The isFinishing check avoids showing a
                // window on an activity that is being torn down.
                if (uploadTypeDialog == null) {
                    uploadTypeDialog = new UpLoadTypeDialog(PublishVideoActivity.this);
                }
                if (!PublishVideoActivity.this.isFinishing()) {
                    uploadTypeDialog.show();
                }
            }
        });


        descripInput = (EditText) findViewById(R.id.descrip);

        uploadButton = (LinearLayout) findViewById(R.id.upload);

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAndPublish();
            }
        });

        findViewById(R.id.id_title_underline).setVisibility(View.GONE);
    }

    /**
     * Built lazily on the first signed-out publish attempt and reused afterwards.
     */
    AlertCommonDialog loginDialog;

    /**
     * Runs from the upload button and from event code 22. Each failed check shows a toast and
     * returns before anything is built or sent, so the order is sign-in, description, then types,
     * then location.
     */
    final void checkAndPublish() {
        // An empty uid means no sign-in. The dialog's confirm button opens LoginActivity, and the
        // method returns right after showing the dialog, so no later check runs.
        if(TextUtils.isEmpty(UserManager.getUid())){
            if(loginDialog == null){
                loginDialog = new AlertCommonDialog(this);
                loginDialog.setTitleText("您还没有登录，请登录后再上传视频");
                loginDialog.setMakeSureBtnText("登录");
                loginDialog.setMakeSureListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivityWithAnimation(new Intent(PublishVideoActivity.this, LoginActivity.class), 1);
                        loginDialog.dismiss();
                    }
                });
            }
            // The cancel text and listener are set again on every call, not only when the dialog
            // is first built.
            loginDialog.setCancleBtnText("取消");
            loginDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    loginDialog.dismiss();
                }
            });
            if (!isFinishing()) {
                loginDialog.show();
                return;
            }
        }
        // Text that is only whitespace is rejected too: "   " trims to "" and fails the second
        // test.
        String descrip = getDescription();
        if (TextUtils.isEmpty(descrip)) {
            ToastUtil.showToast(this, "请填写描述");
            return;
        } else if (descrip.trim().equals("") || descrip.trim().equals("\n")) {
            ToastUtil.showToast(this, "请填写描述");
            return;
        }

        // Three selected types, for example, are rejected here. A null list means no type event
        // has arrived yet.
        if (selectedTypes == null) {
            ToastUtil.showToast(this, "请选择类型");
            return;
        } else if (selectedTypes.size() > 2) {
            ToastUtil.showToast(this, "选择的类型不能超过两个");
            return;
        }


        // This catches an empty list delivered by an event, so getTypeIds is only reached with at
        // least one type.
        if (selectedTypes == null || selectedTypes.size() <= 0) {
            ToastUtil.showToast(this, "请选择视频类型");
            return;
        }
        // isGpsEnabled must run first, because it assigns locationManager, which getLastLocation
        // dereferences. With the GPS provider off, or no permission or cached fix, the video is
        // published with "0","0" as coordinates.
        if (isGpsEnabled()) {
            Location location = getLastLocation();
            if (location != null) {
                publishVideo(String.valueOf(location.getLongitude()), String.valueOf(location.getLatitude()));
            } else {
                publishVideo("0", "0");
            }
        } else {
            //不能启用gps
            publishVideo("0", "0");
        }
    }

    /**
     * Assigned only inside isGpsEnabled.
     */
    private LocationManager locationManager;

    /**
     * Returns null without touching locationManager unless fine or coarse location is granted.
     * Otherwise it reads the cached fix of the best enabled provider that matches
     * createLocationCriteria; no new location request is made.
     */
    private Location getLastLocation() {
        Location location = null;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return location;
        }
        // Passing true limits the choice to providers that are currently enabled.
        String bestProvider = locationManager.getBestProvider(createLocationCriteria(), true);
        location = locationManager.getLastKnownLocation(bestProvider);
        if (location != null) {
            Log.d("strong", "时间1：" + location.getTime());
            Log.d("strong", "经度1：" + location.getLongitude());
            Log.d("strong", "纬度1：" + location.getLatitude());
            Log.d("strong", "海拔1：" + location.getAltitude());
        }
        return location;
    }

    /**
     * Asks for fine accuracy at low power, with no cost and no speed, bearing or altitude.
     */
    private android.location.Criteria createLocationCriteria() {
        //定义定位方式
        android.location.Criteria criteria = new android.location.Criteria();
        criteria.setAccuracy(android.location.Criteria.ACCURACY_FINE);
        criteria.setSpeedRequired(false);
        criteria.setCostAllowed(false);
        criteria.setBearingRequired(false);
        criteria.setAltitudeRequired(false);
        criteria.setPowerRequirement(android.location.Criteria.POWER_LOW);
        return criteria;
    }

    /**
     * The entity is stored on the application singleton, and both upload steps read their values
     * back from it. A cached uploadedPicUrl skips the cover upload, so a retry after a failed
     * token request sends only the second request.
     */
    private void publishVideo(String longitude, String latitude) {
        UploadEntity uploadEntity = new UploadEntity(startTime, endTime, videoUrl, coverPath, getDescription(), getTypeIds(), longitude, latitude);
        VideoclipApplication.getInstance().setUploadEntity(uploadEntity);
        showLoading();
        if (TextUtils.isEmpty(uploadedPicUrl)) {
            uploadCover();
        } else {
            VideoclipApplication.getInstance().getUploadEntity().setPicUrl(uploadedPicUrl);
            uploadVideo(uploadedPicUrl, VideoclipApplication.getInstance().getUploadEntity().getDescrip(),
                    VideoclipApplication.getInstance().getUploadEntity().getmTypeId(),
                    String.valueOf(VideoclipApplication.getInstance().getUploadEntity().getmEndTime() -
                            VideoclipApplication.getInstance().getUploadEntity().getmStartTime()),
                    VideoclipApplication.getInstance().getUploadEntity().getLongitude(),
                    VideoclipApplication.getInstance().getUploadEntity().getLatitude());
        }
    }

    /**
     * Remote URL of the cover from the last successful cover upload. Event code 23 clears it so
     * that a newly chosen cover gets uploaded.
     */
    String uploadedPicUrl;

    /**
     * The loading indicator shown by publishVideo stays up while this call chains into uploadVideo
     * on success. It is hidden here only on error or a non-1 result code.
     */
    private void uploadCover() {
        HttpClient.getInstance().upload(true, coverPath, new JsonCallback() {
            @Override
            public void onError(int requestId, Exception e) {
                hideLoading();
                ToastUtil.showToast(PublishVideoActivity.this, e.getMessage());
            }

            @Override
            public Object onHandleJSON(int requestId, JSONObject json) {
                // The returned value becomes the result data read in onPostExecute. optString
                // gives "" when the field is absent.
                return json.optString("url");
            }

            @Override
            public void onPostExecute(int requestId, Result result) {
                // A code of 1 counts as success in both upload callbacks.
                if (result.getCode() == 1) {
                    uploadedPicUrl = (String) result.getData();
                    VideoclipApplication.getInstance().getUploadEntity().setPicUrl((String) result.getData());
                    uploadVideo((String) result.getData(), VideoclipApplication.getInstance().getUploadEntity().getDescrip(),
                            VideoclipApplication.getInstance().getUploadEntity().getmTypeId(),
                            String.valueOf(VideoclipApplication.getInstance().getUploadEntity().getmEndTime() -
                                    VideoclipApplication.getInstance().getUploadEntity().getmStartTime()),
                            VideoclipApplication.getInstance().getUploadEntity().getLongitude(),
                            VideoclipApplication.getInstance().getUploadEntity().getLatitude());
                } else {
                    hideLoading();
                    ToastUtil.showToast(PublishVideoActivity.this, result.getInfo());
                }
            }
        }, new ProgressListener() {
            @Override
            public void onProgress(long progress, long total, boolean done) {

            }
        });
    }

    // Requests the upload token and video id, then hands the upload over to the service
    final void uploadVideo(String picUrl, String descrip, String typeId, String duration, String longitude, String latitude) {
        // On success the token and vid go onto the shared entity and UploadVideoService starts.
        // Then events 15 and 14 are posted and the screen closes. On failure the screen stays open
        // with uploadedPicUrl kept for a retry.
        new ReportUploadRequest().uploadVideo(0, descrip, typeId, picUrl, duration, longitude, latitude, new JsonCallback() {
            @Override
            public void onError(int requestId, Exception e) {
                hideLoading();
                ToastUtil.showToast(PublishVideoActivity.this, e.getMessage());
            }

            @Override
            public Object onHandleJSON(int requestId, JSONObject json) {
                // Plain holder that carries both parsed fields through the callback's result data.
                UploadTokenInfo tokenInfo = new UploadTokenInfo(PublishVideoActivity.this);
                tokenInfo.token = json.optString("token");
                tokenInfo.vid = json.optString("vid");
                return tokenInfo;
            }

            @Override
            public void onPostExecute(int requestId, Result result) {
                // Hidden before the code check, so both success and failure clear the indicator.
                hideLoading();
                if (result.getCode() == 1) {
                    UploadTokenInfo tokenInfo = (UploadTokenInfo) result.getData();
                    String token = tokenInfo.token;
                    // Both values are written onto the shared entity before startService, so they
                    // are already set when the service starts.
                    VideoclipApplication.getInstance().getUploadEntity().setToken(token);
                    VideoclipApplication.getInstance().getUploadEntity().setVid(tokenInfo.vid);
                    startService(new Intent(PublishVideoActivity.this, UploadVideoService.class));
                    EventBusUtils.post(EventEntry.getInstance(15, null));
                    EventBusUtils.post(EventEntry.getInstance(14, null));
                    finish();
                } else {
                    ToastUtil.showToast(PublishVideoActivity.this, result.getInfo());
                }
            }
        });
    }

    /**
     * Only GPS_PROVIDER is tested. With GPS off, location is skipped even when another provider
     * holds a cached fix.
     */
    private boolean isGpsEnabled() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
    }

    /**
     * Returns the raw text untrimmed. The trimmed form is used only for validation, so "  hi " is
     * sent with its spaces.
     */
    private String getDescription() {
        return descripInput.getText().toString();
    }


    /**
     * Joins type ids with commas. For example, types 3 and 7 give "3,7". deleteCharAt drops the
     * trailing comma, so an empty list would throw. checkAndPublish only calls through with one or
     * more types.
     */
    private String getTypeIds() {
        StringBuffer typeIds = new StringBuffer();
        for (int i = 0; i < selectedTypes.size(); i++) {
            TabTypeEntity type = selectedTypes.get(i);
            typeIds.append(type.getType()).append(",");
        }
        typeIds.deleteCharAt(typeIds.length() - 1);
        return typeIds.toString();
    }

    private void readIntentExtras() {
        this.videoUrl = getIntent().getStringExtra("videoUrl");
        this.startTime = getIntent().getLongExtra("start", 0);
        this.endTime = getIntent().getLongExtra("end", 0);
    }

    /**
     * buildThumbnail runs off the main thread, and the resulting path is loaded into both the
     * cover view and the dimmed background. onError is empty, so on failure coverPath stays null
     * and no image appears.
     */
    private void generateThumbnail() {
        //start video thumbnail
        TaskRunner.execute(new AsyncCallback() {
            @Override
            public void onError(Exception e) {

            }

            @Override
            public void onPreExecute() {

            }

            @Override
            public void onPostExecute(Object object) {
                coverPath = (String) object;
                Glide.with(PublishVideoActivity.this).load(coverPath).into(coverView);
                Glide.with(PublishVideoActivity.this).load(coverPath).centerCrop().into(uploadBgImage);
            }

            @Override
            public Object doInBackground(Object... args) {
                return buildThumbnail();
            }
        });
    }

    /**
     * Builds a width by width frame whose side is the smaller of the video's shorter dimension and
     * the screen width. A 1920x1080 video on a 720-pixel-wide screen gives min(1080, 720) = 720.
     * The frame at startTime is read as RGBA into a direct native-order buffer, copied into an
     * ARGB_8888 bitmap and saved, and the saved path is returned.
     */
    final String buildThumbnail() {
        if (thumbnailMaker == null) {
            thumbnailMaker = new VideoThumbnailMaker();
        }

        thumbnailMaker.open(videoUrl);

        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        int[] videoSize = new int[2];
        thumbnailMaker.getVideoSize(videoSize);
        int width;
        // In landscape the height is the shorter side, in portrait or square the width.
        if (videoSize[0] > videoSize[1]) {
            width = Math.min(videoSize[1], dm.widthPixels);
        } else {
            width = Math.min(videoSize[0], dm.widthPixels);
        }
        // The maker reports the byte size it needs for this size and pixel format, so the buffer
        // fits the data it fills.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(thumbnailMaker.getThumbnailBufferSize(width, width,
                VideoThumbnailMaker.PIX_FMT_RGBA_8888)).order(ByteOrder.nativeOrder());
        thumbnailMaker.getThumbnailDataEx(startTime, width, width,
                VideoThumbnailMaker.PIX_FMT_RGBA_8888, byteBuffer);
        Bitmap bitmap = Bitmap
                .createBitmap(width, width, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(byteBuffer);
        byteBuffer.clear();

        // The maker is kept across calls, but each call opens and closes the video.
        thumbnailMaker.close();

        return ImageUtils.saveBitmap(bitmap);
    }

    /**
     * Registering before generateThumbnail means a cover event can arrive while the default
     * thumbnail is still being built. Whichever writes coverPath last wins.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBusUtils.register(this);
        generateThumbnail();
    }

    /**
     * Runs on the main thread. Code 13 sets the types and their label, code 23 sets a new cover
     * and drops the cached cover URL, and code 22 sets the types and then publishes right away.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnEvent(EventEntry entry) {
        switch (entry.getCode()) {
            case 13: {
                selectedTypes = (List<TabTypeEntity>) entry.getSubscribe();
                // The label joins names with a trailing space, so names A and B give "A B ". An
                // empty list still replaces selectedTypes but leaves the old label, and publishing
                // then stops at the empty-list check.
                if (selectedTypes != null && selectedTypes.size() > 0) {
                    StringBuffer buffer = new StringBuffer();
                    for (int i = 0; i < selectedTypes.size(); i++) {
                        TabTypeEntity type = selectedTypes.get(i);
                        buffer.append(type.getName()).append(" ");
                    }
                    videoTypeView.setText(buffer.toString());
                }
                break;
            }
            case 23: {
                coverPath = (String) entry.getSubscribe();
                uploadedPicUrl = null;
                Glide.with(this).load(coverPath).into(coverView);
                break;
            }
            case 22: {
                selectedTypes = (List<TabTypeEntity>) entry.getSubscribe();
                if (selectedTypes != null && selectedTypes.size() > 0) {
                    StringBuffer buffer = new StringBuffer();
                    for (int i = 0; i < selectedTypes.size(); i++) {
                        TabTypeEntity type = selectedTypes.get(i);
                        buffer.append(type.getName()).append(" ");
                    }
                    videoTypeView.setText(buffer.toString());
                }
                checkAndPublish();
                break;
            }
        }
    }

    /**
     * Unregistering here matches the register call in onCreate and stops events after the activity
     * is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusUtils.unregister(this);
    }

}
