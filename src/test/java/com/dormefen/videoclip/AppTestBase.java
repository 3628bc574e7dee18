/*
 * Base for the app's Robolectric tests, which drive the real app against a stub server that is
 * restarted before every test. idleUntil is the central waiting loop, and the other waitFor
 * helpers, answer and the navigation helpers build on it. startNext turns the intent the app last
 * sent into a running activity. The server object is kept in a system property so that it outlives
 * the per-test sandbox. After each test, the app's worker pool is drained so that no blocked task
 * carries over into the next test.
 */
package com.dormefen.videoclip;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormefen.videoclip.api.UserRequest;
import com.dormefen.videoclip.entity.Result;
import com.dormefen.videoclip.entity.UserInfo;
import com.dormefen.videoclip.entity.VideoListModel;
import com.dormefen.videoclip.net.JsonCallback;
import com.dormefen.videoclip.net.TaskRunner;
import com.dormefen.videoclip.player.VideoPlayer;
import com.dormefen.videoclip.ui.FlashActivity;
import com.dormefen.videoclip.util.AppConfig;
import com.dormefen.videoclip.util.JsonUtils;
import com.dormefen.videoclip.util.UserManager;
import com.dormefen.videoclip.util.VideoRecordStore;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Consumer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as its users do: from the launcher intent, against the server stand-in (stubs/server), which the
 * JVM properties http.proxyHost/http.proxyPort (pom.xml) point the app's host names at. Drawing is real (native
 * graphics), so a test sees the pixels that a screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {

	/**
	 * Starts the server stand-in afresh from its seed for each test, outside Robolectric's sandbox (through the
	 * system class loader), on the port that the proxy setting names.
	 */
	@Before
	public void startServer() throws Exception {
		// Screens of earlier tests stay subscribed to the default bus: each test gets a new one.
		Field bus = EventBus.class.getDeclaredField("defaultInstance");
		// The default EventBus is held in a private static field. Setting it to null makes the
		// next call to getDefault build a new bus.
		bus.setAccessible(true);
		bus.set(null, null);
		// So does the shared player of a video page an earlier test left open; a new process starts without one.
		if (VideoPlayer.instance != null) {
			// Releases a player left behind by an earlier test so that each test begins without
			// one.
			VideoPlayer.getInstance().release();
		}
		// Loading through the system class loader keeps a single server class outside
		// Robolectric's per-test class loaders.
		Class<?> server = ClassLoader.getSystemClassLoader().loadClass("stubserver.StubServer");
		Object running = System.getProperties().get("stub.server");
		// If a server from an earlier test is still running, it is stopped first so the port is
		// free.
		if (running != null) {
			server.getMethod("stop").invoke(running);
		}
		// The stub.port property must be set, because a missing value cannot be unboxed into the
		// int parameter and the invoke call fails.
		Object s = server.getMethod("start", int.class).invoke(null, Integer.getInteger("stub.port"));
		System.getProperties().put("stub.server", s);
	}

	/** Restarts the server stand-in from this seed instead of the stock one. */
	protected void startServerWith(JsonObject seed) throws Exception {
		File file = File.createTempFile("seed", ".json");
		// The seed file is only deleted when the JVM exits.
		file.deleteOnExit();
		Files.write(file.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
		System.setProperty("stubserver.seed", file.getPath());
		try {
			startServer();
		} finally {
			// Clearing the property in finally means later restarts use the stock seed again, even
			// if this start failed.
			System.clearProperty("stubserver.seed");
		}
	}

	/** The server stand-in's stock seed (stubs/server/seed.json), for a test to change and pass to startServerWith. */
	protected static JsonObject stockSeed() throws IOException {
		return new JsonParser().parse(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")),
				StandardCharsets.UTF_8)).getAsJsonObject();
	}

	/** Takes the server stand-in away, as a lost connection would; the next test starts a fresh one. */
	protected static void stopServer() throws Exception {
		// The property is removed before stopping, so the next setup does not try to stop this
		// server a second time. Calling this with no server running fails.
		Object server = System.getProperties().remove("stub.server");
		server.getClass().getMethod("stop").invoke(server);
	}

	/**
	 * Lets the app's worker threads finish what a test started (a Glide load waits on the main looper), so that no
	 * test leaves TaskRunner's few threads blocked for the next one.
	 */
	@After
	public void letWorkersFinish() throws Exception {
		// TaskRunner's pool lives in a private static field, so reflection is used to reach it.
		Field field = TaskRunner.class.getDeclaredField("executor");
		field.setAccessible(true);
		final ThreadPoolExecutor workers = (ThreadPoolExecutor) field.get(null);
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The pool is idle only when no task is running and none is queued.
				return workers.getActiveCount() == 0 && workers.getQueue().isEmpty();
			}
		});
	}

	/** Runs the main looper until the condition holds; OkHttp answers on its own threads and posts back. */
	protected static void idleUntil(Callable<Boolean> condition) {
		// The deadline is 15 seconds of wall-clock time, checked after each pass, with a 20 ms
		// sleep between passes.
		long end = System.currentTimeMillis() + 15000;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				// The condition is checked after the looper has run, so a condition that is
				// already true returns after a single pass.
				if (condition.call()) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					fail("timed out waiting");
				}
				Thread.sleep(20);
			}
		} catch (RuntimeException | Error e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Runs what the main looper has due now. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The intent of the activity that the app asked to start last; fails when it asked for none. */
	protected static Intent nextStarted() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		return intent;
	}

	/** Starts the activity that the app asked to start last, as Android would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T startNext(Class<T> expected) {
		Intent intent = nextStarted();
		// A different target fails with both class names in the message, rather than building the
		// wrong activity.
		if (!expected.getName().equals(intent.getComponent().getClassName())) {
			fail("started " + intent.getComponent().getClassName() + ", expected " + expected.getName());
		}
		// setup() takes the activity through create, start and resume.
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** Starts the launcher screen and waits until it has moved on to its next screen. */
	protected static FlashActivity launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), FlashActivity.class.getName());
		FlashActivity flash = Robolectric.buildActivity(FlashActivity.class, launcher).setup().get();
		waitUntilFinishing(flash);
		return flash;
	}

	/** From the launcher to MainActivity, the guide already seen. */
	protected static MainActivity openMain() {
		// Marks the guide as already seen, which the launcher reads when it picks the next screen.
		AppConfig.setShowGuide(false);
		launch();
		return startNext(MainActivity.class);
	}

	/** Logs in through the app's own login request and keeps the user as the login screen does. */
	protected static UserInfo logIn(String phone, String password) {
		// Passes UserInfo.class to answer, so the answer's data is the parsed user.
		UserInfo user = (UserInfo) answer(callback -> new UserRequest().login(0, phone, password, callback), UserInfo.class)
				.getData();
		// Saves the same four fields that the login screen keeps.
		UserManager.saveUser(user.getUid(), user.getUhex(), user.getNickname(), user.getHeadimgurl());
		return user;
	}

	/** Sends one of the app's own requests and waits for its answer, its data read as type (none when null). */
	protected static Result answer(Consumer<JsonCallback> request, final Class<?> type) {
		// A one-element array lets the anonymous callback hand the result back to this method.
		final Result[] answer = new Result[1];
		request.accept(new JsonCallback() {
			@Override
			public Object onHandleJSON(int taskCode, JSONObject json) {
				return type == null ? null : JsonUtils.fromJson(json.toString(), type);
			}

			@Override
			public void onPostExecute(int taskCode, Result result) {
				answer[0] = result;
			}

			@Override
			public void onError(int taskCode, Exception e) {
				// A request error becomes an AssertionError on whichever thread runs the callback.
				throw new AssertionError(e);
			}
		});
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return answer[0] != null;
			}
		});
		return answer[0];
	}

	/**
	 * Waits until the picture that the image view holds (at the end of its fade-in) has this colour at its centre, give
	 * or take the image loader's 16-bit decoding.
	 */
	protected static void waitUntilShows(final ImageView view, final int color) {
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Drawable picture = view.getDrawable();
				// During a fade, the last layer is the incoming picture, so that layer is the one
				// checked.
				if (picture instanceof TransitionDrawable) {
					TransitionDrawable fade = (TransitionDrawable) picture;
					picture = fade.getDrawable(fade.getNumberOfLayers() - 1);
				}
				// A picture without a positive intrinsic size cannot be drawn into a bitmap, so
				// the check keeps waiting.
				if (picture == null || picture.getIntrinsicWidth() <= 0 || picture.getIntrinsicHeight() <= 0) {
					return false;
				}
				Bitmap shot = Bitmap.createBitmap(picture.getIntrinsicWidth(), picture.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
				Rect bounds = picture.copyBounds();
				picture.setBounds(0, 0, shot.getWidth(), shot.getHeight());
				picture.draw(new Canvas(shot));
				// The original bounds are restored so that this off-screen draw does not change
				// how the view draws the picture.
				picture.setBounds(bounds);
				int shown = shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2);
				// The tolerance is under 8 per channel. For example, an expected red of 255
				// accepts 248 (a difference of 7) but rejects 247 (a difference of 8).
				return Math.abs(Color.red(shown) - Color.red(color)) < 8 && Math.abs(Color.green(shown) - Color.green(color)) < 8
						&& Math.abs(Color.blue(shown) - Color.blue(color)) < 8;
			}
		});
	}

	/** The texts of the visible TextViews under a view, in layout order. */
	protected static List<String> visibleTexts(View root) {
		List<String> texts = new ArrayList<>();
		collect(root, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// Both GONE and INVISIBLE views are skipped, along with everything beneath them.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty TextViews are left out. Views are visited in pre-order, so texts come out in
		// layout order.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	/** Taps into the field (Robolectric keeps the activity's focused view apart) and types the text. */
	protected static void type(Activity activity, int id, String text) {
		EditText field = (EditText) activity.findViewById(id);
		field.requestFocus();
		// Focus is set on both the view and the shadow activity, because Robolectric tracks the
		// activity's focused view separately.
		shadowOf(activity).setCurrentFocus(field);
		field.setText(text);
	}

	/** The text of the activity's TextView with this id. */
	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Waits until the activity shows a visible TextView with this text. */
	protected static void waitForText(final Activity activity, final String text) {
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return visibleTexts(activity.getWindow().getDecorView()).contains(text);
			}
		});
	}

	/** Waits until the latest toast is this text. */
	protected static void waitForToast(final String text) {
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** Waits until the activity is finishing. */
	protected static void waitUntilFinishing(final Activity activity) {
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.isFinishing();
			}
		});
	}

	/** Waits until the watch history, written on a worker thread, holds at least this many videos. */
	protected static void waitForHistory(final int count) {
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				List<VideoListModel> stored = VideoRecordStore.getVideoList();
				// The check passes at this count or more, so extra history entries from earlier
				// steps still satisfy it.
				return stored != null && stored.size() >= count;
			}
		});
	}
}
