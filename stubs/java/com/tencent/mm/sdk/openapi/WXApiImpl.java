/*
 * Stand-in for the WeChat SDK (a sign-in and share service). No WeChat app is involved: sendReq
 * answers at once the way WeChat does, by starting <package>.wxapi.WXEntryActivity with the
 * response in the extras named below, and handleIntent reads them back. A sign-in is granted with
 * a code "wxcode_<openid>_<nonce>", where openid is a random id kept per install in the
 * "wechat_stub" preferences; a share succeeds.
 */
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.UUID;

public final class WXApiImpl implements IWXAPI {
	/** int: BaseResp.errCode of the response. */
	public static final String EXTRA_ERRCODE = "_wxapi_resp_errcode";
	/** int: ConstantsAPI command type of the response. */
	public static final String EXTRA_COMMAND_TYPE = "_wxapi_command_type";
	/** String: SendAuth.Resp.code. */
	public static final String EXTRA_AUTH_CODE = "_wxapi_sendauth_resp_token";

	private static final String PREFS = "wechat_stub";
	private static final String PREF_OPENID = "openid";

	private final Context context;
	private final String appId;
	private String registeredAppId;

	WXApiImpl(Context context, String appId) {
		this.context = context;
		this.appId = appId;
	}

	/**
	 * Always succeeds without contacting WeChat, whereas the SDK's registerApp returns false when
	 * WeChat is missing.
	 */
	@Override
	public boolean registerApp(String appId) {
		registeredAppId = appId;
		return true;
	}

	@Override
	public boolean isWXAppInstalled() {
		// Always true, whereas the SDK asks the package manager whether WeChat is present.
		return true;
	}

	@Override
	public boolean sendReq(BaseReq req) {
		if (req == null || !req.checkArgs()) {
			return false;
		}
		String packageName = context.getPackageName();
		Intent intent = new Intent();
		intent.setClassName(packageName, packageName + ".wxapi.WXEntryActivity");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(EXTRA_COMMAND_TYPE, req.getType());
		// Every request is answered as granted; no cancel or denial can occur, unlike in WeChat.
		intent.putExtra(EXTRA_ERRCODE, BaseResp.ErrCode.ERR_OK);
		if (req.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
			intent.putExtra(EXTRA_AUTH_CODE, "wxcode_" + openId() + "_" + randomId());
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			return false;
		}
		return true;
	}

	@Override
	public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
		if (intent == null || !intent.hasExtra(EXTRA_COMMAND_TYPE) || !intent.hasExtra(EXTRA_ERRCODE)) {
			return false;
		}
		BaseResp resp;
		switch (intent.getIntExtra(EXTRA_COMMAND_TYPE, 0)) {
			case ConstantsAPI.COMMAND_SENDAUTH:
				SendAuth.Resp authResp = new SendAuth.Resp();
				authResp.code = intent.getStringExtra(EXTRA_AUTH_CODE);
				resp = authResp;
				break;
			case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
				resp = new SendMessageToWX.Resp();
				break;
			default:
				// Only responses are decoded, and onReq is never called, while the SDK also hands
				// requests from WeChat to onReq.
				return false;
		}
		resp.errCode = intent.getIntExtra(EXTRA_ERRCODE, 0);
		handler.onResp(resp);
		return true;
	}

	private String openId() {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String openId = prefs.getString(PREF_OPENID, null);
		if (openId == null) {
			openId = randomId();
			prefs.edit().putString(PREF_OPENID, openId).apply();
		}
		return openId;
	}

	private static String randomId() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
