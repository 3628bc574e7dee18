/*
 * Forwards key/value configuration strings and a logo file path to static native functions; it
 * keeps no instance state, and setConfig returns the native int unchanged.
 */
package com.solnotor.media.api;

public final class WXAppConfig {
    public int setConfig(String key, String object) {
        return _set_config(key, object);
    }

    public void setLogoPath(String path) {
        _set_logo_path(path);
    }

    private static native int _set_config(String key, String object);

    private static native void _set_logo_path(String path);

    static {
        System.loadLibrary("openh264");
        System.loadLibrary("ijkffmpeg");
        System.loadLibrary("androidffmpeg");
    }
}
