/*
 * Checks what the launcher screen does with the server's answer. `serveSeed` swaps the version
 * fields and channel list into the stock seed, and `launch` runs the screen. The tests then read
 * back what `AppConfig`, the application, `UserManager` and `VideoRecordStore` hold, and which
 * activity `startNext` sees next. The first launch always leads to the guide and later ones to the
 * main screen, whether the request succeeded or failed.
 */
package com.dormefen.videoclip;

import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import com.dormefen.videoclip.entity.TabTypeEntity;
import com.dormefen.videoclip.ui.FlashActivity;
import com.dormefen.videoclip.ui.GuidActivity;
import com.dormefen.videoclip.ui.LoginActivity;
import com.dormefen.videoclip.ui.VideoPlayActivity;
import com.dormefen.videoclip.util.AppConfig;
import com.dormefen.videoclip.util.UserManager;
import com.dormefen.videoclip.util.VideoRecordStore;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solnotor.media.api.ExecuteCommandMaker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the launcher screen's version request, what it keeps, and where it goes next. */
public class LaunchTest extends AppTestBase {

	@Test
	public void firstStartKeepsTheServerConfigAndOpensTheGuideThenMainAfter() throws Exception {
		// Two channels given as "type:name"; the test expects them back in the same form and
		// order.
		serveSeed("7", "http://www.host.example/files/videoclip-7.apk", "修复播放卡顿\n新增夜间模式", "9:舞蹈", "12:运动");

		FlashActivity flash = launch();
		assertTrue(flash.isFinishing());
		assertEquals("7", AppConfig.getVersionCode());
		assertEquals("http://www.host.example/files/videoclip-7.apk", AppConfig.getDownloadUrl());
		assertEquals("修复播放卡顿\n新增夜间模式", AppConfig.getUpdateDescription());
		assertEquals(Arrays.asList("9:舞蹈", "12:运动"), typesAndNames(AppConfig.getTabTypes()));
		assertEquals(Arrays.asList("9:舞蹈", "12:运动"), typesAndNames(VideoclipApplication.getInstance().getTabTypes()));
		File watermark = new File(Environment.getExternalStorageDirectory(), "videoClip/print/water_print.png");
		// The watermark asset must be copied byte for byte to its fixed spot on external storage.
		assertArrayEquals(asset("water_print.png"), Files.readAllBytes(watermark.toPath()));
		// the native config now draws that file on every clip it cuts
		String command = new ExecuteCommandMaker().grabClipIJKFFmpeg("/sdcard/in.mp4", "/sdcard/out.mp4", 1000, 6000, 0);
		// The clip command is built as newline-separated arguments, so the watermark path must
		// appear as the argument right after "-logo".
		assertTrue(command, command.contains("\n-logo\n" + watermark.getAbsolutePath() + "\n"));
		startNext(GuidActivity.class);

		// A second launch, now past the first start, goes straight to the main screen.
		launch();
		startNext(MainActivity.class);
	}

	@Test
	public void aLoggedOutAnswerClearsTheUserAndTheHistoryALoggedInOneKeepsThem() throws Exception {
		String uid = logIn("13800000002", "abc123").getUid();
		watchFirstHotVideo(openMain());
		// A watched video gives the history one entry, which must survive the relaunch below.
		assertEquals(1, VideoRecordStore.getVideoList().size());

		launch();
		startNext(MainActivity.class);
		assertEquals(uid, UserManager.getUid());
		assertEquals(1, VideoRecordStore.getVideoList().size());

		startServer(); // a server that forgets the session answers login 0
		launch();
		MainActivity main = startNext(MainActivity.class);
		// After the session is dropped, the uid reads as empty rather than null, while the history
		// store becomes null rather than an empty list.
		assertEquals("", UserManager.getUid());
		assertNull(VideoRecordStore.getVideoList());
		main.findViewById(R.id.tab_mine).performClick();
		// The Mine tab sends a logged-out user to login.
		startNext(LoginActivity.class);
	}

	@Test
	public void aFailedRequestStillOpensTheGuideFirstAndMainAfter() throws Exception {
		stopServer();

		assertTrue(launch().isFinishing());
		startNext(GuidActivity.class);
		// A failed request leaves the version and channel settings unset (null), not empty.
		assertNull(AppConfig.getVersionCode());
		assertNull(AppConfig.getTabTypes());

		launch();
		startNext(MainActivity.class);
	}

	/** Taps the first video of the hot feed, as a user does, and waits until the history has it. */
	private static void watchFirstHotVideo(MainActivity main) {
		final RecyclerView list = (RecyclerView) main.findViewById(R.id.m_recycler_view);
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits for more than one row before tapping, so the first row is in place.
				return list.getChildCount() > 1;
			}
		});
		list.getChildAt(0).performClick();
		waitForHistory(1);
		assertEquals(VideoPlayActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedActivity().getComponent().getClassName());
	}

	/** Restarts the server stand-in with the stock seed but this version answer and these channels ("type:name"). */
	private void serveSeed(String code, String download, String description, String... types) throws Exception {
		JsonObject seed = stockSeed();
		JsonObject version = seed.getAsJsonObject("version");
		version.addProperty("code", code);
		version.addProperty("download", download);
		version.addProperty("description", description);
		JsonArray vtype = new JsonArray();
		for (String t : types) {
			JsonObject type = new JsonObject();
			// Each spec is split at its colon; a spec without one throws
			// ArrayIndexOutOfBoundsException.
			type.addProperty("type", t.split(":")[0]);
			type.addProperty("name", t.split(":")[1]);
			type.addProperty("color", "#607d8b");
			vtype.add(type);
		}
		seed.add("vtype", vtype);
		startServerWith(seed);
	}

	private static List<String> typesAndNames(List<TabTypeEntity> types) {
		List<String> list = new ArrayList<>();
		for (TabTypeEntity t : types) {
			// Uses the same "type:name" form as `serveSeed`'s input, so expected and stored lists
			// compare directly.
			list.add(t.getType() + ":" + t.getName());
		}
		return list;
	}

	private static byte[] asset(String name) throws Exception {
		InputStream in = RuntimeEnvironment.getApplication().getAssets().open(name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reads 4096 bytes at a time until `read` returns -1 at the end of the stream.
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
