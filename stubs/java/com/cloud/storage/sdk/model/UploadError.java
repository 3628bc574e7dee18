/*
 * Stand-in for the cloud storage SDK: why an upload failed.
 */
package com.cloud.storage.sdk.model;

public class UploadError {
	private final String reason;

	public UploadError(String reason) {
		this.reason = reason;
	}

	@Override
	public String toString() {
		return reason;
	}
}
