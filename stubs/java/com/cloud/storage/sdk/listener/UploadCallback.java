/*
 * Stand-in for the cloud storage SDK: hears how an upload goes. Called on the uploader's
 * background thread.
 */
package com.cloud.storage.sdk.listener;

import com.cloud.storage.sdk.model.UploadError;

import org.json.JSONObject;

public interface UploadCallback {
	/** Bytes of the request body written so far, of total. */
	void onProgress(int progress, int total);

	void onSuccess(int statusCode, JSONObject responseJson);

	void onFailure(UploadError error);
}
