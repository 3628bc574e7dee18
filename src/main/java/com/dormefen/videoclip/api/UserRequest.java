/*
 * Sends login, registration, verification-code, third-party login and logout requests, each as a
 * fresh parameter map through BaseRequest.send, with results delivered to the callback.
 */
package com.dormefen.videoclip.api;

import com.dormefen.videoclip.net.JsonCallback;

import java.util.HashMap;

/**
 * 用户相关
 */
public class UserRequest extends BaseRequest {

    /**
     * No parameters are needed, so null goes to send in place of a map.
     */
    public void logout(int requestCode, JsonCallback callback){

        send("https://www.videoclip.example/app/user/logout", requestCode, null, callback);
    }


    public void sendCode(int requestCode, String phone, JsonCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("phone", phone);

        send("https://www.videoclip.example/app/user/sendcode", requestCode, params, callback);
    }

    /**
     * The username is sent under the phone key, the same key register and sendCode use.
     */
    public void login(int requestCode, String username, String password, JsonCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("phone", username);
        params.put("password", password);

        send("https://www.videoclip.example/app/user/login", requestCode, params, callback);
    }

    /**
     * verifyCode goes out under the code key, next to the phone key that sendCode also uses.
     */
    public void register(int requestCode, String phone, String password, String verifyCode, JsonCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("password", password);
        params.put("code", verifyCode);

        send("https://www.videoclip.example/app/user/register", requestCode, params, callback);
    }

    /**
     * Forwards the third-party token set unchanged, renaming keys to the names the endpoint reads,
     * such as accessToken to access_token.
     */
    public void oauthLogin(int requestCode, String plat, String openid, String accessToken, String expireIn, String refreshToken, JsonCallback callback) {
        HashMap<String, String> params = new HashMap<>();
        params.put("platform", plat);
        params.put("openid", openid);
        params.put("access_token", accessToken);
        params.put("expires_in", expireIn);
        params.put("refresh_token", refreshToken);

        send("https://www.videoclip.example/app/user/oauth", requestCode, params, callback);
    }
}
