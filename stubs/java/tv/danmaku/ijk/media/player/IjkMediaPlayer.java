/*
 * Stand-in for the ijkplayer library: a player that decodes nothing and loads no native library.
 * It reads the duration and the video size from the MP4 header of the source and then goes
 * through the player states with a clock: callbacks are posted on the main Looper, and the
 * position advances with SystemClock.uptimeMillis while playing.
 */
package tv.danmaku.ijk.media.player;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class IjkMediaPlayer implements IMediaPlayer {
	public static final int OPT_CATEGORY_PLAYER = 4;
	/** The fourcc "RV32". */
	public static final int SDL_FCC_RV32 = 'R' | ('V' << 8) | ('3' << 16) | ('2' << 24);

	private static final int STATE_IDLE = 0;
	private static final int STATE_INITIALIZED = 1;
	private static final int STATE_PREPARING = 2;
	private static final int STATE_PREPARED = 3;
	private static final int STATE_STARTED = 4;
	private static final int STATE_PAUSED = 5;
	private static final int STATE_COMPLETED = 6;
	private static final int STATE_STOPPED = 7;
	private static final int STATE_ERROR = 8;
	private static final int STATE_END = 9;

	private static OkHttpClient httpClient;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<String, Object> options = new HashMap<>();
	private boolean logEnabled;
	private SurfaceHolder surfaceHolder;
	private Surface surface;

	private String dataSource;
	private int state = STATE_IDLE;
	/** Bumped whenever pending work becomes stale (new prepare, stop, reset, release). */
	private int generation;
	private long duration;
	private int videoWidth;
	private int videoHeight;
	private boolean looping;
	private boolean renderingStarted;
	/** Position when playback last started, seeked or paused. */
	private long position;
	/** Uptime at which playback last (re)started from {@link #position}. */
	private long playStartUptime;

	private OnPreparedListener onPreparedListener;
	private OnCompletionListener onCompletionListener;
	private OnErrorListener onErrorListener;
	private OnInfoListener onInfoListener;
	private OnSeekCompleteListener onSeekCompleteListener;
	private OnBufferingUpdateListener onBufferingUpdateListener;
	private OnVideoSizeChangedListener onVideoSizeChangedListener;

	private final Runnable endReached = new Runnable() {
		@Override
		public void run() {
			if (state != STATE_STARTED) {
				return;
			}
			if (looping) {
				position = 0;
				playStartUptime = SystemClock.uptimeMillis();
				scheduleEnd();
			} else {
				position = duration;
				state = STATE_COMPLETED;
				if (onCompletionListener != null) {
					onCompletionListener.onCompletion(IjkMediaPlayer.this);
				}
			}
		}
	};

	/**
	 * Options are only kept in a map that nothing reads, whereas ijkplayer passes them to its
	 * native player.
	 */
	public void setOption(int category, String name, long value) {
		options.put(category + ":" + name, value);
	}

	public void setOption(int category, String name, String value) {
		options.put(category + ":" + name, value);
	}

	public void setLogEnabled(boolean enabled) {
		logEnabled = enabled;
	}

	/**
	 * The holder and surface are only stored and nothing is ever drawn on them, unlike ijkplayer,
	 * which renders decoded frames there.
	 */
	public void setDisplay(SurfaceHolder holder) {
		surfaceHolder = holder;
	}

	public void setSurface(Surface surface) {
		this.surface = surface;
	}

	public void setDataSource(String path) {
		if (state != STATE_IDLE) {
			throw new IllegalStateException("setDataSource called in state " + state);
		}
		dataSource = path;
		state = STATE_INITIALIZED;
	}

	public void prepareAsync() {
		if (state != STATE_INITIALIZED && state != STATE_STOPPED) {
			throw new IllegalStateException("prepareAsync called in state " + state);
		}
		state = STATE_PREPARING;
		final int gen = ++generation;
		final String source = dataSource;
		if (isHttp(source)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					postPrepared(gen, readHttp(source));
				}
			}, "IjkMediaPlayer-prepare").start();
		} else {
			// A local file's header is read on the calling thread before prepareAsync returns,
			// whereas ijkplayer prepares every source in the background; only the callback is
			// posted here.
			postPrepared(gen, readFile(source));
		}
	}

	private void postPrepared(final int gen, final MediaInfo info) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (gen != generation || state != STATE_PREPARING) {
					return;
				}
				if (info == null) {
					state = STATE_ERROR;
					if (onErrorListener != null) {
						// Every failure (a missing file, an HTTP error or a source that is not
						// MP4) gives this same pair of codes, whereas ijkplayer reports the codes
						// of the failing stage.
						onErrorListener.onError(IjkMediaPlayer.this, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO);
					}
					return;
				}
				duration = info.duration;
				videoWidth = info.width;
				videoHeight = info.height;
				position = 0;
				renderingStarted = false;
				state = STATE_PREPARED;
				if (videoWidth > 0 && videoHeight > 0 && onVideoSizeChangedListener != null) {
					// The sample aspect ratio is always reported as 1:1 rather than read from the
					// stream as ijkplayer does.
					onVideoSizeChangedListener.onVideoSizeChanged(IjkMediaPlayer.this, videoWidth, videoHeight, 1, 1);
				}
				if (onPreparedListener != null) {
					onPreparedListener.onPrepared(IjkMediaPlayer.this);
				}
			}
		});
	}

	@Override
	public void start() {
		if (state != STATE_PREPARED && state != STATE_PAUSED && state != STATE_COMPLETED) {
			return;
		}
		if (state == STATE_COMPLETED) {
			position = 0;
		}
		state = STATE_STARTED;
		playStartUptime = SystemClock.uptimeMillis();
		scheduleEnd();
		if (!renderingStarted) {
			renderingStarted = true;
			final int gen = generation;
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (gen == generation && onInfoListener != null) {
						// This audio-rendering-start info is the only one sent; the buffering and
						// video-rendering-start codes are never reported, and the buffering-update
						// listener is never called, unlike in ijkplayer.
						onInfoListener.onInfo(IjkMediaPlayer.this, MEDIA_INFO_AUDIO_RENDERING_START, 0);
					}
				}
			});
		}
	}

	public void pause() {
		if (state != STATE_STARTED) {
			return;
		}
		position = getCurrentPosition();
		state = STATE_PAUSED;
		handler.removeCallbacks(endReached);
	}

	public void seekTo(long msec) {
		if (state != STATE_PREPARED && state != STATE_STARTED && state != STATE_PAUSED
				&& state != STATE_COMPLETED) {
			return;
		}
		// The seek takes effect at once, with no buffering, unlike ijkplayer's asynchronous seek.
		position = Math.max(0, Math.min(msec, duration));
		if (state == STATE_STARTED) {
			playStartUptime = SystemClock.uptimeMillis();
			scheduleEnd();
		} else if (state == STATE_COMPLETED) {
			state = STATE_PAUSED;
		}
		final int gen = generation;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (gen == generation && onSeekCompleteListener != null) {
					onSeekCompleteListener.onSeekComplete(IjkMediaPlayer.this);
				}
			}
		});
	}

	public void stop() {
		if (state == STATE_IDLE || state == STATE_INITIALIZED || state == STATE_END) {
			return;
		}
		generation++;
		handler.removeCallbacksAndMessages(null);
		position = 0;
		state = STATE_STOPPED;
	}

	public void reset() {
		generation++;
		handler.removeCallbacksAndMessages(null);
		dataSource = null;
		duration = 0;
		videoWidth = 0;
		videoHeight = 0;
		position = 0;
		looping = false;
		renderingStarted = false;
		state = STATE_IDLE;
	}

	public void release() {
		reset();
		surfaceHolder = null;
		surface = null;
		onPreparedListener = null;
		onCompletionListener = null;
		onErrorListener = null;
		onInfoListener = null;
		onSeekCompleteListener = null;
		onBufferingUpdateListener = null;
		onVideoSizeChangedListener = null;
		state = STATE_END;
	}

	public boolean isPlaying() {
		return state == STATE_STARTED;
	}

	public void setLooping(boolean looping) {
		this.looping = looping;
	}

	public long getDuration() {
		return duration;
	}

	public long getCurrentPosition() {
		if (state == STATE_STARTED) {
			return Math.min(duration, position + SystemClock.uptimeMillis() - playStartUptime);
		}
		return position;
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	@Override
	public void setOnPreparedListener(OnPreparedListener listener) {
		onPreparedListener = listener;
	}

	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
		onCompletionListener = listener;
	}

	@Override
	public void setOnErrorListener(OnErrorListener listener) {
		onErrorListener = listener;
	}

	@Override
	public void setOnInfoListener(OnInfoListener listener) {
		onInfoListener = listener;
	}

	@Override
	public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
		onSeekCompleteListener = listener;
	}

	@Override
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
		onBufferingUpdateListener = listener;
	}

	@Override
	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
		onVideoSizeChangedListener = listener;
	}

	/** Posts the end of playback for when the position reaches the duration. */
	private void scheduleEnd() {
		handler.removeCallbacks(endReached);
		handler.postAtTime(endReached, playStartUptime + (duration - position));
	}

	private static boolean isHttp(String source) {
		String lower = source.toLowerCase(Locale.US);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	private static synchronized OkHttpClient httpClient() {
		if (httpClient == null) {
			httpClient = new OkHttpClient();
		}
		return httpClient;
	}

	/** Returns null when the source can't be read or is not an MP4 with a movie header. */
	private static MediaInfo readHttp(String url) {
		try (Response response = httpClient().newCall(new Request.Builder().url(url).build()).execute()) {
			if (!response.isSuccessful()) {
				return null;
			}
			return readMp4(response.body().byteStream());
		} catch (IOException | IllegalArgumentException e) {
			return null;
		}
	}

	private static MediaInfo readFile(String source) {
		String path = source.startsWith("file:") ? Uri.parse(source).getPath() : source;
		try (InputStream in = new FileInputStream(path)) {
			return readMp4(in);
		} catch (IOException e) {
			return null;
		}
	}

	/** Walks the top-level boxes up to {@code moov} and reads the movie and video track headers. */
	private static MediaInfo readMp4(InputStream stream) throws IOException {
		// Only MP4 with a moov box is understood, so any other container fails to prepare, while
		// ijkplayer opens whatever its FFmpeg build can demux.
		DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
		while (true) {
			long size;
			try {
				size = in.readInt() & 0xffffffffL;
			} catch (EOFException e) {
				throw new IOException("no moov box");
			}
			byte[] type = new byte[4];
			in.readFully(type);
			long headerSize = 8;
			if (size == 1) {
				size = in.readLong();
				headerSize = 16;
			}
			if (size < headerSize) {
				throw new IOException("bad box size");
			}
			long payload = size - headerSize;
			if ("moov".equals(new String(type, "US-ASCII"))) {
				if (payload > Integer.MAX_VALUE) {
					throw new IOException("moov box too large");
				}
				byte[] moov = new byte[(int) payload];
				in.readFully(moov);
				return parseMoov(ByteBuffer.wrap(moov));
			}
			skipFully(in, payload);
		}
	}

	private static void skipFully(InputStream in, long count) throws IOException {
		while (count > 0) {
			long skipped = in.skip(count);
			if (skipped <= 0) {
				if (in.read() < 0) {
					throw new EOFException();
				}
				skipped = 1;
			}
			count -= skipped;
		}
	}

	private static MediaInfo parseMoov(ByteBuffer buf) throws IOException {
		long timescale = 0;
		long units = -1;
		int width = 0;
		int height = 0;
		boolean videoFound = false;
		for (Box box : children(buf, 0, buf.limit())) {
			if (box.type.equals("mvhd")) {
				int p = box.start;
				box.require(4);
				if (buf.get(p) == 1) {
					box.require(32);
					timescale = buf.getInt(p + 20) & 0xffffffffL;
					units = buf.getLong(p + 24);
				} else {
					box.require(20);
					timescale = buf.getInt(p + 12) & 0xffffffffL;
					units = buf.getInt(p + 16) & 0xffffffffL;
				}
			} else if (box.type.equals("trak") && !videoFound) {
				int[] size = null;
				String handlerType = null;
				for (Box child : children(buf, box.start, box.end)) {
					if (child.type.equals("tkhd")) {
						int p = child.start;
						child.require(4);
						int offset = buf.get(p) == 1 ? 88 : 76;
						child.require(offset + 8);
						size = new int[] {buf.getInt(p + offset) >>> 16, buf.getInt(p + offset + 4) >>> 16};
					} else if (child.type.equals("mdia")) {
						for (Box media : children(buf, child.start, child.end)) {
							if (media.type.equals("hdlr")) {
								media.require(12);
								handlerType = fourcc(buf, media.start + 8);
							}
						}
					}
				}
				// A track is the video track by its handler, or by a picture size when it has no handler.
				if (size != null && ("vide".equals(handlerType) || (handlerType == null && size[0] > 0))) {
					width = size[0];
					height = size[1];
					videoFound = true;
				}
			}
		}
		if (timescale == 0 || units < 0) {
			throw new IOException("no movie header");
		}
		MediaInfo info = new MediaInfo();
		info.duration = units * 1000 / timescale;
		info.width = width;
		info.height = height;
		return info;
	}

	private static List<Box> children(ByteBuffer buf, int from, int to) throws IOException {
		List<Box> boxes = new ArrayList<>();
		int pos = from;
		while (pos + 8 <= to) {
			long size = buf.getInt(pos) & 0xffffffffL;
			String type = fourcc(buf, pos + 4);
			int headerSize = 8;
			if (size == 1) {
				if (pos + 16 > to) {
					throw new IOException("bad " + type + " box");
				}
				size = buf.getLong(pos + 8);
				headerSize = 16;
			} else if (size == 0) {
				size = to - pos;
			}
			if (size < headerSize || size > to - pos) {
				throw new IOException("bad " + type + " box");
			}
			boxes.add(new Box(type, pos + headerSize, (int) (pos + size)));
			pos += (int) size;
		}
		return boxes;
	}

	private static String fourcc(ByteBuffer buf, int index) {
		char[] chars = new char[4];
		for (int i = 0; i < 4; i++) {
			chars[i] = (char) (buf.get(index + i) & 0xff);
		}
		return new String(chars);
	}

	private static final class Box {
		final String type;
		final int start;
		final int end;

		Box(String type, int start, int end) {
			this.type = type;
			this.start = start;
			this.end = end;
		}

		void require(int length) throws IOException {
			if (end - start < length) {
				throw new IOException("short " + type + " box");
			}
		}
	}

	private static final class MediaInfo {
		long duration;
		int width;
		int height;
	}
}
