/*
 * A static wrapper around Toast.makeText for short messages, callable from anywhere that has a
 * Context.
 */
package com.dormefen.videoclip.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

public class ToastUtil {

	/**
	 * Shows text in a short toast; null or empty text shows nothing.
	 */
	public static void showToast(Context context, String text) {
		if (TextUtils.isEmpty(text)) {
			return;
		}
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
