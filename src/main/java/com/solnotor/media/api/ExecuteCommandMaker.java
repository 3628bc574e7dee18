/*
 * Thin Java front for native video and audio editing routines. The constructor obtains an int
 * handle from _create, each public method passes that handle with its arguments to the matching
 * static native function and returns the native result unchanged, and finalize releases the
 * handle. The static block loads the native libraries when the class initializes, before any
 * native call.
 */
package com.solnotor.media.api;

public final class ExecuteCommandMaker {
    /**
     * Handle issued by _create and passed to every native call; 0 until the constructor assigns
     * it.
     */
    private int mInstance = 0;

    public ExecuteCommandMaker() {
        mInstance = _create();
    }

    @Override
    protected void finalize() {
        // The handle is released only when the garbage collector finalizes the object, so its
        // lifetime follows reachability of this wrapper.
        _destroy(mInstance);
    }

    public String addVideoEffect(String inputVideoFile, long start_time, long end_time, int effect_code, String... param) {
        return _add_video_effect(mInstance, inputVideoFile, start_time, end_time, effect_code, param);
    }

    public String addAudioEffect(String inputAudio, long start_time, long end_time, int effect_code, String... param) {
        return _add_audio_effect(mInstance, inputAudio, start_time, end_time, effect_code, param);
    }

    public String grabClip(String intputVideo, String outputVideo, long start_time, long end_time, int grab_code) {
        return _grab_clip(mInstance, intputVideo, outputVideo, start_time, end_time, grab_code);
    }

    public String grabClipIJKFFmpeg(String intputVideo, String outputVideo, long start_time, long end_time, int grab_code) {
        return _grab_clip_ijkffmpeg(mInstance, intputVideo, outputVideo, start_time, end_time, grab_code);
    }

    /**
     * Unlike the other grab calls, this one takes no output path and returns a String array.
     */
    public String[] grabClipIJKPlayer(String intputVideo, long start_time, long end_time, int grab_code) {
        return _grab_clip_ijkplayer(mInstance, intputVideo, start_time, end_time, grab_code);
    }

    private static native int _create();

    private static native void _destroy(int _instance);

    private static native String _add_video_effect(int instance, String inputVideoFile, long start_time, long end_time, int effect_code, String... param);

    private static native String _add_audio_effect(int instance, String inputAudio, long start_time, long end_time, int effect_code, String... param);

    private static native String _grab_clip(int instance, String intputVideo, String outputVideo, long start_time, long end_time, int grab_code);

    private static native String _grab_clip_ijkffmpeg(int instance, String intputVideo, String outputVideo, long start_time, long end_time, int grab_code);

    private static native String[] _grab_clip_ijkplayer(int instance, String intputVideo, long start_time, long end_time, int grab_code);

    /**
     * The six masks cover separate bit fields of a 32-bit int: low byte for video, second byte for
     * audio, then one nibble each for portrait, landscape, preview and transcode. They do not
     * overlap, so one int can carry a value in each field; TRANSCODE_CMD_MASK has the sign bit set
     * and is negative as an int.
     */
    public final static int LANDSCAPE_MASK = 0x00F00000;
    public final static int PORTRAIT_MASK = 0x000F0000;
    public final static int AUDIO_EFFECT_MASK = 0x0000FF00;
    public final static int VIDEO_EFFECT_MASK = 0x000000FF;
    public final static int PREVIEW_CMD_MASK = 0x0F000000;
    public final static int TRANSCODE_CMD_MASK = 0xF0000000;

    public final static int VIDEO_STREAM_CMD_INDEX = 0;
    public final static int AUDIO_STREAM_CMD_INDEX = 1;

    static {
        System.loadLibrary("openh264");
        System.loadLibrary("ijkffmpeg");
        System.loadLibrary("androidffmpeg");
    }
}
