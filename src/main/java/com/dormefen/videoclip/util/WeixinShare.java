/*
 * Sends a web-page link with a title, a description and an optional thumbnail to WeChat.
 * shareWebpage downloads the thumbnail on a new thread through one lazily created OkHttpClient
 * shared by all instances, and scales it down. It then posts back to the main thread, where send
 * builds the SendMessageToWX request for the scene chosen in the constructor. WeChat's answer
 * arrives separately through notifyShareResult and is only logged.
 */
package com.dormefen.videoclip.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.dormefen.videoclip.callback.Lifecycle;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Shares a web page to WeChat. Type 1 shares to a chat, type 0 to Moments.
 */
public class WeixinShare {
	private static final String TAG = "WeixinShare";
	/** Longest side of the thumbnail, in px. */
	private static final int THUMB_SIZE = 120;

	/**
	 * Created on first use by client() and kept for the process, so all shares reuse one client
	 * and its connections.
	 */
	private static OkHttpClient client;

	private final Context context;
	private final int scene;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public WeixinShare(Context context, int type) {
		this.context = context;
		// Any type other than 1 goes to Moments, e.g. 0 or 2.
		this.scene = type == 1 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
	}

	/**
	 * Called on the main thread. cb.onStart() runs at once; the thumbnail is fetched on a worker
	 * thread, then the share is sent on the main thread and cb.onStop() follows.
	 */
	public void shareWebpage(final Lifecycle cb, final String thumbUrl, final String webpageUrl, final String title,
			final String description) {
		cb.onStart();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs off the main thread because execute() blocks on the network; a failed
				// download gives null, and the share then goes out without a thumbnail.
				final Bitmap thumb = loadThumbnail(thumbUrl);
				// Posted back so that the WeChat call and cb.onStop run on the main thread; onStop
				// runs whether or not sendReq succeeded.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						send(thumb, webpageUrl, title, description);
						cb.onStop();
					}
				});
			}
		}, "WeixinShare").start();
	}

	private void send(Bitmap thumb, String webpageUrl, String title, String description) {
		WXMediaMessage message = new WXMediaMessage(new WXWebpageObject(webpageUrl));
		message.title = title;
		message.description = description;
		if (thumb != null) {
			message.setThumbImage(thumb);
		}
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// A time-based tag, so shares sent in different milliseconds carry different transactions.
		req.transaction = "webpage" + System.currentTimeMillis();
		req.message = message;
		req.scene = scene;
		IWXAPI api = WXAPIFactory.createWXAPI(context, WeixinLogin.APP_ID);
		// Registered on each send, since a new API object is created each time.
		api.registerApp(WeixinLogin.APP_ID);
		if (!api.sendReq(req)) {
			Log.d(TAG, "share not sent: " + webpageUrl);
		}
	}

	/** Downloads and scales the image at url to at most THUMB_SIZE px; null when there is none. */
	private static Bitmap loadThumbnail(String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		Bitmap bitmap;
		// try-with-resources closes the response, and its body with it, on every return path.
		try (Response response = client().newCall(new Request.Builder().url(url).build()).execute()) {
			if (!response.isSuccessful()) {
				return null;
			}
			byte[] bytes = response.body().bytes();
			bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (IOException | IllegalArgumentException e) {
			Log.d(TAG, "thumbnail not loaded: " + e);
			return null;
		}
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int longest = Math.max(width, height);
		if (longest <= THUMB_SIZE) {
			return bitmap;
		}
		// Keeps the aspect ratio: 800x400 becomes 120x60, and a 1000x5 strip becomes 120x0, with
		// the height then raised to 1.
		int scaledWidth = Math.max(1, width * THUMB_SIZE / longest);
		int scaledHeight = Math.max(1, height * THUMB_SIZE / longest);
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
		// The full-size bitmap is freed as soon as a separate scaled copy exists.
		if (scaled != bitmap) {
			bitmap.recycle();
		}
		return scaled;
	}

	/**
	 * Synchronized so that two worker threads starting shares together build only one client.
	 */
	private static synchronized OkHttpClient client() {
		if (client == null) {
			client = new OkHttpClient();
		}
		return client;
	}

	/** Called by wxapi.WXEntryActivity when WeChat answers a share; nobody waits for it. */
	public static void notifyShareResult(boolean success) {
		Log.d(TAG, "share " + (success ? "succeeded" : "failed"));
	}
}
