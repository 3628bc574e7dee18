/*
 * Reads and writes the logged-in user's uid, session key, nickname and avatar URL as four string
 * entries, through a fresh SpHelper on each call. getUid and getUhex read single keys, getUserInfo
 * rebuilds a UserInfo from all four, saveUser and clearUser write or remove all four in one edit,
 * and the nickname and avatar setters touch one key each. Every method locks the class, so no two
 * UserManager calls overlap.
 */
package com.dormefen.videoclip.util;

import android.content.Context;
import android.text.TextUtils;

import com.dormefen.videoclip.VideoclipApplication;
import com.dormefen.videoclip.entity.UserInfo;
import com.dormefen.videoclip.ui.SpHelper;

/**
 * The login session, kept in the app's SharedPreferences file (the one SpHelper.getInstance()
 * names after the package). A user counts as logged in while a non-empty uid is stored.
 */
public class UserManager {

	/**
	 * Preference keys; renaming one leaves sessions already stored under the old key unread.
	 */
	private static final String KEY_UID = "user_uid";
	private static final String KEY_UHEX = "user_uhex";
	private static final String KEY_NICKNAME = "user_nickname";
	private static final String KEY_HEADIMGURL = "user_headimgurl";

	/**
	 * A helper on the current application context; SpHelper.getInstance() would keep the first
	 * context it saw for the life of the process.
	 */
	private static SpHelper prefs() {
		Context context = VideoclipApplication.getInstance();
		return new SpHelper(context, context.getPackageName());
	}

	/**
	 * The logged-in user's id, or "" when logged out.
	 */
	public static synchronized String getUid() {
		return prefs().getString(KEY_UID, "");
	}

	/**
	 * The session key returned by login or register, or "" when logged out.
	 */
	public static synchronized String getUhex() {
		return prefs().getString(KEY_UHEX, "");
	}

	/**
	 * A new UserInfo holding the stored uid, uhex, nickname and headimgurl, or null when logged
	 * out. Changes made to it are not stored; use saveNickName / saveHeadImgUrl for that.
	 */
	public static synchronized UserInfo getUserInfo() {
		SpHelper sp = prefs();
		String uid = sp.getString(KEY_UID, "");
		// Only the uid decides logged-in: a stored uhex or nickname without a uid still yields
		// null.
		if (TextUtils.isEmpty(uid)) {
			return null;
		}
		UserInfo userInfo = new UserInfo();
		userInfo.setUid(uid);
		userInfo.setUhex(sp.getString(KEY_UHEX, ""));
		userInfo.setNickname(sp.getString(KEY_NICKNAME, null));
		userInfo.setHeadimgurl(sp.getString(KEY_HEADIMGURL, null));
		return userInfo;
	}

	/**
	 * Stores a new session, replacing any previous user. A null value removes its key, so it reads
	 * back as the default.
	 */
	public static synchronized void saveUser(String uid, String uhex, String nickname, String headimgurl) {
		// All four values go into one editor and are written by a single commit, so one saveUser
		// never leaves part of the previous user behind.
		prefs().edit()
				.putString(KEY_UID, uid)
				.putString(KEY_UHEX, uhex)
				.putString(KEY_NICKNAME, nickname)
				.putString(KEY_HEADIMGURL, headimgurl)
				.commit();
	}

	/**
	 * Ends the session: removes the stored user.
	 */
	public static synchronized void clearUser() {
		// Removing the keys, rather than writing empty strings, makes every getter fall back to
		// its default: getUid and getUhex give "" and getUserInfo gives null.
		prefs().edit()
				.remove(KEY_UID)
				.remove(KEY_UHEX)
				.remove(KEY_NICKNAME)
				.remove(KEY_HEADIMGURL)
				.commit();
	}

	/**
	 * Writes this one key only; while no uid is stored, getUserInfo still returns null.
	 */
	public static synchronized void saveNickName(String nickname) {
		prefs().putString(KEY_NICKNAME, nickname);
	}

	public static synchronized void saveHeadImgUrl(String headimgurl) {
		prefs().putString(KEY_HEADIMGURL, headimgurl);
	}
}
