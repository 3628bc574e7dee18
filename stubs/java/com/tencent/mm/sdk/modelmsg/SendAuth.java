/*
 * Stand-in for the WeChat SDK (a sign-in and share service): the sign-in request and its answer.
 */
package com.tencent.mm.sdk.modelmsg;

import android.text.TextUtils;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendAuth {

	private SendAuth() {
	}

	public static class Req extends BaseReq {
		public String scope;
		public String state;

		@Override
		public int getType() {
			return ConstantsAPI.COMMAND_SENDAUTH;
		}

		@Override
		public boolean checkArgs() {
			// Empty scope only; the WeChat SDK also rejects over-long scope and state.
			return !TextUtils.isEmpty(scope);
		}
	}

	public static class Resp extends BaseResp {
		/** The code the app exchanges for an access token. */
		public String code;

		@Override
		public int getType() {
			return ConstantsAPI.COMMAND_SENDAUTH;
		}
	}
}
