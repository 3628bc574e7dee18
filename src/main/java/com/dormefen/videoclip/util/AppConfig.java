/*
 * Static getters and setters over one SharedPreferences file, each call building a fresh SpHelper
 * through prefs(). Strings default to null and the two switches default to true. The category list
 * is stored as Gson JSON, and its save, read and clear are synchronized on the class, so they do
 * not interleave with each other.
 */
package com.dormefen.videoclip.util;

import android.content.Context;
import android.text.TextUtils;

import com.dormefen.videoclip.VideoclipApplication;
import com.dormefen.videoclip.entity.TabEntity;
import com.dormefen.videoclip.entity.TabTypeEntity;
import com.dormefen.videoclip.ui.SpHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Persisted app settings and the last server configuration, kept in the app's SharedPreferences
 * file (the one SpHelper.getInstance() names after the package).
 */
public class AppConfig {

	private static final String KEY_VERSION_CODE = "config_version_code";
	private static final String KEY_DOWNLOAD_URL = "config_download_url";
	private static final String KEY_UPDATE_DESCRIPTION = "config_update_description";
	private static final String KEY_SHOW_GUIDE = "config_show_guide";
	private static final String KEY_TAB_TYPES = "config_tab_types";
	private static final String KEY_WIFI_PLAY = "config_wifi_play";

	/**
	 * One shared instance serves all calls, since a Gson object holds no per-call state.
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
	 * The server's latest version code (a decimal string), or null when none was saved.
	 */
	public static String getVersionCode() {
		// The null default lets callers tell "never saved" apart from a stored value.
		return prefs().getString(KEY_VERSION_CODE, null);
	}

	public static void saveVersionCode(String versionCode) {
		prefs().putString(KEY_VERSION_CODE, versionCode);
	}

	/**
	 * The URL of the latest APK, or null when none was saved.
	 */
	public static String getDownloadUrl() {
		return prefs().getString(KEY_DOWNLOAD_URL, null);
	}

	public static void saveDownloadUrl(String downloadUrl) {
		prefs().putString(KEY_DOWNLOAD_URL, downloadUrl);
	}

	public static String getUpdateDescription() {
		return prefs().getString(KEY_UPDATE_DESCRIPTION, null);
	}

	public static void saveUpdateDescription(String description) {
		prefs().putString(KEY_UPDATE_DESCRIPTION, description);
	}

	/**
	 * True until setShowGuide(false) is stored, i.e. until the guide has been shown once.
	 */
	public static boolean isShowGuide() {
		return prefs().getBoolean(KEY_SHOW_GUIDE, true);
	}

	public static void setShowGuide(boolean showGuide) {
		prefs().putBoolean(KEY_SHOW_GUIDE, showGuide);
	}

	/**
	 * Stores the server's video categories (entity.getVtype()) as JSON.
	 */
	public static synchronized void saveTabTypes(TabEntity entity) {
		// entity must be non-null. A null vtype is stored as the text "null", which getTabTypes
		// turns back into null.
		prefs().putString(KEY_TAB_TYPES, gson.toJson(entity.getVtype()));
	}

	/**
	 * A new list of the stored categories, in the server's order, or null when none are stored.
	 */
	public static synchronized List<TabTypeEntity> getTabTypes() {
		String json = prefs().getString(KEY_TAB_TYPES, null);
		// TextUtils.isEmpty covers both a missing key (null) and an empty stored string.
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		// The anonymous TypeToken keeps the element type, so Gson builds TabTypeEntity objects
		// rather than generic maps.
		return gson.fromJson(json, new TypeToken<List<TabTypeEntity>>() {
		}.getType());
	}

	public static synchronized void clearTabTypes() {
		// After removal, getTabTypes returns null until saveTabTypes runs again.
		prefs().remove(KEY_TAB_TYPES);
	}

	/**
	 * The Settings switch for starting playback by itself; on until the user turns it off.
	 */
	public static boolean isWifiPlay() {
		return prefs().getBoolean(KEY_WIFI_PLAY, true);
	}

	public static void setWifiPlay(boolean wifiPlay) {
		prefs().putBoolean(KEY_WIFI_PLAY, wifiPlay);
	}
}
