/*
 * Stand-in for the WeChat SDK (a sign-in and share service): the app's handle on WeChat.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	/** Returns false when the request is incomplete or could not be handed over. */
	boolean sendReq(BaseReq req);

	/** Returns false when the intent carries no response. */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
