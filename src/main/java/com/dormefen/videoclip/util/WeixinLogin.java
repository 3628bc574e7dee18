/*
 * Carries a WeChat sign-in from WeChat's authorization code to a stored session in two chained
 * HTTP calls. fetchAccessToken trades the code for an access token and openid, and oauthLogin
 * sends them to the server through UserRequest; a success is saved with UserManager and announced
 * on the event bus. The single pending LoginCallback is static state shared with LoginHelper,
 * which sets it before the request. complete and notifyError each take it and clear it, so a
 * caller is answered at most once per setPending.
 */
package com.dormefen.videoclip.util;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.dormefen.videoclip.api.UserRequest;
import com.dormefen.videoclip.callback.LoginCallback;
import com.dormefen.videoclip.entity.EventEntry;
import com.dormefen.videoclip.entity.Result;
import com.dormefen.videoclip.entity.UserInfo;
import com.dormefen.videoclip.net.HttpClient;
import com.dormefen.videoclip.net.JsonCallback;

import org.json.JSONObject;

/**
 * Finishes a WeChat sign-in: exchanges WeChat's code for an access token, signs in to the server
 * with it and reports the outcome to the LoginCallback that LoginHelper left pending.
 */
public class WeixinLogin {
	/**
	 * Used by LoginHelper and WeixinShare to create and register the WeChat API, and sent with the
	 * secret in the token request.
	 */
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";
	public static final String APP_SECRET = "YOUR_WECHAT_APP_SECRET";

	private static final String TAG = "WeixinLogin";

	/** The caller waiting for the sign-in started by LoginHelper; null when none is waiting. */
	private static LoginCallback pending;

	static void setPending(LoginCallback callback) {
		pending = callback;
	}

	/**
	 * Runs on the main thread; the activity is finished once the sign-in succeeded or failed.
	 */
	public static void fetchAccessToken(String code, final Activity activity) {
		String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + APP_ID + "&secret=" + APP_SECRET
				+ "&code=" + code + "&grant_type=authorization_code";
		HttpClient.getInstance().get(url, 0, new JsonCallback() {
			@Override
			public Object onHandleJSON(int requestId, JSONObject json) {
				// Passes the parsed JSON through unchanged, so that onPostExecute reads WeChat's
				// fields itself.
				return json;
			}

			@Override
			public void onPostExecute(int requestId, Result result) {
				JSONObject json = (JSONObject) result.getData();
				// optString with a null fallback gives null for a missing field, so any body
				// without both fields ends in complete(false).
				String accessToken = json == null ? null : json.optString("access_token", null);
				String openid = json == null ? null : json.optString("openid", null);
				if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(openid)) {
					Log.d(TAG, "access token refused: " + json);
					complete(activity, false);
					return;
				}
				// expires_in is read as a number and sent as text: a missing value becomes "0",
				// and a missing refresh_token becomes "".
				oauthLogin(activity, openid, accessToken, String.valueOf(json.optLong("expires_in")),
						json.optString("refresh_token"));
			}

			@Override
			public void onError(int requestId, Exception exception) {
				Log.d(TAG, "access token request failed: " + exception);
				complete(activity, false);
			}
		});
	}

	private static void oauthLogin(final Activity activity, String openid, String accessToken, String expiresIn,
			String refreshToken) {
		new UserRequest().oauthLogin(0, "wechat", openid, accessToken, expiresIn, refreshToken, new JsonCallback() {
			@Override
			public Object onHandleJSON(int requestId, JSONObject data) {
				// Maps the server's data into UserInfo at the parsing step; if that gives null or
				// another type, the check in onPostExecute treats it as a refusal, as it does any
				// code other than 1.
				return JsonUtils.fromJson(data.toString(), UserInfo.class);
			}

			@Override
			public void onPostExecute(int requestId, Result result) {
				if (result.getCode() != 1 || !(result.getData() instanceof UserInfo)) {
					Log.d(TAG, "oauth login refused: " + result.getInfo());
					complete(activity, false);
					return;
				}
				UserInfo userInfo = (UserInfo) result.getData();
				// The session is saved before the events are posted and before the callback runs,
				// so listeners and the caller already see the new user.
				UserManager.saveUser(userInfo.getUid(), userInfo.getUhex(), userInfo.getNickname(),
						userInfo.getHeadimgurl());
				EventBusUtils.post(EventEntry.getInstance(2, null));
				EventBusUtils.post(EventEntry.getInstance(24, null));
				complete(activity, true);
			}

			@Override
			public void onError(int requestId, Exception exception) {
				Log.d(TAG, "oauth login failed: " + exception);
				complete(activity, false);
			}
		});
	}

	private static void complete(Activity activity, boolean success) {
		// Taking and clearing the field before calling back keeps a second completion, or a
		// notifyError, from answering the same caller twice.
		LoginCallback callback = pending;
		pending = null;
		if (callback != null) {
			callback.onResult(success);
		}
		// The activity is finished whether or not a caller was waiting.
		activity.finish();
	}

	/**
	 * WeChat refused, failed or the user cancelled; also reached by failed shares, when no sign-in
	 * may be pending.
	 */
	public static void notifyError(String reason) {
		Log.d(TAG, "error: " + reason);
		// Unlike complete, finishes no activity; with nothing pending it only logs.
		LoginCallback callback = pending;
		pending = null;
		if (callback != null) {
			callback.onResult(false);
		}
	}
}
