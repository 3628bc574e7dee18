/*
 * Keeps the watch history as one JSON array under a single preference key. getVideoList parses it
 * with Gson into VideoListModel objects, saveVideoList serialises a whole list back, and addVideo
 * reads, appends and writes in one call. clearVideoList drops the key, after which getVideoList
 * returns null.
 */
package com.dormefen.videoclip.util;

import android.content.Context;
import android.text.TextUtils;

import com.dormefen.videoclip.VideoclipApplication;
import com.dormefen.videoclip.entity.VideoListModel;
import com.dormefen.videoclip.ui.SpHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The watch history, stored as JSON in the app's SharedPreferences file (the one
 * SpHelper.getInstance() names after the package). All members lock the class, so a read-modify-
 * write made of getVideoList and saveVideoList from two threads can still interleave; addVideo
 * alone is atomic.
 */
public class VideoRecordStore {

	private static final String KEY_VIDEO_RECORD = "video_record";

	/**
	 * One Gson instance serves every call; it holds no per-call state.
	 */
	private static final Gson gson = new Gson();

	/**
	 * A helper on the current application context; SpHelper.getInstance() would keep the first
	 * context it saw for the life of the process.
	 */
	private static SpHelper prefs() {
		Context context = VideoclipApplication.getInstance();
		return new SpHelper(context, context.getPackageName());
	}

	/**
	 * A new mutable list of the stored videos, oldest first, or null when none are stored.
	 */
	public static synchronized List<VideoListModel> getVideoList() {
		String json = prefs().getString(KEY_VIDEO_RECORD, null);
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		// The anonymous TypeToken subclass carries the generic type, so Gson builds VideoListModel
		// elements rather than maps; a stored "[]" gives an empty list, not null.
		return gson.fromJson(json, new TypeToken<ArrayList<VideoListModel>>() {
		}.getType());
	}

	/**
	 * Appends the video to the stored list.
	 */
	public static synchronized void addVideo(VideoListModel model) {
		// The nested synchronized calls don't block, because the class lock is re-entrant for the
		// thread already holding it.
		List<VideoListModel> list = getVideoList();
		if (list == null) {
			list = new ArrayList<>();
		}
		list.add(model);
		saveVideoList(list);
	}

	/**
	 * Replaces the stored list with the given one.
	 */
	public static synchronized void saveVideoList(List<VideoListModel> list) {
		// A null list is written as the text "null", which getVideoList parses back to null.
		prefs().putString(KEY_VIDEO_RECORD, gson.toJson(list));
	}

	public static synchronized void clearVideoList() {
		prefs().remove(KEY_VIDEO_RECORD);
	}
}
