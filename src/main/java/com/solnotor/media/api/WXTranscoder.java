/*
 * Runs a native transcode from a command string and reports its progress, errors and completion to
 * an OnTranscodeListener. The constructor picks a looper and registers a weak reference to itself
 * with native code. Native code then calls NativeEvent, which turns each event into a Message for
 * NativeEventHandler. The handler delivers it on that looper's thread to onTranscodeEvent, which
 * maps the message code to a listener method. start, Stop and _setup are static natives that take
 * no instance argument.
 */
package com.solnotor.media.api;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public final class WXTranscoder {
    public interface OnTranscodeListener {
        void onTranscodeProgress(int progress);

        void onTransocdeError(int error);

        void onTranscodeFinished();
    }

    public WXTranscoder() {
        Looper looper;
        // Events go to the constructing thread if it has a looper, otherwise to the main thread;
        // with neither, the handler is null and NativeEvent drops every event.
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new NativeEventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new NativeEventHandler(this, looper);
        } else {
            mEventHandler = null;
        }

        // A WeakReference does not keep this object reachable, so native code holding it cannot
        // prevent collection.
        _setup(new WeakReference<WXTranscoder>(this));
    }

    public void Stop() {
        _stop();
    }

    public int start(String commandString) {
        return _start(commandString);
    }

    public void setOnTranscodeListener(OnTranscodeListener listener) {
        mTranscodeListener = listener;
    }

    private static native void _setup(Object transcoder_this);

    private static native int _start(String commandString);

    private static native void _stop();

    private static class NativeEventHandler extends Handler {
        public NativeEventHandler(WXTranscoder transcoder, Looper looper) {
            super(looper);
            // A weak reference here too, so queued messages do not keep the transcoder alive.
            mWXTranscoder = new WeakReference<WXTranscoder>(transcoder);
        }

        @Override
        public void handleMessage(Message msg) {
            WXTranscoder transcoder = mWXTranscoder.get();
            if (transcoder != null)
                transcoder.onTranscodeEvent(msg);
        }

        private WeakReference<WXTranscoder> mWXTranscoder;
    }

    /**
     * Code -1 passes arg1 as the error, 2 passes arg1 as progress, and 0 signals the finish; other
     * codes, or a missing listener, are dropped.
     */
    final void onTranscodeEvent(Message msg) {
        if (mTranscodeListener != null) {
            if (msg.what == WXTRANSCODE_ERROR) {
                mTranscodeListener.onTransocdeError(msg.arg1);
            } else if (msg.what == WXTRANSCODE_FINISHED) {
                mTranscodeListener.onTranscodeFinished();
            } else if (msg.what == WXTRANSCODE_PROGRESS_INFO) {
                mTranscodeListener.onTranscodeProgress(msg.arg1);
            }
        }
    }

    private NativeEventHandler mEventHandler;

    /**
     * Read on the handler's looper thread when events arrive; null means events are discarded.
     */
    private OnTranscodeListener mTranscodeListener;

    private static int WXTRANSCODE_ERROR = -1;
    private static int WXTRANSCODE_FINISHED = 0;
    private static int WXTRANSCODE_OPERATION_DONE = 1;
    private static int WXTRANSCODE_PROGRESS_INFO = 2;

    static {
        System.loadLibrary("openh264");
        System.loadLibrary("ijkffmpeg");
        System.loadLibrary("androidffmpeg");
    }

    // Called from native code; events are queued to the handler's looper
    private static void NativeEvent(Object transcoder_ref,
                                    int what, int arg1, int arg2, Object obj) {
        // The reference is the WeakReference given to _setup; if it is null or its transcoder has
        // been collected, the event is dropped.
        if (transcoder_ref == null)
            return;
        WXTranscoder transcoder = (WXTranscoder) ((WeakReference) transcoder_ref).get();
        if (transcoder == null)
            return;
        // All five native values are copied into the Message, so onTranscodeEvent reads what and
        // arg1 from it.
        if (transcoder.mEventHandler != null) {
            Message msg = transcoder.mEventHandler.obtainMessage(what, arg1, arg2, obj);
            // Queued, so listener callbacks run on the looper's thread, not the native thread.
            transcoder.mEventHandler.sendMessage(msg);
        }
    }
}
