/*
 * Lets the user edit a profile received as a serialized MineInfoEntity extra: avatar, nickname,
 * gender and description. The profile is bound to the views on start, and the gender views keep a
 * selected state that saving reads as "1", "2" or "0". A new avatar arrives as a local path in
 * event-bus code 5, and saving uploads it first, then submits only the changed fields with the
 * returned URL. Camera and gallery requests also arrive as events, and their results go through
 * onActivityResult to the crop screen. On success the entity and stored user data are updated, the
 * entity is posted with code 8, and the screen closes.
 */
package com.dormefen.videoclip.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dormefen.videoclip.R;
import com.dormefen.videoclip.callback.ProgressListener;
import com.dormefen.videoclip.entity.EventEntry;
import com.dormefen.videoclip.entity.MineInfoEntity;
import com.dormefen.videoclip.entity.Result;
import com.dormefen.videoclip.net.HttpClient;
import com.dormefen.videoclip.net.JsonCallback;
import com.dormefen.videoclip.api.ProfileRequest;
import com.dormefen.videoclip.util.CircleCropTransformation;
import com.dormefen.videoclip.util.EventBusUtils;
import com.dormefen.videoclip.util.ImageUtils;
import com.dormefen.videoclip.util.ToastUtil;
import com.dormefen.videoclip.util.UserManager;
import com.dormefen.videoclip.view.TakePhotoDialog;

import java.io.File;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class EditMineActivity extends BaseActivity {
    /**
     * Profile being edited. Binding, the change checks in saveProfile and updateLocalUser all use
     * it, and updateLocalUser writes the saved values back into it before it is posted.
     */
    MineInfoEntity mineInfo;
    /**
     * 用户头像
     */
    private ImageView userIconView;
    /**
     * 昵称
     */
    private EditText nickNameEdit;
    /**
     * 男
     */
    TextView maleView;
    /**
     * 女
     */
    TextView femaleView;
    /**
     * 签名
     */
    private EditText descripEdit;
    /**
     * 更换头像
     */
    private LinearLayout changeIconLayout;
    /**
     * Title-bar text used as the save button: findViews shows it and setListeners routes its click
     * to onSaveClick.
     */
    private TextView titleFunView;
    /**
     * 修改个人资料的api
     */
    private ProfileRequest mineApi;
    /**
     * Created on the first avatar click and reused after that.
     */
    TakePhotoDialog takePhotoDialog;
    /**
     * File the camera writes to; openCamera sets it and it is read back when request 1 returns.
     */
    private String photoPath;
    /**
     * Local avatar path from event 5. When it is non-empty, onSaveClick uploads it before saving.
     */
    private String headImagePath;

    /**
     * The entity goes in under "user" and readExtras reads it back with getSerializableExtra, so
     * it must be Serializable.
     */
    public static Intent createIntent(Context context, MineInfoEntity user) {
        Intent intent = new Intent(context, EditMineActivity.class);
        intent.putExtra("user", user);
        return intent;
    }

    private void onPickResult(Intent resultIntent) {
        // A null result intent, as from a cancelled pick, does nothing. Otherwise the image is
        // resolved to a file path, from its Uri on KitKat and later or from the intent before
        // that, and handed to the crop screen.
        if (resultIntent != null) {
            String imagePath;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                imagePath = ImageUtils.getFilePathFromUri(this, resultIntent.getData());
            } else {
                imagePath = ImageUtils.getPathFromIntent(this, resultIntent);
            }
            Log.d("strong", imagePath);
            Intent intent = CropActivity.createIntent(this, imagePath);
            startActivityWithAnimation(intent, 1);
        }
    }

    /**
     * 保存个人资料
     */
    private void saveProfile(final String path) {
        // Created on first save and reused for later saves.
        if (mineApi == null) {
            mineApi = new ProfileRequest();
        }
        // An empty nickname stops the save. The nickname is the only field that must be filled.
        if (!TextUtils.isEmpty(nickNameEdit.getText().toString())) {
            String nickName = nickNameEdit.getText().toString();
            // Each field that equals its stored value becomes null and is left out of the request.
            if (nickName.equals(mineInfo.getUser_info().getNickname())) {
                nickName = null;
            }
            String gender;
            if (maleView.isSelected()) {
                gender = "1";
            } else if (femaleView.isSelected()) {
                gender = "2";
            } else {
                gender = "0";
            }
            // Example: the stored gender is "1" and male is still selected, so this gives "1",
            // which matches and becomes null, and gender is not sent.
            if (gender.equals(mineInfo.getUser_info().getGender())) gender = null;

            String introduce;
            if (!TextUtils.isEmpty(descripEdit.getText().toString())) {
                introduce = descripEdit.getText().toString();
                if (introduce.equals(mineInfo.getUser_info().getIntroduce()))
                    introduce = null;
            } else {
                // An empty description is sent as this default text without comparing it to the
                // stored one, so it always counts as a change.
                introduce = "TA很懒什么都没说";
            }
            // The request is skipped only when the avatar path and every field are empty. Loading
            // is stopped here in case it is showing.
            if (TextUtils.isEmpty(path) && TextUtils.isEmpty(nickName) && TextUtils.isEmpty(gender) && TextUtils.isEmpty(introduce)) {/*资料未改变*/
                loadingView.stopLoading();
                ToastUtil.showToast(this, "您未修改任何资料");
            } else {
                // Loading may already be on from the avatar upload, so it is shown only if not yet
                // visible.
                if (loadingView.getVisibility() != View.VISIBLE) {
                    showLoading();
                }
                // Fields left unchanged go out as null, and the first argument is passed as 0.
                mineApi.modifyInfo(0, nickName, path, gender, introduce, new JsonCallback() {
                    @Override
                    public void onError(int reqType, Exception e) {
                        hideLoading();
                        ToastUtil.showToast(EditMineActivity.this, e.getMessage());
                    }

                    @Override
                    public Object onHandleJSON(int reqType, JSONObject jsonObject) {
                        return null;
                    }

                    @Override

                    public void onPostExecute(int reqType, Result result) {
                        hideLoading();
                        // Code 1 means success. The local entity takes the saved values before it
                        // is posted with code 8, and the stored nickname is updated before the
                        // screen finishes.
                        if (result.getCode() == 1) {
                            //成功
                            updateLocalUser(path);
                            EventBusUtils.post(EventEntry.getInstance(8, mineInfo));
                            if (!TextUtils.isEmpty(mineInfo.getUser_info().getNickname())) {
                                UserManager.getUserInfo().setNickname(mineInfo.getUser_info().getNickname());
                                UserManager.saveNickName(mineInfo.getUser_info().getNickname());
                            }
                            finish();
                        } else {
                            // Any other code shows the server message and keeps the screen open
                            // for another try.
                            ToastUtil.showToast(EditMineActivity.this, result.getInfo());
                        }
                    }
                });
            }
        } else {
            // Loading was shown when a new avatar was uploaded first.
            hideLoading();
            ToastUtil.showToast(EditMineActivity.this, "昵称不能为空");
        }

    }

    /**
     * 更新本地的用户资料
     */
    final void updateLocalUser(String urlString) {
        // Writes the form values into mineInfo with the same gender codes and default description
        // as saveProfile, so subscribers to event 8 get what was sent. An empty URL keeps the old
        // avatar.
        if (!TextUtils.isEmpty(urlString)) {
            mineInfo.getUser_info().setHeadimgurl(urlString);
        }
        mineInfo.getUser_info().setNickname(nickNameEdit.getText().toString());
        String gender;
        if (maleView.isSelected()) {
            gender = "1";
        } else if (femaleView.isSelected()) {
            gender = "2";
        } else {
            gender = "0";
        }
        mineInfo.getUser_info().setGender(gender);
        if (TextUtils.isEmpty(descripEdit.getText().toString())) {
            mineInfo.getUser_info().setIntroduce("TA很懒什么都没说");
        } else {
            mineInfo.getUser_info().setIntroduce(descripEdit.getText().toString());
        }

    }

    /**
     * 上传图片
     */
    private void uploadHeadImage(final String path) {
        // Uploads the local file. On success, saveProfile runs next and hides loading itself. On
        // any failure, loading is hidden here.
        HttpClient.getInstance().upload(false, path, new JsonCallback() {
            @Override
            public void onError(int reqType, Exception e) {
                hideLoading();
                ToastUtil.showToast(EditMineActivity.this, e.getMessage());
            }

            @Override
            public Object onHandleJSON(int reqType, JSONObject jsonObject) {
                // The response's url field is what the success branch reads; optString gives an
                // empty string when it is absent.
                return jsonObject.optString("url");
            }

            @Override
            public void onPostExecute(int reqType, Result result) {

                if (result.getCode() == 1 && result.getData() != null) {
                    //上传成功
                    UserManager.saveHeadImgUrl((String) result.getData());
                    saveProfile((String) result.getData());
                } else {
                    hideLoading();
                    ToastUtil.showToast(EditMineActivity.this, result.getInfo());
                }
            }
        }, new ProgressListener() {

            @Override
            public void onProgress(long bytesRead, long contentLength, boolean done) {

            }
        });
    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        // readExtras reads the "user" extra and findViews finds the views. Both must run
        // before setListeners, whose bindUserInfo uses mineInfo and the views.
        setContentView(R.layout.activity_edit_mine);
        readExtras();
        findViews();
    }

    private void readExtras() {
        // If the extra is missing, mineInfo stays null; bindUserInfo and saveProfile dereference
        // it.
        mineInfo = (MineInfoEntity) getIntent().getSerializableExtra("user");
    }

    private void findViews() {
        maleView = (TextView) findViewById(R.id.male);
        TextView titleView = (TextView) findViewById(R.id.id_title_text);
        titleView.setText("编辑个人资料");
        changeIconLayout = (LinearLayout) findViewById(R.id.change_icon);
        userIconView = (ImageView) findViewById(R.id.user_icon);
        nickNameEdit = (EditText) findViewById(R.id.nick_name);
        femaleView = (TextView) findViewById(R.id.female);
        descripEdit = (EditText) findViewById(R.id.descrip);
        titleFunView = (TextView) findViewById(R.id.id_title_fun_txt);
        // Shown here so it can serve as the save button.
        titleFunView.setVisibility(View.VISIBLE);
    }

    @Override
    public void setListeners() {
        changeIconLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Created on first use and reused for later clicks.
                if (takePhotoDialog == null) {
                    takePhotoDialog = new TakePhotoDialog(EditMineActivity.this);
                }
                takePhotoDialog.show();
            }
        });
        maleView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The two gender views act as an exclusive pair. Once one is picked, neither can
                // be cleared again.
                maleView.setSelected(true);
                femaleView.setSelected(false);
            }
        });
        femaleView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                maleView.setSelected(false);
                femaleView.setSelected(true);
            }
        });
        titleFunView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onSaveClick();
            }
        });
        bindUserInfo();
    }

    private void bindUserInfo() {
        // Loads the current avatar URL cropped to a circle and shows the default head image until
        // it loads.
        Glide.with(this).load(mineInfo.getUser_info().getHeadimgurl()).placeholder(R.drawable.head_big_icon_default).transform(new CircleCropTransformation(this)).into(userIconView);
        nickNameEdit.setText(mineInfo.getUser_info().getNickname());
        if (!TextUtils.isEmpty(mineInfo.getUser_info().getNickname())) {
            // Puts the cursor after the existing nickname.
            nickNameEdit.setSelection(mineInfo.getUser_info().getNickname().length());
        }

        // Genders other than "1" and "2" leave both views unselected, which saveProfile reads as
        // "0".
        if (!TextUtils.isEmpty(mineInfo.getUser_info().getGender())) {
            if ("1".equals(mineInfo.getUser_info().getGender())) {
                maleView.setSelected(true);
                femaleView.setSelected(false);
            } else if ("2".equals(mineInfo.getUser_info().getGender())) {
                maleView.setSelected(false);
                femaleView.setSelected(true);
            }
        }
        descripEdit.setText(mineInfo.getUser_info().getIntroduce());
    }

    /**
     * 保存按钮点击事件
     */
    final void onSaveClick() {
        // headImagePath is set only by event 5. With a new avatar, the upload runs first and
        // saveProfile follows with the returned URL. Otherwise the save goes straight ahead without
        // an avatar.
        if (!TextUtils.isEmpty(headImagePath)) {
            showLoading();
            uploadHeadImage(headImagePath);
        } else {
            saveProfile(null);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the gallery pick and 1 is the camera capture, whose output is read
        // from photoPath once the camera reports it taken.
        if (requestCode == 0) {
            onPickResult(data);
        } else if (requestCode == 1 && resultCode == RESULT_OK) {
            Intent intent = CropActivity.createIntent(this, photoPath);
            startActivityWithAnimation(intent, 1);
        }
    }

    /**
     * 拍照更换头像
     */
    private void openCamera() {
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Photos go to a fixed icon.jpg under external storage and replace it on each capture.
        String imageDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/videoClip/image";
        File imageDir = new File(imageDirPath);
        // 创建目录
        if (!imageDir.exists()) {
            imageDir.mkdirs();
        }
        photoPath = imageDir.getAbsolutePath() + "/icon.jpg";
        // The camera writes the full image to this file URI instead of returning it in the result
        // intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
        startActivityForResult(intent, 1);
    }

    /**
     * 从相册中更换
     */
    private void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 0);
    }

    /**
     * Runs on the main thread while the activity is registered, from onCreate until onDestroy.
     * Code 5 carries a local avatar path that is stored and previewed, while codes 6 and 7 open
     * the camera or the gallery. Other codes are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnEvent(EventEntry entry) {
        switch (entry.getCode()) {
            case 5:
                headImagePath = (String) entry.getSubscribe();
                Glide.with(this).load(headImagePath).placeholder(R.drawable.head_big_icon_default).transform(new CircleCropTransformation(this)).into(userIconView);
                break;
            case 6:
                openCamera();
                break;
            case 7:
                openGallery();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pairs with the unregister call in onDestroy.
        EventBusUtils.register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusUtils.unregister(this);
    }
}
