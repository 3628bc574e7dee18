/*
 * Drives the app's profile screens end to end under Robolectric against a local HTTP server seeded
 * from JSON: the Mine tab, the profile editor, avatar capture and crop, my videos, follows and
 * fans, and other users' profiles. Each test opens MainActivity, logs in, taps through the real
 * views, then waits on Callable conditions until the asynchronous loads settle. The private
 * helpers locate rows and texts by walking view trees, so the assertions rest on what is shown on
 * screen. The restartServerWith helper and the fans test rebuild the server from stockSeed plus
 * extra rows before the app starts, and the Gallery provider answers MediaStore queries for the
 * gallery pick.
 */
package com.dormefen.videoclip;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormefen.videoclip.ui.CropActivity;
import com.dormefen.videoclip.ui.EditMineActivity;
import com.dormefen.videoclip.ui.FollowAndFansActivity;
import com.dormefen.videoclip.ui.LoginActivity;
import com.dormefen.videoclip.ui.MineDetailActivity;
import com.dormefen.videoclip.ui.MineVideoActivity;
import com.dormefen.videoclip.ui.NormalLoginActivity;
import com.dormefen.videoclip.ui.RecordActivity;
import com.dormefen.videoclip.ui.SettingActivity;
import com.dormefen.videoclip.ui.VideoPlayActivity;
import com.dormefen.videoclip.ui.ViewImageActivity;
import com.dormefen.videoclip.ui.list.MineFragment;
import com.dormefen.videoclip.util.UserManager;
import com.dormefen.videoclip.view.ViewPagerIndicator;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 23-29: the Mine tab, profile editing, the avatar, my videos, follows and fans, other users' profiles.
 */
public class MineTest extends AppTestBase {

	/**
	 * The introduction shown for an empty one, and the text the editor saves when its introduction
	 * is left empty.
	 */
	private static final String PLACEHOLDER = "TA很懒什么都没说";

	/** Job 23: the Mine tab shows my profile from /app/my/info; after logging out, a new login shows the new user. */
	@Test
	public void mineTabShowsTheLoggedInUser() {
		MainActivity main = openMain();
		logInThroughApp(main, "13800000001", "abc123");
		View mine = openMineTab(main);
		assertEquals("小明", text(mine, R.id.mine_name));
		assertEquals("喜欢拍风景", text(mine, R.id.mine_descrip));

		// Logging out from SettingActivity must also deselect the Mine tab, which the assertion
		// after the wait checks.
		mine.findViewById(R.id.mine_setting).performClick();
		SettingActivity setting = startNext(SettingActivity.class);
		setting.findViewById(R.id.logout_user).performClick();
		waitUntilFinishing(setting);
		assertFalse(main.findViewById(R.id.tab_mine).isSelected());

		// The second login runs through the same tab, so the Mine view found before is reused and
		// must refresh to the new user, not keep the old name.
		logInThroughApp(main, "13800000002", "abc123");
		main.findViewById(R.id.tab_mine).performClick();
		// Waits rather than asserts at once because the profile of the second user arrives
		// asynchronously.
		idleUntil(shows(mine, R.id.mine_name, "小红"));
		assertEquals("每天一道菜", text(mine, R.id.mine_descrip));
	}

	/** Job 23: each entry of the Mine tab opens its screen. */
	@Test
	public void mineEntriesOpenTheirScreens() {
		MainActivity main = openMain();
		logIn("13800000001", "abc123");
		View mine = openMineTab(main);

		// Each click is paired with startNext, which takes the next started screen, so the order
		// of clicks must match the order of the checks.
		mine.findViewById(R.id.history).performClick();
		assertEquals("观看历史", text(startNext(RecordActivity.class), R.id.id_title_text));
		mine.findViewById(R.id.item_mine_info).performClick();
		assertEquals("小明", text(startNext(EditMineActivity.class), R.id.nick_name));
		mine.findViewById(R.id.item_mine_video).performClick();
		assertEquals("我的视频", text(startNext(MineVideoActivity.class), R.id.id_title_text));
		mine.findViewById(R.id.mine_follow).performClick();
		assertEquals("我的关注", text(startNext(FollowAndFansActivity.class), R.id.id_title_text));
		mine.findViewById(R.id.mine_fans).performClick();
		assertEquals("我的粉丝", text(startNext(FollowAndFansActivity.class), R.id.id_title_text));
		mine.findViewById(R.id.mine_setting).performClick();
		assertEquals("设置", text(startNext(SettingActivity.class), R.id.id_title_text));
		// The avatar opens the image viewer; only the type of the screen is checked here, the URL
		// is checked by the avatar tests.
		mine.findViewById(R.id.mine_icon).performClick();
		startNext(ViewImageActivity.class);
	}

	/** Job 24: nickname, gender and introduction are saved with /app/my/modifyinfo; the Mine tab shows them, also after a restart. */
	@Test
	public void editedProfileIsSavedAndShown() {
		MainActivity main = openMain();
		logIn("13800000001", "abc123");
		View mine = openMineTab(main);
		EditMineActivity edit = openEdit(mine);
		// Seed user 13800000001 has gender "1", so male starts selected and female does not.
		assertTrue(edit.findViewById(R.id.male).isSelected());
		assertFalse(edit.findViewById(R.id.female).isSelected());
		assertEquals("喜欢拍风景", text(edit, R.id.descrip));

		type(edit, R.id.nick_name, "山里的小明");
		edit.findViewById(R.id.female).performClick();
		type(edit, R.id.descrip, "周末去爬山");
		// The title bar's function text saves the form; the Mine tab must show the new values once
		// the editor finishes.
		edit.findViewById(R.id.id_title_fun_txt).performClick();
		waitUntilFinishing(edit);
		assertEquals("山里的小明", text(mine, R.id.mine_name));
		assertEquals("周末去爬山", text(mine, R.id.mine_descrip));

		// A fresh MainActivity loads the profile again, so the assertions that follow show the
		// values were kept, not only held on screen.
		View again = openMineTab(openMain());
		assertEquals("山里的小明", text(again, R.id.mine_name));
		EditMineActivity reopened = openEdit(again);
		assertTrue(reopened.findViewById(R.id.female).isSelected());
		assertFalse(reopened.findViewById(R.id.male).isSelected());
	}

	/**
	 * Job 25: change avatar → take a photo → the camera writes its picture → CropActivity crops the frame's square
	 * → the upload → saved with the profile; the Mine tab's avatar then opens the uploaded picture.
	 */
	@Test
	public void photoFromTheCameraIsCroppedUploadedAndSaved() throws Exception {
		MainActivity main = openMain();
		logIn("13800000001", "abc123");
		View mine = openMineTab(main);
		EditMineActivity edit = openEdit(mine);

		// Change-avatar shows a bottom sheet; choosing the camera must dismiss it before the
		// capture intent starts.
		edit.findViewById(R.id.change_icon).performClick();
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertTrue(sheet.isShowing());
		sheet.findViewById(R.id.take_pic).performClick();
		assertFalse(sheet.isShowing());
		Intent camera = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The app chooses the output file itself and passes it in EXTRA_OUTPUT; the test writes
		// the picture there as the camera would.
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// A 400 by 300 picture: the crop keeps a square of the shorter side, so the uploaded file
		// is expected to be 300 by 300.
		writePng(new File(output.getPath()), 400, 300);
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);

		String avatar = cropAndSave(edit);
		// The uploaded file name starts with the user's uid 10001; the rest of the name is not
		// fixed, so only the prefix is compared.
		assertTrue(avatar, avatar.startsWith("http://www.host.example/files/avatar_10001_"));
		assertEquals(Arrays.asList(300, 300), pngSize(avatar));

		mine.findViewById(R.id.mine_icon).performClick();
		assertEquals(avatar, startNext(ViewImageActivity.class).getIntent().getStringExtra("picurl"));
		// After a restart the avatar must still open the same URL, which shows it was saved with
		// the profile and not only held in memory.
		View restarted = openMineTab(openMain());
		restarted.findViewById(R.id.mine_icon).performClick();
		assertEquals(avatar, startNext(ViewImageActivity.class).getIntent().getStringExtra("picurl"));
	}

	/** Job 26: my avatar opens full screen; a tap closes it. */
	@Test
	public void avatarOpensFullScreenAndATapClosesIt() {
		MainActivity main = openMain();
		logIn("13800000002", "abc123");
		View mine = openMineTab(main);
		mine.findViewById(R.id.mine_icon).performClick();
		ViewImageActivity viewer = startNext(ViewImageActivity.class);
		// Seed user 10002 has a fixed avatar URL, so the exact string can be compared.
		assertEquals("http://www.host.example/files/avatar_10002.png", viewer.getIntent().getStringExtra("picurl"));
		View image = viewer.findViewById(R.id.img);
		View window = viewer.getWindow().getDecorView();
		// The viewer fills the window: the image view has the same width and height as the decor
		// view.
		assertEquals(window.getWidth(), image.getWidth());
		assertEquals(window.getHeight(), image.getHeight());
		image.performClick();
		assertTrue(viewer.isFinishing());
	}

	/** Job 27: my videos page by 20 from /app/my/video; a tap plays one; deleting it there takes it off the grid. */
	@Test
	public void myVideosPageThroughPlayAndLoseADeletedOne() throws Exception {
		// Adds 23 videos of 小明 (vids 101 to 123), so with his videos from the usual seed the grid
		// holds 25: a first page of 20, then 5 more.
		restartServerWith(23, 0);
		MainActivity main = openMain();
		logIn("13800000001", "abc123");
		View mine = openMineTab(main);
		mine.findViewById(R.id.item_mine_video).performClick();
		MineVideoActivity videos = startNext(MineVideoActivity.class);
		final RecyclerView grid = (RecyclerView) videos.findViewById(R.id.m_recycler_view);
		// contentRows counts rows besides the footer, so 20 means an adapter count of 21; the
		// newest upload, 我的视频23, is on the first page.
		idleUntil(contentRows(grid, 20));
		assertTrue(visibleTexts(grid).contains("我的视频23"));

		// Scrolling to the footer asks for the next page; after it the grid holds 25 rows, and the
		// second scroll brings the last of them into view.
		grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
		idleUntil(contentRows(grid, 25));
		grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
		idle();
		assertTrue(visibleTexts(grid).contains("山顶看日出"));

		grid.scrollToPosition(0);
		idle();
		// Scrolls back first because row only finds visible views and the first video is off
		// screen after the scrolls above.
		row(grid, "我的视频23").performClick();
		final VideoPlayActivity play = startNext(VideoPlayActivity.class);
		// Video 23 was given vid 100 + 23, so the play screen receives "123".
		assertEquals("123", play.getIntent().getStringExtra("vid"));
		waitForText(play, "我的视频23");
		// Delete sits in the share dialog; a successful delete finishes the player and toasts, and
		// the grid must then drop the row, from 25 to 24.
		play.findViewById(R.id.share_video).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.share_del).performClick();
		waitUntilFinishing(play);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		idleUntil(contentRows(grid, 24));
		assertFalse(visibleTexts(grid).contains("我的视频23"));
		assertTrue(visibleTexts(grid).contains("我的视频22"));

		// Restored from its saved state, the screen shows its grid once.
		Bundle state = new Bundle();
		// Builds a second instance only to capture a saved state bundle; the restored instance
		// must attach its grid once, not once per creation.
		Robolectric.buildActivity(MineVideoActivity.class, videos.getIntent()).setup().pause().stop().saveInstanceState(state);
		MineVideoActivity restored = Robolectric.buildActivity(MineVideoActivity.class, videos.getIntent()).setup(state).get();
		assertEquals(1, ((ViewGroup) restored.findViewById(R.id.container)).getChildCount());
	}

	/** Job 28: my fans and follows with their follow buttons; an avatar opens that user's profile. */
	@Test
	public void followsAndFansFollowUnfollowAndOpenProfiles() {
		MainActivity main = openMain();
		logIn("13800000001", "abc123");
		View mine = openMineTab(main);
		mine.findViewById(R.id.mine_fans).performClick();
		FollowAndFansActivity fans = startNext(FollowAndFansActivity.class);
		RecyclerView list = (RecyclerView) fans.findViewById(R.id.m_recycler_view);
		// The seed gives 10001 two fans: 小红, who is also followed back, and 阿杰, who is not.
		idleUntil(contentRows(list, 2));
		assertEquals("已关注", text(row(list, "小红"), R.id.follow_follow));
		assertTrue(row(list, "小红").findViewById(R.id.follow_follow).isSelected());
		assertEquals("+ 关注", text(row(list, "阿杰"), R.id.follow_follow));
		assertFalse(row(list, "阿杰").findViewById(R.id.follow_follow).isSelected());

		// Each tap flips the button once the server answers, so the test waits for the new text
		// before the next tap.
		row(list, "阿杰").findViewById(R.id.follow_follow).performClick();
		idleUntil(rowShows(list, "阿杰", "已关注"));
		row(list, "小红").findViewById(R.id.follow_follow).performClick();
		idleUntil(rowShows(list, "小红", "+ 关注"));
		assertFalse(row(list, "小红").findViewById(R.id.follow_follow).isSelected());
		assertTrue(row(list, "阿杰").findViewById(R.id.follow_follow).isSelected());

		// The follow list now holds only 阿杰: the tap above followed him and the second tap
		// unfollowed 小红.
		mine.findViewById(R.id.mine_follow).performClick();
		FollowAndFansActivity follows = startNext(FollowAndFansActivity.class);
		RecyclerView followList = (RecyclerView) follows.findViewById(R.id.m_recycler_view);
		idleUntil(contentRows(followList, 1));
		View jie = row(followList, "阿杰");
		assertEquals("已关注", text(jie, R.id.follow_follow));
		// The avatar in a row opens that user's profile, and the wait ends when its header shows
		// the name.
		jie.findViewById(R.id.follow_icon).performClick();
		MineDetailActivity profile = startNext(MineDetailActivity.class);
		idleUntil(shows(profile.getWindow().getDecorView(), R.id.mine_top_name, "阿杰"));
	}

	/** Job 28: a page of my fans that failed to come is asked for again on the next scroll. */
	@Test
	public void failedFansPageIsAskedForAgain() throws Exception {
		JsonObject seed = stockSeed();
		// Adds 22 fans (uids 10011 to 10032) to the two 10001 already has, so the full list holds
		// 24: a page of 20, then 4.
		for (int i = 11; i <= 32; i++) {
			JsonObject fan = new JsonObject();
			fan.addProperty("uid", "100" + i);
			fan.addProperty("nickname", "粉丝" + i);
			fan.addProperty("color", "#607d8b");
			seed.getAsJsonArray("users").add(fan);
			JsonArray follow = new JsonArray();
			follow.add("100" + i);
			follow.add("10001");
			// Each follows pair lists the follower first and the followed user second, here the
			// new fan and 10001.
			seed.getAsJsonArray("follows").add(follow);
		}
		startServerWith(seed);
		MainActivity main = openMain();
		logIn("13800000001", "abc123");
		openMineTab(main).findViewById(R.id.mine_fans).performClick();
		RecyclerView list = (RecyclerView) startNext(FollowAndFansActivity.class).findViewById(R.id.m_recycler_view);
		// Stops the server only after the first page is in, so the request for the second page is
		// the one that fails.
		idleUntil(contentRows(list, 20));
		stopServer();
		list.scrollToPosition(20);
		idle();
		// Gives the failing request time to end off the main looper before the next idle runs its
		// callbacks.
		Thread.sleep(500);
		idle();

		// The restarted server starts again from the seed, so the test logs in again before asking
		// for the page.
		startServerWith(seed);
		logIn("13800000001", "abc123");
		// Scrolling away and back to the footer asks for the second page again; 24 rows show it
		// was requested once more after the failure.
		list.scrollToPosition(0);
		idle();
		list.scrollToPosition(20);
		idleUntil(contentRows(list, 24));
	}

	/** Job 29: another user's profile: header and counts, follow and unfollow, and the pages of videos, follows and fans. */
	@Test
	public void anotherUsersProfileShowsHeaderCountsPagesAndFollows() {
		MainActivity main = openMain();
		logIn("13800000001", "abc123");
		// 阿杰 has no introduction and no gender, so the header shows the profile's default text and
		// hides the gender mark.
		MineDetailActivity profile = openProfileFromHotFeed(main, "阿杰");
		assertEquals("阿杰", text(profile, R.id.mine_top_name));
		assertEquals("这个人很懒，什么也没有留下", text(profile, R.id.mine_top_descrip));
		assertEquals(View.GONE, profile.findViewById(R.id.sex).getVisibility());
		assertEquals("2", text(profile, R.id.mine_top_like));
		// The three tab counts in indicator order: videos, follows and fans; 阿杰 has two videos,
		// follows two users and has no fans yet.
		assertEquals(Arrays.asList("2", "2", "0"), counts(profile));

		ViewPager pager = (ViewPager) profile.findViewById(R.id.id_stickynavlayout_viewpager);
		idleUntil(pageShows(pager, 0, "狗狗学会握手了"));
		assertTrue(pageTexts(pager, 0).contains("猫咪追激光笔"));
		ViewPagerIndicator indicator = (ViewPagerIndicator) profile.findViewById(R.id.id_stickynavlayout_indicator);
		// Tapping the indicator must move the pager and recolour the titles: the selected tab in
		// cfd4545, the others in c333333.
		indicator.getChildAt(1).performClick();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(profile.getResources().getColor(R.color.cfd4545), tabTitle(indicator, 1).getCurrentTextColor());
		assertEquals(profile.getResources().getColor(R.color.c333333), tabTitle(indicator, 0).getCurrentTextColor());
		idleUntil(pageShows(pager, 1, "小明"));
		assertTrue(pageTexts(pager, 1).contains("小红"));
		indicator.getChildAt(2).performClick();
		// Fans is the third tab; with no fans it shows its empty text.
		idleUntil(pageShows(pager, 2, "朋友~发布新的视频,吸引你的粉丝吧"));

		TextView follow = (TextView) profile.findViewById(R.id.id_title_follow);
		assertEquals("+ 关注", follow.getText().toString());
		follow.performClick();
		idleUntil(shows(profile.getWindow().getDecorView(), R.id.id_title_follow, "已关注"));
		assertEquals("关注成功", ShadowToast.getTextOfLatestToast());

		// Opening the profile again shows the follow from above: the fans count is now 1 and the
		// fans page lists 小明.
		MineDetailActivity reopened = openProfileFromHotFeed(main, "阿杰");
		assertEquals(Arrays.asList("2", "2", "1"), counts(reopened));
		ViewPager pages = (ViewPager) reopened.findViewById(R.id.id_stickynavlayout_viewpager);
		idleUntil(pageShows(pages, 2, "小明"));
		TextView again = (TextView) reopened.findViewById(R.id.id_title_follow);
		assertTrue(again.isSelected());
		// The selected button unfollows, and the text returns to the plain follow label.
		again.performClick();
		idleUntil(shows(reopened.getWindow().getDecorView(), R.id.id_title_follow, "+ 关注"));
		assertEquals("取消关注成功", ShadowToast.getTextOfLatestToast());
	}

	// ---- rules and error paths ----

	/**
	 * An empty introduction shows the placeholder, and an editor left empty saves the placeholder; gender "1" selects
	 * male (job 24's test), "2" female and any other value neither.
	 */
	@Test
	public void introductionPlaceholderAndGenderMapping() {
		MainActivity main = openMain();
		// Seed user 13800000003 has an empty introduction and a gender that is neither "1" nor
		// "2".
		logIn("13800000003", "abc123");
		View mine = openMineTab(main);
		assertEquals("阿杰", text(mine, R.id.mine_name));
		assertEquals(PLACEHOLDER, text(mine, R.id.mine_descrip));

		EditMineActivity edit = openEdit(mine);
		assertFalse(edit.findViewById(R.id.male).isSelected());
		assertFalse(edit.findViewById(R.id.female).isSelected());
		// The editor shows the introduction empty even though the Mine tab shows the placeholder.
		assertEquals("", text(edit, R.id.descrip));
		// No field is changed here, yet the save goes through and finishes the editor, unlike the
		// unchanged form of 小红 in the next test.
		edit.findViewById(R.id.id_title_fun_txt).performClick();
		waitUntilFinishing(edit);

		// After saving, the placeholder is the stored introduction, so the editor now shows it as
		// text.
		EditMineActivity reopened = openEdit(openMineTab(openMain()));
		assertEquals(PLACEHOLDER, text(reopened, R.id.descrip));
		assertFalse(reopened.findViewById(R.id.male).isSelected());
		assertFalse(reopened.findViewById(R.id.female).isSelected());
		// Selecting female and saving stores gender "2", checked by the third editor below.
		reopened.findViewById(R.id.female).performClick();
		reopened.findViewById(R.id.id_title_fun_txt).performClick();
		waitUntilFinishing(reopened);

		EditMineActivity third = openEdit(openMineTab(openMain()));
		assertTrue(third.findViewById(R.id.female).isSelected());
		assertFalse(third.findViewById(R.id.male).isSelected());
	}

	/**
	 * An empty nickname is refused, also after a new avatar was uploaded; an unchanged form sends nothing; both keep the
	 * editor open. A cancelled camera opens nothing.
	 */
	@Test
	public void emptyNicknameAndUnchangedFormAreNotSaved() throws Exception {
		MainActivity main = openMain();
		logIn("13800000002", "abc123");
		View mine = openMineTab(main);
		EditMineActivity edit = openEdit(mine);

		// An unchanged form is refused with a toast and the editor stays open.
		edit.findViewById(R.id.id_title_fun_txt).performClick();
		assertEquals("您未修改任何资料", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());

		// An empty nickname is checked before the request is sent, so the refusal comes at once.
		type(edit, R.id.nick_name, "");
		edit.findViewById(R.id.id_title_fun_txt).performClick();
		assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());

		// A cancelled camera opens nothing; with a new avatar uploaded first, the refusal leaves no loading view.
		edit.findViewById(R.id.change_icon).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.take_pic).performClick();
		Intent camera = shadowOf(edit).getNextStartedActivityForResult().intent;
		// Drains the application's queue of started screens, so the assertNull below sees only
		// what the cancelled result starts.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
			// forget the screens started so far
		}
		shadowOf(edit).receiveResult(camera, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// A square 200 by 200 picture, so the crop takes the whole frame.
		writePng(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 200, 200);
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
		CropActivity crop = startNext(CropActivity.class);
		// The crop uploads the avatar before it finishes; the save that follows is still refused
		// for the empty nickname.
		crop.findViewById(R.id.id_title_fun_txt).performClick();
		waitUntilFinishing(crop);
		// Clears the toast from the earlier refusal, so waitForToast waits for a new one.
		ShadowToast.reset();
		edit.findViewById(R.id.id_title_fun_txt).performClick();
		waitForToast("昵称不能为空");
		// The loading view shown during the save must be hidden again after the refusal.
		assertFalse(edit.findViewById(R.id.id_load_view).isShown());
		// A fresh Mine tab still shows the stored name, so nothing was saved.
		assertEquals("小红", text(openMineTab(openMain()), R.id.mine_name));
	}

	/** A picture picked from the gallery (a MediaStore content Uri) goes through the crop too; a cancelled pick opens nothing. */
	@Test
	public void galleryPickIsCroppedAndACancelledPickOpensNothing() throws Exception {
		MainActivity main = openMain();
		logIn("13800000002", "abc123");
		View mine = openMineTab(main);
		EditMineActivity edit = openEdit(mine);

		edit.findViewById(R.id.change_icon).performClick();
		// The gallery choice starts an ACTION_PICK whose data Uri is the images collection to pick
		// from.
		ShadowDialog.getLatestDialog().findViewById(R.id.select_pic).performClick();
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Drains the started screens so the cancelled pick is seen to open no crop.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
			// forget the screens started so far
		}
		shadowOf(edit).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		edit.findViewById(R.id.change_icon).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.select_pic).performClick();
		pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		// A 240 by 360 portrait picture; its shorter side gives a crop of 240 by 240.
		File picture = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "DCIM/portrait.png");
		writePng(picture, 240, 360);
		// A picked item is the collection Uri plus an id; the number 42 is only a row key the
		// provider looks up.
		Uri item = Uri.parse(pick.getData() + "/42");
		// Registers Gallery under the MediaStore authority so the app's query for the picked Uri
		// returns the file path written above.
		Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY).get().put(item, picture.getAbsolutePath());
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(item));

		String avatar = cropAndSave(edit);
		assertEquals(Arrays.asList(240, 240), pngSize(avatar));
	}

	/** A refused upload shows the server's message and saves nothing: the session was replaced by a login elsewhere. */
	@Test
	public void refusedUploadShowsItsMessageAndSavesNothing() throws Exception {
		MainActivity main = openMain();
		logIn("13800000001", "abc123");
		View mine = openMineTab(main);
		EditMineActivity edit = openEdit(mine);
		edit.findViewById(R.id.change_icon).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.take_pic).performClick();
		Intent camera = shadowOf(edit).getNextStartedActivityForResult().intent;
		writePng(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 200, 200);
		shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
		final CropActivity crop = startNext(CropActivity.class);
		crop.findViewById(R.id.id_title_fun_txt).performClick();
		waitUntilFinishing(crop);

		// A second login on the server makes the session the app holds stale, so the save that
		// follows is refused.
		serverLogin("13800000001", "abc123");
		type(edit, R.id.nick_name, "换了头像的小明");
		edit.findViewById(R.id.id_title_fun_txt).performClick();
		waitForToast("请先登录");
		assertFalse(edit.isFinishing());
		// The Mine tab keeps the old name because the refused save changed nothing.
		assertEquals("小明", text(mine, R.id.mine_name));
	}

	/** The follow button is refused while logged out (on the profile and on its list rows) and hidden on my own profile. */
	@Test
	public void followIsRefusedWhileLoggedOutAndHiddenOnMyOwnProfile() {
		MainActivity main = openMain();
		// No login yet: the follow button is shown, and a tap is refused with a toast and leaves
		// the button unselected.
		MineDetailActivity profile = openProfileFromHotFeed(main, "小明");
		TextView follow = (TextView) profile.findViewById(R.id.id_title_follow);
		assertEquals(View.VISIBLE, follow.getVisibility());
		follow.performClick();
		waitForToast("请先登录");
		assertEquals("+ 关注", follow.getText().toString());
		assertFalse(follow.isSelected());

		ViewPager pager = (ViewPager) profile.findViewById(R.id.id_stickynavlayout_viewpager);
		// Jumps to the fans page without animation; 小明's fans include 小红.
		pager.setCurrentItem(2, false);
		idleUntil(pageShows(pager, 2, "小红"));
		// Clears the earlier toast so the wait below needs a new refusal from the row's button.
		ShadowToast.reset();
		View red = row(pagePanel(pager, 2), "小红");
		red.findViewById(R.id.follow_follow).performClick();
		waitForToast("请先登录");
		assertEquals("+ 关注", text(red, R.id.follow_follow));

		// Once logged in as 小明, his own profile hides the follow button.
		logIn("13800000001", "abc123");
		MineDetailActivity mine = openProfileFromHotFeed(main, "小明");
		assertEquals(View.GONE, mine.findViewById(R.id.id_title_follow).getVisibility());
	}

	/** Empty lists show their placeholders: my videos and my follows of a user who has none. */
	@Test
	public void emptyListsShowTheirPlaceholders() throws Exception {
		// No extra videos and one new user, 13800000004, with no videos, follows or fans.
		restartServerWith(0, 1);
		MainActivity main = openMain();
		logIn("13800000004", "abc123");
		View mine = openMineTab(main);
		assertEquals("新来的", text(mine, R.id.mine_name));

		mine.findViewById(R.id.item_mine_video).performClick();
		MineVideoActivity videos = startNext(MineVideoActivity.class);
		// Both empty lists show their own text instead of rows.
		waitForText(videos, "朋友～发布新的视频，吸引你的粉丝吧～");
		mine.findViewById(R.id.mine_follow).performClick();
		FollowAndFansActivity follows = startNext(FollowAndFansActivity.class);
		waitForText(follows, "关注的人会显示这里哦~");
	}

	// ---- helpers ----

	/** Mine tab → login screen → phone login, typed in, as a user does. */
	private static void logInThroughApp(MainActivity main, String phone, String password) {
		// With no login the Mine tab opens LoginActivity instead of showing a profile.
		main.findViewById(R.id.tab_mine).performClick();
		LoginActivity login = startNext(LoginActivity.class);
		login.findViewById(R.id.login_btn).performClick();
		NormalLoginActivity form = startNext(NormalLoginActivity.class);
		type(form, R.id.login_number, phone);
		type(form, R.id.login_passwd, password);
		form.findViewById(R.id.btn_login).performClick();
		// The login form finishes first, then the login screen; both waits are needed before the
		// tab is used again.
		waitUntilFinishing(form);
		waitUntilFinishing(login);
	}

	/** Taps the Mine tab and waits for the profile to load; the tab's view. */
	private static View openMineTab(MainActivity main) {
		main.findViewById(R.id.tab_mine).performClick();
		// Runs the tab's pending work so the fragment exists before the fragment manager is
		// searched.
		idle();
		MineFragment fragment = null;
		// Takes the last MineFragment the activity's fragment manager holds.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof MineFragment) {
				fragment = (MineFragment) f;
			}
		}
		final View view = fragment.getView();
		// The name is filled in once the profile arrives, so an empty name means the load has not
		// finished.
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text(view, R.id.mine_name).length() > 0;
			}
		});
		return view;
	}

	private static EditMineActivity openEdit(View mine) {
		mine.findViewById(R.id.item_mine_info).performClick();
		return startNext(EditMineActivity.class);
	}

	/** Crops with the frame as it is, then saves the profile; the avatar URL the server then holds. */
	private static String cropAndSave(EditMineActivity edit) {
		// Takes the crop the picture result started and confirms its frame unchanged.
		final CropActivity crop = startNext(CropActivity.class);
		crop.findViewById(R.id.id_title_fun_txt).performClick();
		waitUntilFinishing(crop);
		// The screen shows the cropped picture (the centre of the green photo) before it is saved.
		waitUntilShows((ImageView) edit.findViewById(R.id.user_icon), Color.rgb(30, 140, 90));
		// Saving sends the new avatar with the profile; once the editor finishes, UserManager
		// holds the saved values.
		edit.findViewById(R.id.id_title_fun_txt).performClick();
		waitUntilFinishing(edit);
		// The URL of the uploaded picture as saved with the profile, used to fetch the file and to
		// compare with the viewer's extra.
		String avatar = UserManager.getUserInfo().getHeadimgurl();
		assertNotNull(avatar);
		return avatar;
	}

	/** The hot feed's video row by that author → the author's avatar → the profile, loaded. */
	private static MineDetailActivity openProfileFromHotFeed(MainActivity main, String author) {
		// Searches the whole window because the hot feed is a list inside the main screen.
		final View root = main.getWindow().getDecorView();
		waitForText(main, author);
		View item = row(root, author);
		item.findViewById(R.id.item_video_user_icon).performClick();
		final MineDetailActivity profile = startNext(MineDetailActivity.class);
		// Waits for the header name, which the profile fills in after its load.
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text(profile, R.id.mine_top_name).length() > 0;
			}
		});
		return profile;
	}

	/** The counts above the profile's three tabs. */
	private static List<String> counts(MineDetailActivity profile) {
		ViewPagerIndicator indicator = (ViewPagerIndicator) profile.findViewById(R.id.id_stickynavlayout_indicator);
		List<String> counts = new ArrayList<>();
		// Each indicator child is a LinearLayout: child 0 holds the count and child 1 the title.
		for (int i = 0; i < indicator.getChildCount(); i++) {
			counts.add(((TextView) ((LinearLayout) indicator.getChildAt(i)).getChildAt(0)).getText().toString());
		}
		return counts;
	}

	private static TextView tabTitle(ViewPagerIndicator indicator, int tab) {
		// Child 1 of a tab's layout is its title, whose colour marks the selected tab.
		return (TextView) ((LinearLayout) indicator.getChildAt(tab)).getChildAt(1);
	}

	/** The view of the pager's page at that position (FragmentPagerAdapter tags its pages by position). */
	private static View pagePanel(ViewPager pager, int position) {
		// Looks the page up by FragmentPagerAdapter's tag, android:switcher: plus pager id plus
		// position, so it finds pages already created even when they are not the current item.
		Fragment page = ((FragmentActivity) pager.getContext())
				.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
		return page == null ? null : page.getView();
	}

	private static List<String> pageTexts(ViewPager pager, int position) {
		View page = pagePanel(pager, position);
		// A page not created yet gives an empty list, so pageShows keeps waiting instead of
		// failing.
		return page == null ? new ArrayList<String>() : visibleTexts(page);
	}

	private static Callable<Boolean> pageShows(final ViewPager pager, final int position, final String text) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return pageTexts(pager, position).contains(text);
			}
		};
	}

	/** The list row (a RecyclerView's child) that shows the text. */
	private static View row(View root, String text) {
		// Exact text of a visible TextView, depth first, so the first match in tree order wins.
		View found = find(root, text);
		if (found == null) {
			throw new AssertionError("no row shows " + text);
		}
		// Climbs until the parent is the RecyclerView, returning the whole row so views beside the
		// text can be found in it.
		while (!(found.getParent() instanceof RecyclerView)) {
			found = (View) found.getParent();
		}
		return found;
	}

	private static View find(View view, String text) {
		// Hidden and gone subtrees are skipped, so recycled or hidden rows are not matched.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		// The whole text must equal; a row showing only part of it is not matched.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The follow button of the list's row for that user reads so. */
	private static Callable<Boolean> rowShows(final RecyclerView list, final String name, final String button) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Looks the row up on each poll, because the list may rebind or replace its rows
				// while the follow request completes.
				return button.equals(text(row(list, name), R.id.follow_follow));
			}
		};
	}

	/** The list holds that many rows besides its load-more footer. */
	private static Callable<Boolean> contentRows(final RecyclerView list, final int count) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The extra item is the load-more footer: 20 rows mean an adapter count of 21.
				return list.getAdapter().getItemCount() == count + 1;
			}
		};
	}

	private static String text(View root, int id) {
		// Reads the text of a TextView by id under root and fails with a cast error if the view is
		// of another type.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static Callable<Boolean> shows(final View root, final int id, final String text) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(text(root, id));
			}
		};
	}

	/** A picture as a camera or gallery leaves it: a PNG file of that size. */
	private static void writePng(File file, int width, int height) throws Exception {
		// Creates the directory first because a camera output path or the DCIM folder may not
		// exist yet.
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// The whole picture is one green, so any crop of it is the colour cropAndSave waits for.
		bitmap.eraseColor(Color.rgb(30, 140, 90));
		OutputStream out = new FileOutputStream(file);
		try {
			// PNG at quality 100; the quality value does not affect PNG's lossless output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}

	/** Width and height of the PNG the server serves at that URL (from its IHDR chunk). */
	private static List<Integer> pngSize(String url) throws Exception {
		// Fetches the served file to measure the upload as the server stored it.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		DataInputStream in = new DataInputStream(connection.getInputStream());
		try {
			// Skips the 8-byte PNG signature plus the IHDR chunk's 4-byte length and 4-byte type;
			// width and height follow as big-endian ints, which readInt reads.
			in.skipBytes(16);
			return Arrays.asList(in.readInt(), in.readInt());
		} finally {
			in.close();
		}
	}

	/** A login on another device: the server starts a new session, so the app's stored one is stale. */
	private static void serverLogin(String phone, String password) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://www.videoclip.example/app/user/login").openConnection();
		connection.setDoOutput(true);
		// Sends the phone and password as a form-encoded body; calling getOutputStream after
		// setDoOutput makes the request a POST.
		connection.getOutputStream().write(("phone=" + phone + "&password=" + password).getBytes(StandardCharsets.UTF_8));
		assertEquals(200, connection.getResponseCode());
		// Closing the response stream completes the exchange, so the server's new session exists
		// before the app's next request.
		connection.getInputStream().close();
	}

	/**
	 * Restarts the server stand-in from the usual seed plus own data: that many more videos of 小明 (vids 101…,
	 * titles 我的视频1…), and that many users with no videos, follows or fans (13800000004…, 新来的).
	 */
	private void restartServerWith(int moreVideos, int newUsers) throws Exception {
		// stockSeed returns a seed for this run, and the additions go into its videos and users
		// arrays before the server starts.
		JsonObject seed = stockSeed();
		JsonArray videos = seed.getAsJsonArray("videos");
		for (int i = 1; i <= moreVideos; i++) {
			JsonObject v = new JsonObject();
			v.addProperty("vid", String.valueOf(100 + i));
			v.addProperty("uid", "10001");
			v.addProperty("title", "我的视频" + i);
			v.addProperty("types", "1");
			v.addProperty("duration", 5000);
			v.addProperty("width", 160);
			v.addProperty("height", 160);
			v.addProperty("watch", i);
			// Colour per video: for i = 1 the value is #336611, for i = 23 it is #336633.
			v.addProperty("color", "#3366" + (10 + i));
			videos.add(v);
		}
		JsonArray users = seed.getAsJsonArray("users");
		for (int i = 1; i <= newUsers; i++) {
			JsonObject u = new JsonObject();
			// For i = 1 the new user gets uid 10004 and phone 13800000004, following the three
			// users of the usual seed.
			u.addProperty("uid", String.valueOf(10003 + i));
			// Phone is the prefix 1380000000 plus 3 + i as a number, so i = 1 gives 13800000004.
			u.addProperty("phone", "1380000000" + (3 + i));
			u.addProperty("password", "abc123");
			u.addProperty("nickname", "新来的");
			u.addProperty("gender", "0");
			u.addProperty("introduce", "");
			u.addProperty("color", "#607d8b");
			users.add(u);
		}
		startServerWith(seed);
	}

	/** The gallery's MediaStore provider: one picture row per Uri, with its file path in the DATA column. */
	public static class Gallery extends ContentProvider {
		/**
		 * Keyed by the full item Uri, filled by put after the provider is built and registered.
		 */
		private final Map<Uri, String> paths = new HashMap<>();

		void put(Uri uri, String path) {
			paths.put(uri, path);
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Answers every query with the DATA column only, ignoring projection, selection and
			// sort order.
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			// An unknown Uri gives an empty cursor rather than null.
			if (paths.containsKey(uri)) {
				cursor.addRow(new Object[] {paths.get(uri)});
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// Every Uri reports PNG, matching the files writePng writes.
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The tests only read the gallery, so every write operation throws.
			throw new UnsupportedOperationException();
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			throw new UnsupportedOperationException();
		}
	}
}
