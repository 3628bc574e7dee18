/*
 * Stand-in for the WeChat SDK (a sign-in and share service): creates the IWXAPI handle.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public final class WXAPIFactory {

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new WXApiImpl(context, appId);
	}
}
