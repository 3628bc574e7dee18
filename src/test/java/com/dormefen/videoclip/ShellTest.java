/*
 * Tests the app shell with Robolectric: the four-page guide, the update prompt driven by the
 * server's version, the Discover and Mine tabs and their restore from saved state, the centre
 * button during an upload, back-to-exit, and the crash log. Before any test, a recording default
 * uncaught-exception handler replaces the JVM's, and it is put back after all of them. The app's
 * CrashHandler keeps whatever handler it finds as the previous one, so the crash test can check
 * that a crash is handed on to this recorder after being written to the day's file.
 */
package com.dormefen.videoclip;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormefen.videoclip.entity.EventEntry;
import com.dormefen.videoclip.entity.UploadEntity;
import com.dormefen.videoclip.ui.GuidActivity;
import com.dormefen.videoclip.ui.LoginActivity;
import com.dormefen.videoclip.ui.SelectVideoActivity;
import com.dormefen.videoclip.util.AppConfig;
import com.dormefen.videoclip.util.EventBusUtils;
import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2–5: the guide, the update prompt, the main tabs and the crash log. */
public class ShellTest extends AppTestBase {

	/** The handler that was there before the app's CrashHandler; it records what it is handed. */
	private static final List<Object[]> handedOn = new ArrayList<>();
	/**
	 * The JVM's own default handler is kept so restoreHandler can put it back.
	 */
	private static Thread.UncaughtExceptionHandler original;

	@BeforeClass
	public static void recordHandedOnCrashes() {
		// This runs before any app start, so the CrashHandler installed later finds the recorder
		// as the previous handler.
		original = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable throwable) {
				handedOn.add(new Object[] {thread, throwable});
			}
		});
	}

	@AfterClass
	public static void restoreHandler() {
		Thread.setDefaultUncaughtExceptionHandler(original);
	}

	// ---- job 2: the guide

	@Test
	public void theGuideShowsFourPagesAndTheLastOnesButtonOpensMain() {
		// launch() with the guide enabled opens GuidActivity, which startNext consumes.
		launch();
		GuidActivity guide = startNext(GuidActivity.class);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.view_pager);
		assertEquals(4, pager.getAdapter().getCount());
		int[] images = {R.drawable.guid_one, R.drawable.guid_two, R.drawable.guid_three, R.drawable.guid_four};
		ViewGroup page = null;
		for (int i = 0; i < images.length; i++) {
			page = page(pager, i);
			ImageView image = (ImageView) page.getChildAt(0);
			assertEquals(images[i], shadowOf(image.getDrawable()).getCreatedFromResId());
			// Only the last page carries the enter button's text, and every other page shows no
			// text.
			assertEquals(i == 3 ? Arrays.asList("立即进入") : Arrays.asList(), visibleTexts(page));
		}
		// Child 1 of the last page is the enter button, which finishes the guide and opens
		// MainActivity.
		page.getChildAt(1).performClick();
		assertTrue(guide.isFinishing());
		startNext(MainActivity.class);
	}

	// ---- job 3: the update prompt

	@Test
	public void aNewerVersionOnTheServerPromptsWithItsDescriptionAndDownloads() throws Exception {
		// Code "5" is above the installed version, so MainActivity shows the prompt with the
		// description as its message.
		serveVersion("5", "1. 支持横屏播放\n2. 修复闪退");
		MainActivity main = openMain();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		assertEquals("1. 支持横屏播放\n2. 修复闪退", shadowOf(prompt).getMessage().toString());
		// Confirming the prompt queues a single download, and that download's URI is checked.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		DownloadManager downloads = (DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE);
		Cursor queued = downloads.query(new DownloadManager.Query());
		assertEquals(1, queued.getCount());
		queued.moveToFirst();
		assertEquals("http://www.host.example/files/videoclip-2.apk",
				queued.getString(queued.getColumnIndex(DownloadManager.COLUMN_URI)));
	}

	@Test
	public void noPromptWhenTheServerVersionIsTheInstalledOne() throws Exception {
		// The same version code as the installed app shows no dialog at all.
		serveVersion("1", "当前版本");
		openMain();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	// ---- job 4: the main tabs

	@Test
	public void mineAsksToLogInWhenLoggedOutAndShowsMineAfterTheCentreButtonPicksAVideo() {
		final MainActivity main = openMain();
		View discover = main.findViewById(R.id.tab_discover);
		View mine = main.findViewById(R.id.tab_mine);
		assertTrue(discover.isSelected());

		// While logged out, Mine opens LoginActivity and the selection stays on Discover.
		mine.performClick();
		startNext(LoginActivity.class);
		assertTrue(discover.isSelected());
		assertFalse(mine.isSelected());

		logIn("13800000003", "abc123");
		mine.performClick();
		assertTrue(mine.isSelected());
		assertFalse(discover.isSelected());
		// The Mine fragment loads the user's name asynchronously, so the test waits until it is
		// shown with the name the login returns.
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				TextView name = (TextView) main.findViewById(R.id.mine_name);
				return name != null && name.isShown() && name.getText().toString().equals("阿杰");
			}
		});
		assertFalse(main.findViewById(R.id.m_recycler_view).isShown());

		discover.performClick();
		idle();
		assertTrue(discover.isSelected());
		assertFalse(mine.isSelected());
		assertFalse(main.findViewById(R.id.mine_name).isShown());
		assertTrue(main.findViewById(R.id.m_recycler_view).isShown());

		main.findViewById(R.id.select_video).performClick();
		startNext(SelectVideoActivity.class);
	}

	/** Restored from its saved state (the process was let go), MainActivity shows the Mine tab once, and Discover hides it. */
	@Test
	public void aRestoredMainKeepsOneFragmentPerTab() {
		// Turning the guide off makes launch() go straight to MainActivity, and its intent is
		// reused for both builds.
		AppConfig.setShowGuide(false);
		launch();
		Intent intent = nextStarted();
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, intent).setup();
		logIn("13800000003", "abc123");
		screen.get().findViewById(R.id.tab_mine).performClick();
		idle();
		Bundle state = new Bundle();
		// State is saved after pause and stop, as when the process is let go, and then restored
		// into a new MainActivity. The check is that each tab fragment appears once and is not
		// doubled by the restore.
		screen.pause().stop().saveInstanceState(state);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup(state).get();
		List<String> tabs = new ArrayList<>();
		for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			tabs.add(fragment.getClass().getSimpleName());
		}
		assertEquals(1, Collections.frequency(tabs, "VideoShowFragment"));
		assertEquals(1, Collections.frequency(tabs, "MineFragment"));
		assertTrue(main.findViewById(R.id.tab_mine).isSelected());
		main.findViewById(R.id.tab_discover).performClick();
		idle();
		assertFalse(main.findViewById(R.id.mine_name).isShown());
		assertTrue(main.findViewById(R.id.m_recycler_view).isShown());
	}

	@Test
	public void theCentreButtonIsRefusedWhileAnUploadRuns() {
		MainActivity main = openMain();
		// what publishing does when the upload service starts
		VideoclipApplication.getInstance().setUploadEntity(new UploadEntity(0, 8000, "/sdcard/DCIM/walk.mp4",
				"http://www.host.example/files/cover_1.png", "散步", "3", "0", "0"));
		// Event 15 with the upload entity set puts MainActivity in its uploading state, so a click
		// on the centre button starts nothing.
		EventBusUtils.post(EventEntry.getInstance(15, null));
		idle();

		main.findViewById(R.id.select_video).performClick();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void backTwiceWithinTwoSecondsLeavesOnceOrSlowerOnlyWarns() throws Exception {
		MainActivity main = openMain();
		pressBack(main);
		assertEquals("再按一次退出红榜", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());

		// A wait of 2100 ms is past the 2 s window, so the second press only warns again.
		// ShadowToast.reset() makes sure the toast checked is a new one.
		Thread.sleep(2100);
		ShadowToast.reset();
		pressBack(main);
		assertEquals("再按一次退出红榜", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());

		// The manager allows every permission and throws only on exit. An exit call from the app
		// then surfaces as a SecurityException carrying its status, and the JVM keeps running.
		SecurityManager exitGuard = new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		};
		System.setSecurityManager(exitGuard);
		try {
			pressBack(main);
			fail("the app stayed");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// The manager is removed even when the assertion fails, so later tests can exit and
			// load classes normally.
			System.setSecurityManager(null);
		}
		assertTrue(main.isFinishing());
	}

	// ---- job 5: the crash log

	@Test
	public void anUncaughtExceptionGoesToTheDaysCrashFileThenToThePreviousHandler() throws Exception {
		openMain();
		// The crash file is written only when external storage reports as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The handler's class makes its folders and keeps the file it opens once per process; the sandbox
		// lives longer than one test's storage, so give this test's storage the same start.
		File dir = new File(Environment.getExternalStorageDirectory(), "videoClip/_crash");
		dir.mkdirs();
		Field open = CrashHandler.class.getDeclaredField("logFile");
		open.setAccessible(true);
		// Clearing the static logFile makes the handler open a file in this test's storage.
		open.set(null, null);

		final IllegalStateException crash = new IllegalStateException("封面解码失败 at frame 42");
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				throw crash;
			}
		}, "cover-decoder");
		// The crash is thrown on a named thread and joined, so the handler has finished before the
		// file is read.
		worker.start();
		worker.join();

		// The file is named by the day's date in yyyy-MM-dd format.
		File file = new File(dir, "crash_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt");
		RandomAccessFile in = new RandomAccessFile(file, "r");
		// readUTF reads a 2-byte length and then modified UTF-8, so the handler must have written
		// the entry with writeUTF.
		String entry = in.readUTF();
		in.close();
		assertTrue(entry, entry.contains("java.lang.IllegalStateException: 封面解码失败 at frame 42"));
		assertTrue(entry, entry.contains("at Android.MODEL("));
		// The last call to the recorder must be this worker thread with this exact exception.
		Object[] last = handedOn.get(handedOn.size() - 1);
		assertSame(worker, last[0]);
		assertSame(crash, last[1]);
	}

	/** Back as the window hands it to the activity once no view takes it. */
	private static void pressBack(MainActivity main) {
		// onKeyDown is called directly, as the window would call it once no view consumed back.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** Pages the guide to page i and returns that page's view. */
	private static ViewGroup page(ViewPager pager, int i) {
		// setCurrentItem is called without smooth scrolling. After the idle, the page whose left
		// edge equals the pager's scroll offset is the one on screen.
		pager.setCurrentItem(i, false);
		idle();
		for (int c = 0; c < pager.getChildCount(); c++) {
			if (pager.getChildAt(c).getLeft() == pager.getScrollX()) {
				return (ViewGroup) pager.getChildAt(c);
			}
		}
		throw new AssertionError("no page " + i);
	}

	/** Restarts the server stand-in with the stock seed but this version code and description. */
	private void serveVersion(String code, String description) throws Exception {
		// Only the version's code and description change; the rest of the stock seed is kept.
		JsonObject seed = stockSeed();
		seed.getAsJsonObject("version").addProperty("code", code);
		seed.getAsJsonObject("version").addProperty("description", description);
		startServerWith(seed);
	}
}
