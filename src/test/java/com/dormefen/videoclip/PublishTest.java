/*
 * Drives the publishing flow of the app under Robolectric: picking a gallery video, trimming it,
 * choosing a cover, publishing it and uploading it in the background. Each test builds its input
 * first: addVideo writes a MediaStore row and a minimal MP4 file, and the @Before method gives the
 * phone a location fix. The test then walks the screens with the openGallery, openTrim,
 * openPublish and chooseTypes helpers, where each helper takes the screen the previous one
 * returned. Results are checked on the views, in toasts and started intents, and in the test
 * server's store. That store is read by reflection and also serves as a lock that holds back the
 * server's answers.
 */
package com.dormefen.videoclip;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormefen.videoclip.service.UploadVideoService;
import com.dormefen.videoclip.ui.LoginActivity;
import com.dormefen.videoclip.ui.PublishVideoActivity;
import com.dormefen.videoclip.ui.SelectCoverActivity;
import com.dormefen.videoclip.ui.SelectVideoActivity;
import com.dormefen.videoclip.ui.UploadVideoActivity;
import com.dormefen.videoclip.util.UserManager;
import com.dormefen.videoclip.view.ArcImageView;
import com.dormefen.videoclip.view.FullScreenShare;
import com.dormefen.videoclip.view.UpLoadTypeDialog;
import com.dormefen.videoclip.wxapi.WXEntryActivity;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 30–34: pick a gallery video, trim it, choose a cover, publish it and upload it in the background. */
public class PublishTest extends AppTestBase {

	/** The phone: the app (target SDK 22) holds its location permissions from its install; location is on and has a fix. */
	@Before
	public void phoneWithLocation() {
		// The grant covers both location permissions, so any provider the app asks for has a fix.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Every provider gets the same fix at 116.39, 39.91, timed now, so the app reads these
		// coordinates whichever provider it queries; publishVideo later expects them as the
		// strings "116.39" and "39.91".
		for (String provider : locations.getAllProviders()) {
			Location here = new Location(provider);
			here.setLongitude(116.39);
			here.setLatitude(39.91);
			here.setTime(System.currentTimeMillis());
			shadowOf(locations).setLastKnownLocation(provider, here);
		}
	}

	/** Job 30: the gallery's videos with their lengths; a 4 s one is refused, a 5 s one goes on to trimming. */
	@Test
	public void pickVideo() throws IOException {
		// Three lengths around the 5 s floor: 4000 ms shows as "00:04" and is refused, 5000 ms
		// shows as "00:05" and is the shortest accepted, and 95000 ms shows as "01:35".
		addVideo("beach.mp4", 4000, 640, 360);
		addVideo("market.mp4", 5000, 640, 360);
		addVideo("hike.mp4", 95000, 640, 360);
		MainActivity main = openMain();
		SelectVideoActivity select = openGallery(main);
		assertEquals(3, ((RecyclerView) select.findViewById(R.id.recycler_view)).getChildCount());
		assertTrue(visibleTexts(select.findViewById(R.id.recycler_view)).containsAll(Arrays.asList("00:04", "00:05", "01:35")));

		tapVideo(select, "00:04");
		assertEquals("视频时长不能小于5秒", ShadowToast.getTextOfLatestToast());
		// getNextStartedActivity consumes the intent, so the later startNext sees only the intent
		// from the 5 s tap.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		tapVideo(select, "00:05");
		UploadVideoActivity trim = startNext(UploadVideoActivity.class);
		assertEquals("00:05", text(trim, R.id.total_time));
	}

	/** Job 31: the video plays, the handles set the clip and its length, preview plays the clip, next goes on with it. */
	@Test
	public void trimVideo() throws IOException {
		addVideo("hike.mp4", 60000, 640, 360);
		UploadVideoActivity trim = openTrim(openMain(), "01:00");
		View pointer = trim.findViewById(R.id.progress_pointer);
		View right = trim.findViewById(R.id.right_pointer);
		// Playing the whole video ran the progress pointer to the end of the strip.
		assertEquals(right.getLeft() + right.getWidth() / 2f, pointer.getTranslationX(), 4f);
		assertEquals(View.VISIBLE, trim.findViewById(R.id.video_start).getVisibility());

		// The track the handles move along is the preview width minus one handle. Dragging the
		// left handle one quarter in and the right one quarter back leaves half of the 60 s video,
		// so the total reads "00:30" and the clip is 15000 to 45000 ms.
		int quarter = (trim.findViewById(R.id.preview).getWidth() - right.getWidth()) / 4;
		drag(trim.findViewById(R.id.left_pointer), quarter);
		drag(right, -quarter);
		assertEquals("00:30", text(trim, R.id.total_time));
		// A relayout keeps the handles and the range where they were dragged.
		trim.findViewById(R.id.preview).requestLayout();
		idle();
		// After the relayout the right handle's left edge must still be 3 quarters along, within 2
		// px, rather than snapped back to the end.
		assertEquals(3 * quarter, right.getLeft(), 2);

		// The Robolectric clock advances only as idle() runs posted work, so the uptime gap
		// measures how long the preview played.
		long before = SystemClock.uptimeMillis();
		trim.findViewById(R.id.video_start).performClick();
		idle();
		// The preview played the 30 s clip and stopped with the pointer at the right handle.
		assertEquals(30000, SystemClock.uptimeMillis() - before, 500);
		assertEquals(right.getLeft() + right.getWidth() / 2f, pointer.getTranslationX(), 4f);
		assertEquals(View.VISIBLE, trim.findViewById(R.id.video_start).getVisibility());

		trim.findViewById(R.id.id_title_fun_txt).performClick();
		// peek leaves the intent queued so that startNext below can still open the publish screen
		// from it.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		assertEquals(15000, next.getLongExtra("start", -1));
		assertEquals(45000, next.getLongExtra("end", -1));
		startNext(PublishVideoActivity.class);

		// Back at the reset trim screen, next without dragging goes on with the whole video.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		trim.findViewById(R.id.id_title_fun_txt).performClick();
		next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(0, next.getLongExtra("start", -1));
		assertEquals(60000, next.getLongExtra("end", -1));

		// A trim screen closed within half a second of next is not touched by its pending reset.
		ActivityController<UploadVideoActivity> closed = Robolectric.buildActivity(UploadVideoActivity.class, trim.getIntent()).setup();
		createSurface((SurfaceView) closed.get().findViewById(R.id.display_view));
		closed.get().findViewById(R.id.id_title_fun_txt).performClick();
		closed.get().finish();
		closed.pause().stop().destroy();
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
	}

	/**
	 * Job 32: the cover screen shows frames of the clip; the one picked is the cover the publish screen uploads. With
	 * location on but no fix yet, the video is published without a place.
	 */
	@Test
	public void chooseCover() throws Exception {
		addVideo("hike.mp4", 70000, 640, 360);
		// With every provider's last fix cleared to null, the app finds no place, so the server
		// stores longitude "0".
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		for (String provider : locations.getAllProviders()) {
			shadowOf(locations).setLastKnownLocation(provider, null);
		}
		MainActivity main = openMain();
		logIn("13800000002", "abc123");
		PublishVideoActivity publish = openPublish(openTrim(main, "01:10"));
		publish.findViewById(R.id.cover_view).performClick();
		SelectCoverActivity covers = startNext(SelectCoverActivity.class);
		ViewGroup picker = (ViewGroup) covers.findViewById(R.id.select_cover);
		ViewGroup strip = (ViewGroup) picker.getChildAt(0);
		// The strip is child 0 of the picker and fills with 7 frames on its own schedule, so the
		// test waits for the count.
		idleUntil(() -> strip.getChildCount() == 7);
		ImageView cover = (ImageView) covers.findViewById(R.id.cover_img);
		assertEquals(color(strip.getChildAt(0)), color(cover));
		// The publish screen shows the default cover, the clip's first frame, and behind it the same picture.
		waitUntilShows((ImageView) publish.findViewById(R.id.cover_view), color(cover));
		waitUntilShows((ImageView) publish.findViewById(R.id.upload_bg_img), color(cover));
		// Frames 0 and 4 must differ, otherwise the tap checks below could pass while picking the
		// wrong frame.
		assertNotEquals(color(strip.getChildAt(0)), color(strip.getChildAt(4)));

		// A tap picks the frame under the finger, and so does a slide.
		View frame = strip.getChildAt(4);
		// A tap puts down and lifts at the frame's centre x.
		touch(picker, frame.getLeft() + frame.getWidth() / 2, false);
		assertEquals(color(frame), color(cover));
		// A tap at the end keeps the moving frame inside the strip and picks the frame under it.
		touch(picker, picker.getWidth() - 1, false);
		// Child 1 of the picker is the moving frame. Its right edge is clamped to the picker's
		// width within 1 px, and the last frame, 6, is picked.
		View moving = picker.getChildAt(1);
		assertEquals(picker.getWidth(), moving.getX() + moving.getWidth(), 1f);
		assertEquals(color(strip.getChildAt(6)), color(cover));
		frame = strip.getChildAt(2);
		// A slide puts down at x = 0 and then moves to frame 2's centre, so the pick has to follow
		// the move rather than the down.
		touch(picker, frame.getLeft() + frame.getWidth() / 2, true);
		int picked = color(cover);
		assertEquals(color(frame), picked);
		covers.findViewById(R.id.id_title_fun_txt).performClick();
		// The cover screen closes on confirm, and the publish view must then show the picked
		// colour.
		waitUntilFinishing(covers);
		waitUntilShows((ImageView) publish.findViewById(R.id.cover_view), picked);

		describe(publish, "傍晚的山路");
		chooseTypes(publish, "旅行");
		awaitServiceStarted();
		// The cover is fetched back from the photo host, and pixel (1,1) must match the colour
		// picked on the phone.
		assertEquals(picked, uploadedCoverColor());
		// The store is the lock the server takes, so holding it while reading gives a consistent
		// view of the videos map.
		synchronized (serverState()) {
			// The server keys videos by the vid of the app's current upload entity.
			Object video = ((Map<?, ?>) serverState("videos")).get(VideoclipApplication.getInstance().getUploadEntity().getVid());
			assertEquals("0", field(video, "longitude"));
		}
	}

	/** Job 33: description and a type given, the cover is uploaded, the server gives a token and the upload service starts. */
	@Test
	public void publishVideo() throws Exception {
		addVideo("hike.mp4", 60000, 640, 360);
		MainActivity main = openMain();
		logIn("13800000001", "abc123");
		UploadVideoActivity trim = openTrim(main, "01:00");
		PublishVideoActivity publish = openPublish(trim);
		describe(publish, "山顶的风");
		chooseTypes(publish, "旅行", "萌宠");
		// The type field joins the chosen names in tap order, each followed by a space, so a
		// trailing space remains.
		assertEquals("旅行 萌宠 ", text(publish, R.id.video_type));

		Intent service = awaitServiceStarted();
		assertEquals(UploadVideoService.class.getName(), service.getComponent().getClassName());
		// Publishing finishes both the publish and trim screens, and the centre ArcImageView
		// switches to model 1 while the upload runs.
		assertTrue(publish.isFinishing());
		assertTrue(trim.isFinishing());
		assertEquals(1, ((ArcImageView) main.findViewById(R.id.select_video)).getModel());
		// The server holds the new video, not yet listed, as the request described it.
		synchronized (serverState()) {
			Object video = ((Map<?, ?>) serverState("videos")).get(VideoclipApplication.getInstance().getUploadEntity().getVid());
			assertEquals("山顶的风", field(video, "title"));
			// The server stores the chosen types as their ids joined by a comma, so the two names
			// above map to "3,5".
			assertEquals("3,5", field(video, "types"));
			// The duration is the clip's length in ms, here the untrimmed 60 s video.
			assertEquals(60000L, field(video, "duration"));
			assertEquals("116.39", field(video, "longitude"));
			assertEquals("39.91", field(video, "latitude"));
			assertEquals(VideoclipApplication.getInstance().getUploadEntity().getPicUrl(), field(video, "avatar"));
		}
	}

	/**
	 * Job 34: the service cuts and uploads the clip with the token, the centre button shows the progress, the share dialog
	 * offers WeChat sharing, and the new video is then listed.
	 */
	@Test
	public void uploadInBackground() throws Exception {
		addVideo("hike.mp4", 60000, 640, 360);
		MainActivity main = openMain();
		Intent service = publishOneMinute(main, "13800000003", "夜里的烟花", "音乐");
		List<String> shown;
		// The server answers the cloud upload only once this block ends.
		synchronized (serverState()) {
			startService(service);
			shown = runUntilShown(main, "100%");
		}
		// Cut and transcoded: 40 %; uploaded: 100 %.
		assertTrue(shown.toString(), shown.contains("40%"));
		File clip = new File(VideoclipApplication.getInstance().getFilePath());
		// The share dialog appears once the upload is done. The centre button then draws no text,
		// and the cut clip is still on disk.
		idleUntil(() -> ShadowDialog.getLatestDialog() instanceof FullScreenShare && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("", centreText(main));
		assertTrue(clip.isFile());

		// Sharing to WeChat deletes the cut clip and then starts WXEntryActivity, which startNext
		// consumes.
		ShadowDialog.getLatestDialog().findViewById(R.id.share_wechat).performClick();
		assertFalse(clip.exists());
		idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		startNext(WXEntryActivity.class);

		// A fresh MainActivity loads the feed, and the new title must show up in it.
		ViewGroup feed = (ViewGroup) openMain().findViewById(R.id.root_layout);
		idleUntil(() -> visibleTexts(feed).contains("夜里的烟花"));
	}

	/** The trimming rules: a clip over 5 minutes is refused until trimmed; the handles keep a clip of at least 5 s. */
	@Test
	public void trimRules() throws IOException {
		addVideo("concert.mp4", 360000, 640, 360);
		UploadVideoActivity trim = openTrim(openMain(), "06:00");
		trim.findViewById(R.id.id_title_fun_txt).performClick();
		// A 360 s video is refused at next with the over-5-minutes toast, and no screen starts.
		assertEquals("上传视频不能大于5分钟", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		int width = trim.findViewById(R.id.preview).getWidth();
		// The right handle is pulled in by a fifth of the width, and then the left handle is
		// pushed a full width right. The handles stop at a 5 s gap, so the total reads "00:05" and
		// end minus start is between 5000 and 5999 ms.
		drag(trim.findViewById(R.id.right_pointer), -width / 5);
		drag(trim.findViewById(R.id.left_pointer), width);
		assertEquals("00:05", text(trim, R.id.total_time));
		trim.findViewById(R.id.id_title_fun_txt).performClick();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		long clip = next.getLongExtra("end", 0) - next.getLongExtra("start", 0);
		assertTrue(String.valueOf(clip), clip >= 5000 && clip < 6000);
	}

	/** Job 33 with more types than the dialog shows: rows scrolled into view show their own types' selection. */
	@Test
	public void scrolledTypeRowsShowTheirOwnSelection() throws Exception {
		// Starts from the stock seed and appends types 11 to 80 to its "vtype" array, giving more
		// rows than the dialog shows at once.
		JsonObject seed = stockSeed();
		for (int i = 11; i <= 80; i++) {
			JsonObject type = new JsonObject();
			type.addProperty("type", "" + i);
			type.addProperty("name", "类型" + i);
			type.addProperty("color", "#607d8b");
			seed.getAsJsonArray("vtype").add(type);
		}
		startServerWith(seed);
		addVideo("hike.mp4", 60000, 640, 360);
		PublishVideoActivity publish = openPublish(openTrim(openMain(), "01:00"));
		publish.findViewById(R.id.select_type).performClick();
		RecyclerView types = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.type_recycler);
		idleUntil(() -> types.getChildCount() > 0);
		// The first row is tapped. The assertion below expects only rows reading "搞笑" to be
		// selected, so the first row must carry that name.
		types.getChildAt(0).performClick();
		for (int step = 0; step < 40; step++) {
			// Scrolls 40 px at a time for 40 steps so rows are recycled. On every step, each
			// laid-out row must be selected exactly when its own text is that type's.
			types.scrollBy(0, 40);
			for (int i = 0; i < types.getChildCount(); i++) {
				TextView row = (TextView) types.getChildAt(i);
				assertEquals(row.getText().toString(), row.getText().toString().equals("搞笑"), row.isSelected());
			}
		}
	}

	/**
	 * The publishing rules: login, a description and one or two types are required; the server's refusal is shown; with
	 * location off the video is published without a place.
	 */
	@Test
	public void publishRules() throws Exception {
		addVideo("hike.mp4", 60000, 640, 360);
		MainActivity main = openMain();
		PublishVideoActivity publish = openPublish(openTrim(main, "01:00"));
		View upload = publish.findViewById(R.id.upload);

		upload.performClick();
		Dialog prompt = ShadowDialog.getLatestDialog();
		// A logged-out upload shows a login prompt, and its confirm button opens LoginActivity.
		assertEquals("您还没有登录，请登录后再上传视频", ((TextView) prompt.findViewById(R.id.alert_title)).getText().toString());
		prompt.findViewById(R.id.btn_makesure).performClick();
		startNext(LoginActivity.class);

		logIn("13800000001", "abc123");
		upload.performClick();
		assertEquals("请填写描述", ShadowToast.getTextOfLatestToast());
		// A description of only spaces and a newline counts as empty, so it gets the same toast as
		// no description.
		describe(publish, "  \n ");
		upload.performClick();
		assertEquals("请填写描述", ShadowToast.getTextOfLatestToast());
		describe(publish, "山顶的风");
		upload.performClick();
		assertEquals("请选择类型", ShadowToast.getTextOfLatestToast());
		// Tapping a third type is refused with the toast about more than two types.
		chooseTypes(publish, "旅行", "美食", "萌宠");
		assertEquals("选择的类型不能超过两个", ShadowToast.getTextOfLatestToast());
		// The same names are tapped again, since a tap toggles, and the dialog then refuses with
		// its own toast. No service starts in any of these cases.
		chooseTypes(publish, "旅行", "美食", "萌宠");
		assertEquals("请选择视频类型", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		// Saves the current user with a token the server rejects, so publishing gets the
		// login-first toast and still starts no service.
		UserManager.saveUser(UserManager.getUid(), "expired", "小明", "");
		chooseTypes(publish, "美食");
		waitForToast("请先登录");
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		logIn("13800000001", "abc123");
		// With the GPS provider disabled, the upload goes through with longitude and latitude both
		// "0". Types stays "4", the type chosen in the expired attempt.
		shadowOf((LocationManager) publish.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		upload.performClick();
		awaitServiceStarted();
		synchronized (serverState()) {
			Object video = ((Map<?, ?>) serverState("videos")).get(VideoclipApplication.getInstance().getUploadEntity().getVid());
			assertEquals("4", field(video, "types"));
			assertEquals("0", field(video, "longitude"));
			assertEquals("0", field(video, "latitude"));
		}
	}

	/** A clip that can't be transcoded: its message, the centre button back to normal, no share offered. */
	@Test
	public void transcodeFailure() throws Exception {
		File video = addVideo("hike.mp4", 60000, 640, 360);
		MainActivity main = openMain();
		Intent service = publishOneMinute(main, "13800000001", "山顶的风", "旅行");
		// Deleting the source video after publishing makes the service's transcode fail. The
		// failure toast shows, the centre button returns to model 0 and no share dialog opens.
		assertTrue(video.delete());
		startService(service);
		waitForToast("转码失败");
		assertEquals(0, ((ArcImageView) main.findViewById(R.id.select_video)).getModel());
		assertFalse(ShadowDialog.getLatestDialog() instanceof FullScreenShare);
	}

	/**
	 * A second start while the first clip is in work takes over: one upload, and no failure from a second upload of the
	 * same token. A service destroyed while cutting crashes nothing.
	 */
	@Test
	public void aNewStartTakesOverTheClipInWork() throws Exception {
		addVideo("hike.mp4", 60000, 640, 360);
		MainActivity main = openMain();
		Intent intent = publishOneMinute(main, "13800000001", "山顶的风", "旅行");
		// Started twice with no turn of the main looper between, and a second apart, so each clip has its own file.
		UploadVideoService service = Robolectric.buildService(UploadVideoService.class, intent).create().get();
		service.onStartCommand(intent, 0, 1);
		Thread.sleep(1000);
		service.onStartCommand(intent, 0, 2);
		idleUntil(() -> ShadowDialog.getLatestDialog() instanceof FullScreenShare);
		// Waits until no thread named "FileUploader" is alive, so both uploads are done before the
		// clip file is checked.
		idleUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("FileUploader")));
		idle();
		assertTrue(new File(VideoclipApplication.getInstance().getFilePath()).isFile());

		// A second service is destroyed 100 ms into its cut. The test passes if the destroy and
		// the work it stops throw nothing.
		ServiceController<UploadVideoService> gone = Robolectric.buildService(UploadVideoService.class, intent).create();
		gone.get().onStartCommand(intent, 0, 1);
		Thread.sleep(100);
		gone.destroy();
	}

	/** An upload the cloud refuses: its message, the cut clip removed, and the failure reported to the server. */
	@Test
	public void uploadFailure() throws Exception {
		addVideo("hike.mp4", 60000, 640, 360);
		MainActivity main = openMain();
		Intent service = publishOneMinute(main, "13800000001", "山顶的风", "旅行");
		String vid = VideoclipApplication.getInstance().getUploadEntity().getVid();
		synchronized (serverState()) {
			((Map<?, ?>) serverState("uploadTokens")).clear();
		}
		startService(service);
		File clip = new File(VideoclipApplication.getInstance().getFilePath());
		waitForToast("上传失败，网络有问题");
		assertFalse(clip.exists());
		assertEquals(0, ((ArcImageView) main.findViewById(R.id.select_video)).getModel());
		// The failure report must carry "10001", "1", this upload's vid, and a message containing
		// "bad token".
		idleUntil(() -> {
			synchronized (serverState()) {
				for (Object report : (List<?>) serverState("reports")) {
					String[] r = (String[]) report;
					if ("10001".equals(r[0]) && "1".equals(r[1]) && vid.equals(r[2]) && r[3].contains("bad token")) {
						return true;
					}
				}
				return false;
			}
		});
	}

	// ---- the way a user goes ----

	/** The centre button of MainActivity opens the gallery; waits until its videos are listed. */
	private static SelectVideoActivity openGallery(MainActivity main) {
		main.findViewById(R.id.select_video).performClick();
		SelectVideoActivity select = startNext(SelectVideoActivity.class);
		RecyclerView list = (RecyclerView) select.findViewById(R.id.recycler_view);
		idleUntil(() -> list.getChildCount() > 0);
		return select;
	}

	/**
	 * Taps the first laid-out video row whose texts contain the length string. Only rows that
	 * exist as children are searched, and the error lists what was visible.
	 */
	private static void tapVideo(SelectVideoActivity select, String length) {
		RecyclerView list = (RecyclerView) select.findViewById(R.id.recycler_view);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (visibleTexts(list.getChildAt(i)).contains(length)) {
				list.getChildAt(i).performClick();
				return;
			}
		}
		throw new AssertionError("no video of " + length + " in " + visibleTexts(list));
	}

	/** From MainActivity to the trim screen of the video of that length, its surfaces created and the video played. */
	private static UploadVideoActivity openTrim(MainActivity main, String length) {
		tapVideo(openGallery(main), length);
		UploadVideoActivity trim = startNext(UploadVideoActivity.class);
		// Robolectric surfaces are never created on their own, so both SurfaceViews get
		// surfaceCreated by hand. The idle that follows lets the whole video play.
		createSurface((SurfaceView) trim.findViewById(R.id.surface_view));
		createSurface((SurfaceView) trim.findViewById(R.id.display_view));
		idle();
		return trim;
	}

	/** Next on the trim screen; waits until the publish screen has made its default cover. */
	private static PublishVideoActivity openPublish(UploadVideoActivity trim) {
		trim.findViewById(R.id.id_title_fun_txt).performClick();
		PublishVideoActivity publish = startNext(PublishVideoActivity.class);
		// The cover is made on a worker thread and then loaded into the cover view (the image loader tags the view).
		View cover = publish.findViewById(R.id.cover_view);
		// The cover view's tag is set only once the image is loaded into it.
		idleUntil(() -> cover.getTag() != null);
		return publish;
	}

	private static void describe(PublishVideoActivity publish, String text) {
		((EditText) publish.findViewById(R.id.descrip)).setText(text);
	}

	/** Opens the type dialog, taps the named types (a second tap deselects) and confirms, which publishes. */
	private static void chooseTypes(PublishVideoActivity publish, String... names) {
		// Rows are matched only among the children laid out now, and every row with the name is
		// tapped. Confirming with type_dimss is what publishes, and the idle runs the publish
		// work.
		publish.findViewById(R.id.select_type).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof UpLoadTypeDialog);
		RecyclerView types = (RecyclerView) dialog.findViewById(R.id.type_recycler);
		idleUntil(() -> types.getChildCount() > 0);
		for (String name : names) {
			for (int i = 0; i < types.getChildCount(); i++) {
				if (name.equals(((TextView) types.getChildAt(i)).getText().toString())) {
					types.getChildAt(i).performClick();
				}
			}
		}
		dialog.findViewById(R.id.type_dimss).performClick();
		idle();
	}

	private static Intent awaitServiceStarted() {
		// The one-element array lets the lambda hand out the intent it got. getNextStartedService
		// consumes it, so each call sees a service start only once.
		Intent[] started = new Intent[1];
		idleUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
		return started[0];
	}

	/** Starts the service the app asked for, as Android would. */
	private static void startService(Intent intent) {
		// create() followed by startCommand(0, 1) calls onCreate and then onStartCommand with
		// flags 0 and start id 1.
		Robolectric.buildService(UploadVideoService.class, intent).create().startCommand(0, 1);
	}

	/** Runs the main looper task by task until the centre button shows that text, collecting the texts it shows. */
	private static List<String> runUntilShown(MainActivity main, String last) {
		List<String> shown = new ArrayList<>();
		shown.add(centreText(main));
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// The looper is run by hand and the work comes from background threads, so a 15 s
		// wall-clock limit fails the test with the texts seen so far. An idle looper is polled
		// every 10 ms.
		long end = System.currentTimeMillis() + 15000;
		while (!shown.get(shown.size() - 1).equals(last)) {
			assertTrue(shown.toString(), System.currentTimeMillis() < end);
			if (looper.isIdle()) {
				sleep(10);
				continue;
			}
			looper.runOneTask();
			String text = centreText(main);
			// Only changes are recorded, so a run of 0%, 0%, 40% is kept as 0%, 40%.
			if (!shown.get(shown.size() - 1).equals(text)) {
				shown.add(text);
			}
		}
		return shown;
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** The percentage the centre button draws, or "" when it draws none. */
	private static String centreText(MainActivity main) {
		View button = main.findViewById(R.id.select_video);
		final String[] drawn = {""};
		// Draws the button into an off-screen canvas whose drawText(String, float, float, Paint)
		// keeps the last text. Other drawText overloads are not caught and leave "".
		button.draw(new Canvas(Bitmap.createBitmap(button.getWidth(), button.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn[0] = text;
			}
		});
		return drawn[0];
	}

	// ---- input ----

	/**
	 * A video in the gallery: a MediaStore row (the provider picks the file's path) and a small MP4 at that path, with
	 * ftyp, then moov with mvhd (ms timescale) and one video trak (tkhd + mdia/hdlr 'vide'), then mdat.
	 */
	private static File addVideo(String name, long durationMs, int width, int height) throws IOException {
		// The DATA column is read back after the insert because the provider, not the test, picks
		// the file's path.
		ContentValues values = new ContentValues();
		values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
		values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
		values.put(MediaStore.Video.Media.RELATIVE_PATH, "DCIM/Camera");
		values.put(MediaStore.Video.Media.DURATION, durationMs);
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
		File file;
		try (Cursor row = resolver.query(uri, new String[] {MediaStore.Video.Media.DATA}, null, null, null)) {
			row.moveToFirst();
			file = new File(row.getString(0));
		}
		ByteArrayOutputStream mvhd = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(mvhd);
		// The mvhd body is version 0: four zero words, a 1000-per-second timescale, the duration
		// in ms, and 80 zero bytes, which make the 100-byte box body.
		d.writeInt(0); // version, flags
		d.writeInt(0); // creation time
		d.writeInt(0); // modification time
		d.writeInt(1000); // timescale
		d.writeInt((int) durationMs);
		d.write(new byte[80]);
		ByteArrayOutputStream tkhd = new ByteArrayOutputStream();
		d = new DataOutputStream(tkhd);
		// The tkhd body is version and flags, then 72 zero bytes for the fields before the size,
		// then width and height in 16.16 fixed point; 640 is written as 640 << 16.
		d.writeInt(0);
		d.write(new byte[72]);
		d.writeInt(width << 16);
		d.writeInt(height << 16);
		ByteArrayOutputStream hdlr = new ByteArrayOutputStream();
		d = new DataOutputStream(hdlr);
		// The hdlr body is version and flags, a zero pre_defined word and the handler type 'vide',
		// then 13 zero bytes for the reserved words and an empty name's terminator.
		d.writeInt(0);
		d.writeInt(0);
		d.writeBytes("vide");
		d.write(new byte[13]);
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			// The ftyp body follows ISO BMFF: a major brand, a four-byte minor version, then
			// compatible brands.
			out.write(box("ftyp", "isom\0\0\2\0isomiso2mp41".getBytes("US-ASCII")));
			out.write(box("moov", box("mvhd", mvhd.toByteArray()),
					box("trak", box("tkhd", tkhd.toByteArray()), box("mdia", box("hdlr", hdlr.toByteArray())))));
			// 8192 zero bytes of media data give the file some size, so the whole box is 8200
			// bytes.
			out.write(box("mdat", new byte[8192]));
		}
		return file;
	}

	/**
	 * Builds an ISO BMFF box: a big-endian int size that counts the 8-byte header, then the
	 * four-letter type, then the concatenated bodies. For example, a 100-byte mvhd body gives a
	 * 108-byte box. writeBytes keeps only each char's low byte, so the type must be ASCII.
	 */
	private static byte[] box(String type, byte[]... bodies) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] b : bodies) {
			body.write(b);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(8 + body.size());
		d.writeBytes(type);
		body.writeTo(d);
		return out.toByteArray();
	}

	// ---- views ----

	private static void createSurface(SurfaceView view) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		// Callbacks are called on a copy of the list, so a callback that registers or removes one
		// does not break the loop.
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
	}

	/** A finger put on the view and moved dx to the side. */
	private static void drag(View view, int dx) {
		long t = SystemClock.uptimeMillis();
		// The events are dispatched straight to the view, so x and y are in its own coordinates.
		// The finger goes down at (4, 10), moves dx, and lifts there, all at one timestamp.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 4, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 4 + dx, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 4 + dx, 10, 0));
	}

	/** A finger put on the view at x and slid there. */
	/** Logs in, trims the 01:00 gallery video, describes it, picks one type and publishes: the service that the app starts. */
	private static Intent publishOneMinute(MainActivity main, String phone, String title, String type) {
		// Every caller of this helper needs a gallery video exactly 60000 ms long, since the trim
		// screen is opened by "01:00".
		logIn(phone, "abc123");
		PublishVideoActivity publish = openPublish(openTrim(main, "01:00"));
		describe(publish, title);
		chooseTypes(publish, type);
		return awaitServiceStarted();
	}

	private static void touch(View view, int x, boolean slide) {
		long t = SystemClock.uptimeMillis();
		// Without slide, the down is at x. With slide, the down is at x = 0 and a move carries it
		// to x, so only the move puts the finger on the target.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, slide ? 0 : x, 10, 0));
		if (slide) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 10, 0));
	}

	private static int color(View image) {
		// Reads pixel (1,1) of the view's drawable as an ARGB int. The drawable must be a
		// BitmapDrawable, and the view must be an ImageView.
		return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap().getPixel(1, 1);
	}

	// ---- the server stand-in ----

	/** The colour of the cover the app uploaded for the current upload, as the photo host serves it. */
	private static int uploadedCoverColor() throws IOException {
		String url = VideoclipApplication.getInstance().getUploadEntity().getPicUrl();
		try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
			// ImageIO's getRGB also returns ARGB, so the value compares directly with Android's
			// getPixel.
			return ImageIO.read(response.body().byteStream()).getRGB(1, 1);
		}
	}

	private static Object serverState() throws Exception {
		// The server object is found under the system property "stub.server". Its private "store"
		// field holds the state and is also the lock the synchronized blocks take.
		Object server = System.getProperties().get("stub.server");
		Field store = server.getClass().getDeclaredField("store");
		store.setAccessible(true);
		return store.get(server);
	}

	private static Object serverState(String name) throws Exception {
		return field(serverState(), name);
	}

	private static Object field(Object object, String name) throws Exception {
		// getDeclaredField looks only in the object's own class, so a field declared in a
		// superclass throws NoSuchFieldException.
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}
}
