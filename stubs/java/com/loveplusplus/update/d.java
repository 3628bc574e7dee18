/*
 * Stand-in for the app-update library: the update prompt. The app calls it under this short
 * class name.
 */
package com.loveplusplus.update;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

public final class d {

	private d() {
	}

	/**
	 * Shows the description with a download and a cancel button; download has DownloadManager
	 * save the file at downloadUrl to the public Download folder.
	 */
	public static void a(final Context context, final String downloadUrl, String description) {
		new AlertDialog.Builder(context)
				.setTitle("发现新版本")
				.setMessage(description)
				.setPositiveButton("下载", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						download(context, downloadUrl);
					}
				})
				.setNegativeButton("取消", null)
				.show();
	}

	private static void download(Context context, String downloadUrl) {
		Uri uri = Uri.parse(downloadUrl);
		String fileName = uri.getLastPathSegment();
		if (TextUtils.isEmpty(fileName)) {
			fileName = "update.apk";
		}
		DownloadManager.Request request = new DownloadManager.Request(uri);
		request.setTitle(fileName);
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
		DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		manager.enqueue(request);
	}
}
