/*
 * Java wrapper over a native thumbnail engine, tied to one native instance through an int handle.
 * The constructor takes the handle from _create, finalize passes it to _destroy, and every public
 * method forwards the handle and its arguments to a static native function, returning the result
 * as is. The methods cover opening and closing a source, reading size and duration, copying a
 * thumbnail into a caller buffer or a JPEG file, and starting asynchronous renders to a Surface
 * set by setRenderInfo. The PIX_FMT constants are the values passed as format.
 */
package com.solnotor.media.api;

import android.view.Surface;

import java.nio.ByteBuffer;

public final class VideoThumbnailMaker {

    /**
     * Handle from _create; every native call receives it, and it is 0 until the constructor runs.
     */
    private int mInstance = 0;

    public VideoThumbnailMaker() {
        mInstance = _create();
    }

    @Override
    protected void finalize() {
        // Native cleanup runs only at finalization, which is separate from close.
        _destroy(mInstance);
    }

    public int open(String dataPath) {
        return _open(mInstance, dataPath);
    }

    public void close() {
        _close(mInstance);
    }

    public int setRenderInfo(Surface surface, int width, int height) {
        return _set_render_info(mInstance, surface, width, height);
    }

    public int getVideoSize(int[] size) {
        // The array is passed by reference, so native code can write the size into the caller's
        // array.
        return _get_video_size(mInstance, size);
    }

    public long getDuration() {
        return _get_duration(mInstance);
    }

    /**
     * Takes the same width, height and format arguments as the thumbnail data calls.
     */
    public int getThumbnailBufferSize(int width, int height, int format) {
        return _get_thumbnail_buffer_size(mInstance, width, height, format);
    }

    public int getThumbnailData(long timeMs, int width, int height, int format, ByteBuffer bufffer) {
        return _get_thumbnail_data(mInstance, timeMs, width, height, format, bufffer);
    }

    public int getThumbnailDataEx(long timeMs, int width, int height, int format, ByteBuffer bufffer) {
        return _get_thumbnail_data_ex(mInstance, timeMs, width, height, format, bufffer);
    }

    public int getThumbnailLocal(long timeMs, int width, int height, String jpegPath) {
        return _get_thumbnail_local(mInstance, timeMs, width, height, jpegPath);
    }

    public int renderThumbnailAsync(int num) {
        return _render_thumbnail_async(mInstance, num);
    }

    public int renderDetailThumbnailAsync(long index, long timeMs, int num) {
        return _render_detail_thumbnail_async(mInstance, index, timeMs, num);
    }

    private static native int _create();

    private static native void _destroy(int instance);

    private static native int _open(int instance, String dataPath);

    private static native void _close(int instance);

    private static native int _set_render_info(int instance, Surface surface, int width, int height);

    private static native int _get_video_size(int instance, int[] size);

    private static native long _get_duration(int instance);

    private static native int _get_thumbnail_buffer_size(int instance, int width, int height, int format);

    private static native int _get_thumbnail_data(int instance, long timeMs, int width, int height, int format, ByteBuffer bufffer);

    private static native int _get_thumbnail_data_ex(int instance, long timeMs, int width, int height, int format, ByteBuffer bufffer);

    private static native int _get_thumbnail_local(int instance, long timeMs, int width, int height, String jpegPath);

    private static native int _render_thumbnail_async(int instance, int num);

    private static native int _render_detail_thumbnail_async(int instance, long index, long startpos, int num);

    public final static int PIX_FMT_YUV420P = 0;   ///< planar YUV 4:2:0, 12bpp, (1 Cr & Cb sample per 2x2 Y samples)
    public final static int PIX_FMT_RGB24 = 2;     ///< packed RGB 8:8:8, 24bpp, RGBRGB...
    public final static int PIX_FMT_RGBA = 28;     ///< packed RGBA 8:8:8:8, 32bpp, RGBARGBA...
    /**
     * An alias of PIX_FMT_RGBA with the same value 28, so the two are interchangeable as format
     * arguments.
     */
    public final static int PIX_FMT_RGBA_8888 = 28;
    public final static int PIX_FMT_RGB32 = 30;

    static {
        System.loadLibrary("openh264");
        System.loadLibrary("ijkffmpeg");
        System.loadLibrary("VideoThumbnailMaker");
    }
}
