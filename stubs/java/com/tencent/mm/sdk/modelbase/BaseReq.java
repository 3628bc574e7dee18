/*
 * Stand-in for the WeChat SDK (a sign-in and share service): a request sent to WeChat.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
	public String transaction;

	/** One of the ConstantsAPI command types. */
	public abstract int getType();

	/** Whether the request is complete enough to send. */
	public abstract boolean checkArgs();
}
