/*
 * Stand-in for the WeChat SDK (a sign-in and share service): the content of a share.
 */
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WXMediaMessage {
	/** Largest thumbnail WeChat accepts, in bytes. */
	private static final int THUMB_LIMIT = 32 * 1024;

	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}

	/** Stores the bitmap as JPEG bytes in thumbData. */
	public void setThumbImage(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
		thumbData = out.toByteArray();
	}

	/**
	 * Checks only the media object and the thumbnail size, while the SDK's checkArgs also rejects
	 * over-long titles and descriptions.
	 */
	boolean checkArgs() {
		return mediaObject != null && mediaObject.checkArgs()
				&& (thumbData == null || thumbData.length <= THUMB_LIMIT);
	}

	/** What is shared: a web page, for instance. */
	public interface IMediaObject {
		boolean checkArgs();
	}
}
