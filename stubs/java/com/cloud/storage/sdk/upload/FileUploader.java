/*
 * Stand-in for the cloud storage SDK: uploads a video file as POST <uploadUrl>/upload,
 * multipart/form-data with the parts "token" and "file" (video/mp4) plus any extra text parts,
 * on a background thread, and reports to the callback on that thread.
 */
package com.cloud.storage.sdk.upload;

import android.content.Context;

import com.cloud.storage.sdk.listener.UploadCallback;
import com.cloud.storage.sdk.model.UploadError;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

public final class FileUploader {
	private static final MediaType VIDEO_MP4 = MediaType.parse("video/mp4");

	private static String uploadUrl;
	private static OkHttpClient client;

	private FileUploader() {
	}

	public static synchronized void setUploadUrl(String url) {
		uploadUrl = url;
	}

	private static synchronized OkHttpClient client() {
		if (client == null) {
			client = new OkHttpClient();
		}
		return client;
	}

	/**
	 * @param extraParams text parts sent besides token and file; may be null
	 */
	public static void upload(Context context, final String token, final File file,
			final Map<String, String> extraParams, final UploadCallback callback) {
		final String url;
		synchronized (FileUploader.class) {
			url = uploadUrl + "/upload";
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				send(url, token, file, extraParams, callback);
			}
		}, "FileUploader").start();
	}

	private static void send(String url, String token, File file, Map<String, String> extraParams,
			UploadCallback callback) {
		if (!file.isFile()) {
			callback.onFailure(new UploadError("file not found: " + file));
			return;
		}
		MultipartBody.Builder builder = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("token", token)
				.addFormDataPart("file", file.getName(), RequestBody.create(VIDEO_MP4, file));
		if (extraParams != null) {
			for (Map.Entry<String, String> entry : extraParams.entrySet()) {
				builder.addFormDataPart(entry.getKey(), entry.getValue());
			}
		}
		Request request = new Request.Builder()
				.url(url)
				.post(new ProgressBody(builder.build(), callback))
				.build();
		try (Response response = client().newCall(request).execute()) {
			String body = response.body().string();
			if (!response.isSuccessful()) {
				callback.onFailure(new UploadError("HTTP " + response.code() + ": " + body));
				return;
			}
			JSONObject json;
			try {
				json = new JSONObject(body);
			} catch (JSONException e) {
				callback.onFailure(new UploadError("bad response: " + e.getMessage()));
				return;
			}
			callback.onSuccess(response.code(), json);
		} catch (IOException e) {
			callback.onFailure(new UploadError(e.toString()));
		}
	}

	/** Reports the bytes written as the wrapped body goes out. */
	private static final class ProgressBody extends RequestBody {
		private final RequestBody body;
		private final UploadCallback callback;

		ProgressBody(RequestBody body, UploadCallback callback) {
			this.body = body;
			this.callback = callback;
		}

		@Override
		public MediaType contentType() {
			return body.contentType();
		}

		@Override
		public long contentLength() throws IOException {
			return body.contentLength();
		}

		@Override
		public void writeTo(BufferedSink sink) throws IOException {
			final long total = contentLength();
			BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
				private long written;

				@Override
				public void write(Buffer source, long byteCount) throws IOException {
					super.write(source, byteCount);
					written += byteCount;
					callback.onProgress((int) written, (int) total);
				}
			});
			body.writeTo(counting);
			counting.flush();
		}
	}
}
