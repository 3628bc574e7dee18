/*
 * Starts a WeChat sign-in and hands the rest to WeixinLogin. login first checks the type and that
 * WeChat is installed, and answers false at once if either check fails. It then leaves the
 * callback pending in WeixinLogin and sends an auth request to the WeChat app.
 */
package com.dormefen.videoclip.util;

import android.app.Activity;

import com.dormefen.videoclip.callback.LoginCallback;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.UUID;

/**
 * Starts a third-party sign-in. Type 1 is WeChat, the only one there is: the answer comes back
 * through wxapi.WXEntryActivity and WeixinLogin, which reports to the LoginCallback given to login.
 */
public class LoginHelper {
	public static final int TYPE_WECHAT = 1;

	private final int type;
	private final Activity activity;

	public LoginHelper(int type, Activity activity) {
		this.type = type;
		this.activity = activity;
	}

	/**
	 * onResult(true) on the LoginCallback once signed in; onResult(false) when the sign-in can't
	 * start or fails.
	 */
	public void login(LoginCallback callback) {
		if (type != TYPE_WECHAT) {
			callback.onResult(false);
			return;
		}
		IWXAPI api = WXAPIFactory.createWXAPI(activity, WeixinLogin.APP_ID);
		// WeChat not installed: the call ends with false and nothing is left pending.
		if (!api.isWXAppInstalled()) {
			callback.onResult(false);
			return;
		}
		api.registerApp(WeixinLogin.APP_ID);
		// Set before sendReq so that the later answer finds it; a failed send clears it again
		// through notifyError, which answers false.
		WeixinLogin.setPending(callback);
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = UUID.randomUUID().toString();
		if (!api.sendReq(req)) {
			WeixinLogin.notifyError("发送失败");
		}
	}
}
