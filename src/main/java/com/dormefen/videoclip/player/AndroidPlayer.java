/*
 * Plays one URL at a time with the platform MediaPlayer, moving load, stop and surface work onto a
 * dedicated media thread through numbered messages, while MediaPlayer callbacks reach a
 * PlayerCallback through uiHandler. requestLoad, requestStop and setSurface only queue messages;
 * loadAndPrepare does the loading, and playback starts once preparation finishes. Completion and
 * errors both notify the listener and then queue a stop. getInstance hands out one shared player,
 * and release tears down both handlers, the player and that instance.
 */
package com.dormefen.videoclip.player;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;

/**
 * 安卓自带播放器
 */
public class AndroidPlayer implements
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener {


    private final int idleState = 1;
    private final int preparingState = 2;
    private final int playingState = 3;
    private final int pausedState = 1;
    private final int seekingState = 2;
    private final int completedState = 3;
    private final int errorState = 4;
    private final int releasedState = 5;
    /**
     * Starts at errorState and is set back to it by each requestLoad.
     */
    private int playState = errorState;
    /**
     * Replaced on every loadAndPrepare, so a reference taken from getMediaPlayer goes stale after
     * the next load.
     */
    MediaPlayer mediaPlayer;
    private HandlerThread handlerThread;
    /**
     * Runs its messages on the media thread's looper, keeping that work off the caller's thread.
     */
    private PlayerHandler handler;
    /**
     * Bound to the looper of the thread that ran the constructor; every listener call is posted
     * here.
     */
    Handler uiHandler;
    private static AndroidPlayer instance;
    Surface surface;
    PlayerCallback listener;


    /**
     * The thread is started before getLooper so a looper exists for the handler; new Handler()
     * also needs the constructing thread to have a looper.
     */
    public AndroidPlayer() {
        mediaPlayer = new MediaPlayer();
        handlerThread = new HandlerThread("media");
        handlerThread.start();
        handler = new PlayerHandler(this, handlerThread.getLooper());
        uiHandler = new Handler();
    }

    /**
     * Created lazily on first call and cleared by release, so the next call after release builds a
     * fresh player and media thread.
     */
    public static AndroidPlayer getInstance() {
        if (instance == null) {
            instance = new AndroidPlayer();
        }
        return instance;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
        // 3: apply the surface on the worker thread
        handler.sendEmptyMessage(3);
    }

    public void setListener(PlayerCallback listener) {
        this.listener = listener;
    }

    public void requestLoad(String url) {
        // This reset happens on the caller's thread, before the queued load runs.
        playState = errorState;
        Message message = handler.obtainMessage();
        // 1: load and prepare the url
        message.what = 1;
        message.obj = url;
        handler.sendMessage(message);
    }

    /**
     * Each step is null-checked and its fields cleared, so a second release does nothing more;
     * exceptions while quitting are swallowed so the MediaPlayer is still released.
     */
    public void release() {
        if (handlerThread != null) {
            try {
                handlerThread.quit();
                handlerThread = null;
            } catch (Exception ex) {
            }
        }
        if (handler != null) {
            try {
                // Queued load, stop and surface messages are dropped, so none runs after release.
                handler.removeCallbacksAndMessages(null);
                handler.getLooper().quit();
                handler = null;
            } catch (Exception ex) {
            }
        }
        if (uiHandler != null) {
            try {
                uiHandler.removeCallbacksAndMessages(null);
                // Android refuses to quit the main looper, which this player does not own
                if (uiHandler.getLooper() != Looper.getMainLooper()) {
                    uiHandler.getLooper().quit();
                }
                uiHandler = null;
            } catch (Exception ex) {
            }
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        instance = null;
    }

    /**
     * Each load releases the previous MediaPlayer and builds a new one, so stream type, listeners
     * and surface are all set again; the surface is attached only if it is still valid, otherwise
     * none is attached.
     */
    public void loadAndPrepare(String url) {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            if (surface != null && surface.isValid()) {
                mediaPlayer.setSurface(surface);
            }
            mediaPlayer.setDataSource(url);
            mediaPlayer.setLooping(false);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.setOnVideoSizeChangedListener(this);

            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
            // Returns at once; onPrepared starts playback when the source is ready.
            mediaPlayer.prepareAsync();
        } catch (IOException ex) {
            ex.printStackTrace();
            // A failed data source goes through the same path as a player error, so the listener
            // sees MEDIA_ERROR_UNKNOWN with extra MEDIA_ERROR_IO and a stop is queued.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }


    /**
     * Queues the stop instead of running it, so it takes effect after any load already queued.
     */
    public void requestStop() {
        Message message = handler.obtainMessage();
        // 2: stop playback
        message.what = 2;
        handler.sendMessage(message);
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * The percent, 0 to 100, is final so the posted runnable can pass it to the listener on
     * uiHandler's thread.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mediaplayer, final int percent) {
        if (listener != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.setBufferProgress(percent);
                }
            });
        }
    }

    /**
     * The listener hears of completion first; the stop is queued only afterwards, from the same
     * runnable.
     */
    @Override
    public void onCompletion(MediaPlayer mediaplayer) {
        if (listener != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCompletion();
                    requestStop();
                }
            });
        }
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call onCompletion;
     * the stop is queued after the listener call instead.
     */
    @Override
    public boolean onError(MediaPlayer mediaplayer, final int error, final int extra) {
        if (listener != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(error, extra);
                    requestStop();
                }
            });
        }
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaplayer, final int what, final int extra) {
        if (listener != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInfo(what, extra);
                }
            });
        }
        // Returning false leaves info events to the platform's default handling.
        return false;
    }

    /**
     * Playback begins as soon as preparation completes; the listener gets no prepared event of its
     * own.
     */
    @Override
    public void onPrepared(MediaPlayer mediaplayer) {
        Log.d("strong", "onPrepared");
        mediaplayer.start();
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaplayer) {

    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaplayer, final int width, final int height) {
        if (listener != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The listener call is posted a second time onto the same queue, so it runs
                    // only after work queued before that inner post.
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onVideoSizeChanged(width, height);
                        }
                    });
                }
            });
        }
    }
}
