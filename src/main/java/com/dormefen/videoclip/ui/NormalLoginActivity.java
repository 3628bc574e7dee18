/*
 * Phone-and-password login screen: validateInput checks the two fields, and the login button then
 * sends them through UserRequest. On success the returned user is stored through UserManager and
 * events with codes 2 and 24 are posted on the event bus. LoginActivity, which listens for code 2,
 * closes as well, and this screen finishes. Views are assigned in initContent, and setListeners
 * depends on them.
 */
package com.dormefen.videoclip.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormefen.videoclip.R;
import com.dormefen.videoclip.api.UserRequest;
import com.dormefen.videoclip.entity.EventEntry;
import com.dormefen.videoclip.entity.Result;
import com.dormefen.videoclip.entity.UserInfo;
import com.dormefen.videoclip.net.JsonCallback;
import com.dormefen.videoclip.util.EventBusUtils;
import com.dormefen.videoclip.util.JsonUtils;
import com.dormefen.videoclip.util.RegexValidator;
import com.dormefen.videoclip.util.ToastUtil;
import com.dormefen.videoclip.util.UserManager;

import org.json.JSONObject;

public class NormalLoginActivity extends BaseActivity {
    private ImageView backView;
    private TextView registerLink;
    private Button loginButton;
    EditText numberEdit,passwordEdit;
    /**
     * Created on the first valid login tap and reused for later attempts.
     */
    UserRequest loginRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_normal_login);
        numberEdit = (EditText) findViewById(R.id.login_number);
        passwordEdit=(EditText) findViewById(R.id.login_passwd);
        loginButton=(Button) findViewById(R.id.btn_login);
        backView=(ImageView) findViewById(R.id.back);
        registerLink=(TextView) findViewById(R.id.go_to_register);
        // Focuses the phone field with the keyboard up as soon as the layout is set.
        showKeyboard(numberEdit);
    }

    /**
     * 校验输入的手机号和密码，不通过时提示
     *
     */
    final boolean validateInput() {
        // Checks run in order and stop at the first failure, so only one toast appears. A number
        // rejected by RegexValidator.isPhoneNumber is reported even if the password is also empty.
        boolean valid = false;
        if(!RegexValidator.isPhoneNumber(numberEdit.getText().toString())){
            ToastUtil.showToast(this, "请填写正确的手机号");
        }else if(TextUtils.isEmpty(passwordEdit.getText().toString())) {
            ToastUtil.showToast(this, "登陆密码不能为空");
        }else{
            valid = true;
        }
        return valid;
    }
    @Override
    public void setListeners() {
        // Same loading-view setup as LoginActivity: the rotating animation replaces the icon and
        // the text is hidden.
        ImageView imageView = (ImageView) loadingView.findViewById(R.id.loading_icon);
        imageView.setBackgroundResource(R.drawable.loadingbg);
        imageView.setImageResource(R.drawable.loading_roate_animation);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        loadingView.findViewById(R.id.tv_loading).setVisibility(View.GONE);
        loadingView.getDrawable();
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing the keyboard first keeps it from staying open over the screen
                // underneath.
                hideKeyboard(getCurrentFocus());
                finish();
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validateInput()) {
                    if (loginRequest == null) {
                        loginRequest = new UserRequest();
                    }
                    // The keyboard is hidden and the loading view shown only after validation
                    // passes, so rejected input leaves the user still typing.
                    hideKeyboard(getCurrentFocus());
                    showLoading();
                    loginRequest.login(0,numberEdit.getText().toString(),passwordEdit.getText().toString(), new JsonCallback() {
                        @Override
                        public Object onHandleJSON(int taskCode, JSONObject json) {
                            // A null body yields null data. On code 1 that skips saving the user,
                            // but the events are still posted and the screen still finishes.
                            return json == null ? null : JsonUtils.fromJson(json.toString(),UserInfo.class);
                        }
                        @Override
                        public void onPostExecute(int taskCode, Result result) {
                            hideLoading();
                            if(result.getCode()==1){
                                // The type check guards the cast: only a parsed UserInfo stores
                                // uid, uhex, nickname and avatar URL through UserManager.
                                if(result.getData() instanceof UserInfo){
                                    UserInfo userInfo=(UserInfo)result.getData();

                                    UserManager.saveUser(userInfo.getUid(),userInfo.getUhex(),userInfo.getNickname(),userInfo.getHeadimgurl());
                                }
                                // Code 2 makes LoginActivity finish, so both login screens close
                                // together; code 24 goes to whatever else subscribes to it.
                                EventBusUtils.post(EventEntry.getInstance(2, null));
                                EventBusUtils.post(EventEntry.getInstance(24, null));
                                finish();
                            }
                            // The server's message is shown on success and failure alike whenever
                            // it is non-empty. On failure it is the only feedback besides the
                            // loading view closing.
                            if(!TextUtils.isEmpty(result.getInfo())){
                                ToastUtil.showToast(NormalLoginActivity.this, result.getInfo());
                            }

                        }

                        @Override
                        public void onError(int taskCode, Exception e) {
                            hideLoading();
                            // A transport error shows the exception's message as the toast.
                            ToastUtil.showToast(NormalLoginActivity.this, e.getMessage());
                        }
                    });

                }
            }
        });
        registerLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityWithAnimation(new Intent(NormalLoginActivity.this,RegisterActivity.class), 1);
                // This screen finishes after opening registration, so going back from there skips
                // it.
                finish();
            }
        });
    }
}
