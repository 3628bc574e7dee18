/*
 * Wraps one private SharedPreferences file for reading and writing strings and booleans.
 * getInstance lazily builds a shared helper bound to the application context and a file named
 * after the package. Each accessor looks the file up again through getPrefs, and each write
 * commits at once and returns whether it was stored.
 */
package com.dormefen.videoclip.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.dormefen.videoclip.VideoclipApplication;

public class SpHelper {
    private Context context;
    private String prefsName;
    /**
     * Set once by getInstance; volatile so other threads see the built helper.
     */
    private static volatile SpHelper instance = null;

    public SpHelper(Context context, String prefsName) {
        this.context = context;
        this.prefsName = prefsName;
    }

    public static SpHelper getInstance() {
        // The lock is taken on every call, so only one thread can create the instance.
        synchronized (SpHelper.class) {
            if (instance == null) {
                Context context = VideoclipApplication.getInstance();
                String name = context.getPackageName();
                instance = new SpHelper(context, name);
            }
        }
        return instance;
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return getPrefs().getString(key, defaultValue);
    }

    public boolean remove(String key) {
        // commit writes synchronously and returns false if the write fails.
        return edit().remove(key).commit();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return getPrefs().getBoolean(key, defValue);
    }

    /**
     * The caller must commit or apply the returned editor itself.
     */
    public SharedPreferences.Editor edit() {
        return getPrefs().edit();
    }

    public boolean putString(String key, String value) {
        return getPrefs().edit().putString(key, value).commit();
    }

    public boolean putBoolean(String key, boolean value) {
        return getPrefs().edit().putBoolean(key, value).commit();
    }

    /**
     * Delegates to putString.
     */
    public boolean setString(String key, String value) {
        return putString(key, value);
    }

    public boolean setBoolean(String key, boolean value) {
        return putBoolean(key, value);
    }
}
