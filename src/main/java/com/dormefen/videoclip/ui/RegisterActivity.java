/*
 * Registers a new account from a phone number, password and verification code. initContent binds
 * the views that setListeners later dereferences without null checks, so it must run first.
 * Tapping the code button checks the phone number, then asks UserRequest to send a code. Tapping
 * register runs validateInput and, if it passes, sends all three fields. A register reply with
 * code 1 saves the user through UserManager, posts event code 24 and closes the screen, and either
 * reply's info text is shown as a toast.
 */
package com.dormefen.videoclip.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dormefen.videoclip.R;
import com.dormefen.videoclip.entity.EventEntry;
import com.dormefen.videoclip.entity.Result;
import com.dormefen.videoclip.entity.UserInfo;
import com.dormefen.videoclip.net.JsonCallback;
import com.dormefen.videoclip.api.UserRequest;
import com.dormefen.videoclip.util.EventBusUtils;
import com.dormefen.videoclip.util.JsonUtils;
import com.dormefen.videoclip.util.RegexValidator;
import com.dormefen.videoclip.util.ToastUtil;
import com.dormefen.videoclip.util.UserManager;
import com.dormefen.videoclip.view.CountDownText;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {

    EditText phoneInput;
    EditText passwordInput;
    EditText codeInput;
    CountDownText getCodeButton;
    Button registerButton;
    TextView protocolText;
    /**
     * Created lazily by whichever request runs first, then reused by both the code request and the
     * register request.
     */
    UserRequest userApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_register);
        phoneInput = (EditText) findViewById(R.id.register_number);
        passwordInput = (EditText) findViewById(R.id.register_passwd);
        codeInput = (EditText) findViewById(R.id.register_validate_code);
        getCodeButton = (CountDownText) findViewById(R.id.register_get_code);
        registerButton = (Button) findViewById(R.id.btn_register_finish);
        protocolText = (TextView) findViewById(R.id.jump_video);

        showKeyboard(phoneInput);
    }

    @Override
    public void setListeners() {
        protocolText.setText("注册代表同意《服务条款及隐私政策》");
        protocolText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the terms page in WebViewActivity with request code 1.
                startActivityWithAnimation(WebViewActivity.newIntent(RegisterActivity.this, "http://www.host.example/app/view/protocol", "用户协议"), 1);
            }
        });
        getCodeButton.setOnClickListenr(new CountDownText.OnClickListenr() {
            @Override
            public boolean isCheck() {
                // Gates the code request: a number that fails RegexValidator.isPhoneNumber shows a
                // toast and returns false, while the request itself is made only in doResult.
                boolean result = RegexValidator.isPhoneNumber(phoneInput.getText().toString());
                if (!result) {
                    ToastUtil.showToast(RegisterActivity.this, "请填写正确的手机号");
                }
                return result;
            }

            @Override
            public void doResult() {
                if (null == userApi) {
                    userApi = new UserRequest();
                }
                showLoading();
                // The first argument is passed as 0. onHandleJSON extracts the pcode field with
                // optString, which does not throw when the field is missing.
                userApi.sendCode(0, phoneInput.getText().toString(), new JsonCallback() {
                    @Override
                    public Object onHandleJSON(int baseId, JSONObject response) {
                        return response.optString("pcode");
                    }

                    @Override
                    public void onError(int baseId, Exception e) {
                        // A failed request only hides the loading indicator and shows no toast.
                        hideLoading();
                    }

                    @Override
                    public void onPostExecute(int baseId, Result result) {
                        hideLoading();
                        // Only code 1 posts event code 2, but the info toast below is shown for
                        // any code.
                        if (result.getCode() == 1) {
                            EventBusUtils.post(EventEntry.getInstance(2, null));
                        }
                        ToastUtil.showToast(RegisterActivity.this, result.getInfo());
                    }
                });
            }
        });
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent and no loading indicator appears unless all three fields pass
                // validateInput.
                if (validateInput()) {
                    if (null == userApi) {
                        userApi = new UserRequest();
                    }
                    // The keyboard is hidden before loading starts so it does not cover the
                    // loading indicator.
                    hideKeyboard(getCurrentFocus());
                    showLoading();
                    userApi.register(0, phoneInput.getText().toString(), passwordInput.getText().toString(),
                            codeInput.getText().toString(), new JsonCallback() {
                        @Override
                        public Object onHandleJSON(int baseId, JSONObject response) {
                            // A null response yields null rather than calling toString on it.
                            if (null != response) {
                                return JsonUtils.fromJson(response.toString(), UserInfo.class);
                            }
                            return null;
                        }

                        @Override
                        public void onError(int baseId, Exception e) {
                            hideLoading();
                        }

                        @Override
                        public void onPostExecute(int baseId, Result result) {
                            hideLoading();
                            if (result.getCode() == 1) {
                                // The user is saved only when the result's data is a UserInfo, yet
                                // code 1 still posts event code 24 and finishes even when it is
                                // not.
                                if (result.getData() instanceof UserInfo) {
                                    UserInfo userInfo = (UserInfo) result.getData();
                                    // The user is kept through UserManager.
                                    UserManager.saveUser(userInfo.getUid(), userInfo.getUhex(),
                                            userInfo.getNickname(), userInfo.getHeadimgurl());
                                }
                                EventBusUtils.post(EventEntry.getInstance(24, null));
                                finish();
                            }
                            // This runs after finish() as well, so the info message appears on
                            // both outcomes.
                            ToastUtil.showToast(RegisterActivity.this, result.getInfo());
                        }
                    });
                }
            }
        });
    }

    /**
     * 正确返回true，错误返回false
     */
    final boolean validateInput() {
        // Fields are checked in the order phone, password, code, and the first failure stops the
        // rest. For example, a valid phone with a password failing isAlphanumericCode shows only
        // the password toast and never reads the code field.
        String phone = phoneInput.getText().toString();
        if (!RegexValidator.isPhoneNumber(phone)) {
            ToastUtil.showToast(this, "请填写正确的手机号码");
            return false;
        }
        String passwd = passwordInput.getText().toString();
        if (!RegexValidator.isAlphanumericCode(passwd)) {
            ToastUtil.showToast(this, "请填写密码");
            return false;
        }
        String code = codeInput.getText().toString();
        // Any non-empty code passes, and its format is not checked here.
        if (TextUtils.isEmpty(code)) {
            ToastUtil.showToast(this, "请填写验证码");
            return false;
        }
        return true;
    }
}
