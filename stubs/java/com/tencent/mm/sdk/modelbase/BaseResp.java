/*
 * Stand-in for the WeChat SDK (a sign-in and share service): WeChat's answer to a request.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
	public int errCode;

	/** The ConstantsAPI command type of the request answered. */
	public abstract int getType();

	/**
	 * The WeChat SDK also has ERR_COMM, -1, and others.
	 */
	public interface ErrCode {
		int ERR_OK = 0;
		int ERR_USER_CANCEL = -2;
		int ERR_SENT_FAILED = -3;
		int ERR_AUTH_DENIED = -4;
	}
}
