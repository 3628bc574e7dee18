/*
 * Stand-in for the WeChat SDK (a sign-in and share service): a shared web page.
 */
package com.tencent.mm.sdk.modelmsg;

import android.text.TextUtils;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
	public String webpageUrl;

	public WXWebpageObject(String webpageUrl) {
		this.webpageUrl = webpageUrl;
	}

	@Override
	public boolean checkArgs() {
		// Only emptiness is checked; the SDK also rejects URLs longer than 10 KB.
		return !TextUtils.isEmpty(webpageUrl);
	}
}
