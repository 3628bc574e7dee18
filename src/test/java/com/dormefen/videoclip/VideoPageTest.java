/*
 * Drives the video screens under Robolectric against the server the tests talk to, opening each
 * screen through startScreen, which records its controller so closeScreens can destroy leftovers
 * in reverse order. Screens are covered and uncovered through leave and backTo in Android's
 * lifecycle order, because nothing runs that lifecycle on its own here. Waiting uses idleUntil
 * with conditions on views, toasts and player state, while idleFor moves the main looper's clock
 * so delayed hides and the media player's scheduled events fire. The players are shared singletons
 * (VideoPlayer, AndroidPlayer), so tests check that a screen hands over the same player or
 * releases it.
 */
package com.dormefen.videoclip;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dormefen.videoclip.api.UserRequest;
import com.dormefen.videoclip.api.VideoRequest;
import com.dormefen.videoclip.entity.Result;
import com.dormefen.videoclip.entity.VideoPlayEntity;
import com.dormefen.videoclip.player.AndroidPlayer;
import com.dormefen.videoclip.player.VideoPlayer;
import com.dormefen.videoclip.ui.ExpendVideoActivity;
import com.dormefen.videoclip.ui.MineDetailActivity;
import com.dormefen.videoclip.ui.MineVideoActivity;
import com.dormefen.videoclip.ui.VideoFullActivity;
import com.dormefen.videoclip.ui.VideoPlayActivity;
import com.dormefen.videoclip.util.AppConfig;
import com.dormefen.videoclip.view.VideoView;
import com.dormefen.videoclip.wxapi.WXEntryActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The video page (jobs 11–17): VideoPlayActivity opened from the hot feed, with the ijkplayer stand-in, comments,
 * likes, follows, WeChat sharing, the owner's delete, the full-screen player, and the expanded player on Android's
 * MediaPlayer.
 */
public class VideoPageTest extends AppTestBase {

	/** The screens a test opened, destroyed after it as Android does when the task goes. */
	private final List<ActivityController<?>> screens = new ArrayList<>();

	@After
	public void closeScreens() {
		// Walks from the last screen opened to the first, so covering screens go before the ones
		// beneath them.
		for (int i = screens.size() - 1; i >= 0; i--) {
			ActivityController<?> screen = screens.get(i);
			// Screens that leave or backTo already destroyed are skipped.
			if (!screen.get().isDestroyed()) {
				screen.pause().stop().destroy();
			}
		}
	}

	// Job 11
	@Test
	public void playsTheVideoTappedInTheHotFeed() {
		MainActivity main = openMain();
		ActivityController<VideoPlayActivity> page = open(main, "猫咪追激光笔");
		// The first 12 texts are the author row, then the comment header, then the first comment's
		// name and text.
		assertEquals(Arrays.asList("阿杰", "+ 关注", "猫咪追激光笔", "57", "次播放", "2", "赞", "1", "评论", "全部评论",
				"小红", "哈哈哈哈"), listTexts(page.get()).subList(0, 12));
		IjkMediaPlayer player = waitUntilPlaying();

		// A tap on the picture shows the controls; tap asserts play_pause is shown before clicking
		// it.
		tap(page.get(), R.id.video_texture);
		tap(page.get(), R.id.play_pause);
		assertFalse(player.isPlaying());
		assertTrue(page.get().findViewById(R.id.video_start).isShown());
		long pausedAt = player.getCurrentPosition();
		// Two seconds of clock must not move a paused position.
		idleFor(2000);
		assertEquals(pausedAt, player.getCurrentPosition());
		tap(page.get(), R.id.video_start);
		assertTrue(player.isPlaying());

		tap(page.get(), R.id.video_texture);
		// Lets the controls appear before the seek bar is dragged.
		idleFor(100);
		drag((SeekBar) page.get().findViewById(R.id.progress), 0.75f);
		// Runs what the drag posted before the position is read.
		idleFor(0);
		assertTrue(player.isPlaying());
		long position = player.getCurrentPosition();
		// At 0.75 of the track the seek lands between 6.5 s and 7 s, and playback continues from
		// there.
		assertTrue("position " + position, position >= 6500 && position <= 7000);

		// The watch reported when playback started is counted by the server.
		leave(page);
		// Index 3 of the author row is the watch count; the seed's 57 becomes 58.
		assertEquals("58", authorRow(open(main, "猫咪追激光笔").get()).get(3));
	}

	// Job 12
	@Test
	public void aNewCommentAppearsAtTheTop() {
		logIn("13800000002", "abc123");
		MainActivity main = openMain();
		ActivityController<VideoPlayActivity> page = open(main, "猫咪追激光笔");
		comment(page.get(), "好可爱的猫");
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		comment(page.get(), "它追了多久？");
		EditText input = (EditText) page.get().findViewById(R.id.input_ed);
		// A sent comment clears the input.
		assertEquals("", input.getText().toString());
		// Index 7 of the author row is the comment count, 1 in the seed plus 2 new.
		assertEquals("3", authorRow(page.get()).get(7));
		// Row 0 is the author row and row 1 the header, so comments start at 2, newest first.
		assertEquals(Arrays.asList("小红", "它追了多久？"), row(page.get(), 2).subList(0, 2));
		assertEquals(Arrays.asList("小红", "好可爱的猫"), row(page.get(), 3).subList(0, 2));
		assertEquals(Arrays.asList("小红", "哈哈哈哈"), row(page.get(), 4).subList(0, 2));

		leave(page);
		// Reopening reloads from the server, so the order and count shown above were stored there.
		page = open(main, "猫咪追激光笔");
		assertEquals("3", authorRow(page.get()).get(7));
		assertEquals(Arrays.asList("小红", "它追了多久？"), row(page.get(), 2).subList(0, 2));
		assertEquals(Arrays.asList("小红", "好可爱的猫"), row(page.get(), 3).subList(0, 2));
	}

	// Job 13
	@Test
	public void theHeartLikesAndUnlikesWithTheCount() {
		logIn("13800000001", "abc123");
		MainActivity main = openMain();
		ActivityController<VideoPlayActivity> page = open(main, "海边的小吃摊");
		View heart = page.get().findViewById(R.id.btn_add_like);
		assertFalse(heart.isSelected());
		// Index 5 of the author row is the like count.
		assertEquals("0", authorRow(page.get()).get(5));
		heart.performClick();
		// The heart stays unclickable while its request runs, so waiting for it to be clickable
		// again waits for the answer.
		idleUntilClickable(heart);
		assertTrue(heart.isSelected());
		assertEquals("1", authorRow(page.get()).get(5));
		assertEquals("点赞成功", ShadowToast.getTextOfLatestToast());

		leave(page);
		page = open(main, "海边的小吃摊");
		heart = page.get().findViewById(R.id.btn_add_like);
		assertTrue(heart.isSelected());
		assertEquals("1", authorRow(page.get()).get(5));
		// A login elsewhere ends this session: the refused unlike, and later like, move neither heart nor count.
		answer(callback -> new UserRequest().login(0, "13800000001", "abc123", callback), null);
		heart.performClick();
		idleUntilClickable(heart);
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		assertTrue(heart.isSelected());
		assertEquals("1", authorRow(page.get()).get(5));
		// A fresh login gives the app a valid session again, so the next tap goes through.
		logIn("13800000001", "abc123");
		heart.performClick();
		idleUntilClickable(heart);
		assertFalse(heart.isSelected());
		assertEquals("0", authorRow(page.get()).get(5));
		assertEquals("已取消点赞", ShadowToast.getTextOfLatestToast());
		// Ends the session once more; the like that follows is refused and changes nothing.
		answer(callback -> new UserRequest().login(0, "13800000001", "abc123", callback), null);
		heart.performClick();
		idleUntilClickable(heart);
		assertFalse(heart.isSelected());
		assertEquals("0", authorRow(page.get()).get(5));
	}

	// Job 14
	@Test
	public void followsTheAuthorAndOpensTheProfilesFromTheAvatars() {
		logIn("13800000001", "abc123");
		MainActivity main = openMain();
		ActivityController<VideoPlayActivity> page = open(main, "猫咪追激光笔");
		// tapFollow waits for both a new toast and a changed label, so the state below is the
		// server's answer.
		tapFollow(page.get());
		assertEquals("已关注", authorRow(page.get()).get(1));
		assertEquals("关注成功", ShadowToast.getTextOfLatestToast());
		tapFollow(page.get());
		assertEquals("+ 关注", authorRow(page.get()).get(1));
		assertEquals("取消关注成功", ShadowToast.getTextOfLatestToast());
		// The third tap follows again, so the profile opened next must show the author as
		// followed.
		tapFollow(page.get());

		// The page lets the shared player go before the profile opens.
		firstRow(page.get()).findViewById(R.id.author_icon).performClick();
		assertNull(VideoPlayer.instance);
		ActivityController<MineDetailActivity> profile = profile(page, "阿杰");
		assertEquals("已关注", ((TextView) profile.get().findViewById(R.id.id_title_follow)).getText().toString());
		// Coming back makes the page take the player again and play.
		backTo(page, profile);
		waitUntilPlaying();

		// A commenter's avatar opens that commenter's profile.
		rowView(page.get(), 2).findViewById(R.id.comment_icon).performClick();
		profile(page, "小红");
	}

	// Job 15
	@Test
	public void sharesThePageToWeChatChatAndMoments() {
		MainActivity main = openMain();
		ActivityController<VideoPlayActivity> page = open(main, "狗狗学会握手了");
		tap(page.get(), R.id.share_video);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Logged out and not the owner, the dialog offers only the two share targets and cancel.
		assertEquals(Arrays.asList("微信好友", "朋友圈", "取消"), visibleTexts(dialog.getWindow().getDecorView()));

		dialog.findViewById(R.id.share_friends).performClick();
		// Each share is answered by a WXEntryActivity that closes at once after reading the
		// answer.
		assertTrue(wechatAnswers().isFinishing());
		assertEquals(1, sharesDone());
		dialog.findViewById(R.id.share_timeline).performClick();
		assertTrue(wechatAnswers().isFinishing());
		assertEquals(2, sharesDone());
		// dimiss is the cancel button's id; it dismisses the dialog.
		dialog.findViewById(R.id.dimiss).performClick();
		assertFalse(dialog.isShowing());
	}

	// Job 16
	@Test
	public void fullScreenContinuesTheSamePlayer() {
		MainActivity main = openMain();
		ActivityController<VideoPlayActivity> page = open(main, "海边的小吃摊");
		IjkMediaPlayer player = waitUntilPlaying();
		// Three seconds of play, so a position of at least 3000 in full screen proves playback
		// went on instead of restarting.
		idleFor(3000);

		tap(page.get(), R.id.video_texture);
		tap(page.get(), R.id.fullscreen);
		// Pause, start of the new screen, then stop is the order Android uses when one screen
		// covers another.
		page.pause();
		ActivityController<VideoFullActivity> full = startScreen(VideoFullActivity.class);
		page.stop();
		// The full-screen screen must play on the very player object the page created.
		assertSame(player, VideoPlayer.getInstance().getPlayer());
		assertTrue(player.isPlaying());
		assertTrue(player.getCurrentPosition() >= 3000);
		// No start button means playback did not stop during the switch.
		assertFalse(full.get().findViewById(R.id.video_start).isShown());

		// The back key is sent as a down and an up, the pair a real key press produces.
		full.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		full.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(full.get().isFinishing());
		backTo(page, full);
		assertSame(player, VideoPlayer.getInstance().getPlayer());
		assertTrue(player.isPlaying());

		// In full screen the same button leaves it again.
		tap(page.get(), R.id.video_texture);
		tap(page.get(), R.id.fullscreen);
		page.pause();
		full = startScreen(VideoFullActivity.class);
		page.stop();
		// Shows the controls so the full-screen button can be tapped from inside full screen.
		tap(full.get(), R.id.video_texture);
		tap(full.get(), R.id.fullscreen);
		assertTrue(full.get().isFinishing());
		backTo(page, full);
		assertTrue(player.isPlaying());
	}

	// Job 17
	@Test
	public void expandedPlayerPlaysOnAndroidsMediaPlayer() {
		// With the guide off, the launch goes straight to MainActivity.
		AppConfig.setShowGuide(false);
		launch();
		ActivityController<MainActivity> home = startScreen(MainActivity.class);
		MainActivity main = home.get();
		VideoPlayEntity video = videoInfo("2");
		// ShadowMediaPlayer's MediaInfo takes the duration (42 s) and the preparation delay
		// (none).
		ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(42000, 0);
		// Android's player tells when the first frame is rendered.
		media.scheduleInfoAtOffset(100, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
		// A stall from 30 s to 31 s of playback, checked further below.
		media.scheduleInfoAtOffset(30000, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
		media.scheduleInfoAtOffset(31000, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
		// The shadow player knows only data sources registered this way, so this must happen
		// before the screen sets its source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getUrl()), media);
		// Only VideoView's own full-screen button starts this screen, and the expanded view hides that button.
		main.startActivity(ExpendVideoActivity.createIntent(main, VideoView.V_SHOW_IMG, video));
		final ExpendVideoActivity expanded = startScreen(ExpendVideoActivity.class).get();
		// Without the surface the screen would never hand one to the player.
		surfaceAppears((TextureView) expanded.findViewById(R.id.video_texture));
		// Before play only the duration label is visible, and 42000 ms shows as 00:42.
		assertEquals(Arrays.asList("00:42"), visibleTexts(expanded.getWindow().getDecorView()));
		// Full screen shows no back button, nor the owner's more button (not even while playing, below).
		assertFalse(expanded.findViewById(R.id.btn_video_back).isShown());

		tap(expanded, R.id.video_start);
		// The loader and the cover go once the rendering-start event at 100 ms arrives, which
		// needs clock moves and not just idling.
		playUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !expanded.findViewById(R.id.loading).isShown() && !expanded.findViewById(R.id.thumb_img).isShown();
			}
		});
		MediaPlayer player = AndroidPlayer.getInstance().getMediaPlayer();
		assertTrue(player.isPlaying());
		assertFalse(expanded.findViewById(R.id.video_start).isShown());
		assertFalse(expanded.findViewById(R.id.btn_video_more).isShown());

		// A tap on the picture shows the controls; idleFor(300) lets them appear.
		tap(expanded, R.id.video_container);
		idleFor(300);
		// The expanded view keeps its full-screen button hidden even while the controls show.
		assertFalse(expanded.findViewById(R.id.fullscreen).isShown());
		tap(expanded, R.id.play_pause);
		assertFalse(player.isPlaying());
		tap(expanded, R.id.video_start);
		assertTrue(player.isPlaying());
		// After the resume the bar hides again after 10 s, and a tap on the picture brings it back.
		idleFor(10500);
		assertFalse(expanded.findViewById(R.id.video_bottom).isShown());
		tap(expanded, R.id.video_container);
		idleFor(300);
		assertTrue(expanded.findViewById(R.id.video_bottom).isShown());
		// Half of 42 s is 21000 ms; the 500 ms window allows for play between the seek and the
		// check.
		drag((SeekBar) expanded.findViewById(R.id.progress), 0.5f);
		idleUntil(positionBetween(player, 21000, 21500));

		// A stall from 30 s to 31 s shows the loader, and its end hides it (the player's thread tells the screen).
		idleFor(9000);
		idleUntil(() -> expanded.findViewById(R.id.loading).isShown());
		// Two more seconds pass the 31 s buffering end.
		idleFor(2000);
		idleUntil(() -> !expanded.findViewById(R.id.loading).isShown());
		// Eleven more seconds run past the 42 s end, after which the start button, the cover and
		// the duration label return.
		idleFor(11000);
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return expanded.findViewById(R.id.video_start).isShown();
			}
		});
		assertEquals(Arrays.asList("00:42"), visibleTexts(expanded.getWindow().getDecorView()));
		assertTrue(expanded.findViewById(R.id.thumb_img).isShown());

		// MainActivity goes (Android relaunches it, say) while the video plays again: the player is released. A start on
		// a new screen plays on a new player, before that screen's surface is there.
		tap(expanded, R.id.video_start);
		playUntil(androidPlayerPlays());
		MediaPlayer replay = AndroidPlayer.getInstance().getMediaPlayer();
		main.startActivity(ExpendVideoActivity.createIntent(main, VideoView.V_SHOW_IMG, video));
		ExpendVideoActivity next = startScreen(ExpendVideoActivity.class).get();
		// Destroying the home screen releases the shared player, which the shadow reports as END.
		home.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(replay).getState());
		// The new screen never got a surface, yet its start must still create a player and play.
		tap(next, R.id.video_start);
		playUntil(androidPlayerPlays());
	}

	/** Job 11: playback, and with it the watch report, starts by itself only with the Wi-Fi setting on. */
	@Test
	public void withoutAutoplayTheWatchIsReportedWhenTheStartButtonPlays() {
		// With this setting off, opening a page neither plays nor reports a watch.
		AppConfig.setWifiPlay(false);
		MainActivity main = openMain();
		ActivityController<VideoPlayActivity> page = open(main, "海边的小吃摊");
		// The seed's 19 watches stay unchanged after opening.
		assertEquals("19", authorRow(page.get()).get(3));
		idleFor(1000);
		assertFalse(VideoPlayer.getInstance().getPlayer().isPlaying());
		assertTrue(page.get().findViewById(R.id.video_start).isShown());
		// The cover shows the clip's duration while it waits for the start button.
		assertTrue(visibleTexts(page.get().findViewById(R.id.video_view)).contains("00:27"));
		leave(page);

		page = open(main, "海边的小吃摊");
		assertEquals("19", authorRow(page.get()).get(3));
		tap(page.get(), R.id.video_start);
		waitUntilPlaying();
		leave(page);
		// The watch is reported once the start button plays it: 19 becomes 20.
		assertEquals("20", authorRow(open(main, "海边的小吃摊").get()).get(3));
	}

	/** Job 11: clips over 5 s and up to 60 s loop; a longer one ends on its cover and replays, counting a watch. */
	@Test
	public void shortClipsLoopLongerOnesEndAndReplay() {
		MainActivity main = openMain();
		ActivityController<VideoPlayActivity> page = open(main, "猫咪追激光笔");
		IjkMediaPlayer player = waitUntilPlaying();
		// Twenty seconds would run past the end of a short clip, so still playing means it looped.
		idleFor(20000);
		assertTrue(player.isPlaying());
		assertFalse(page.get().findViewById(R.id.video_start).isShown());
		leave(page);

		page = open(main, "街头吉他弹唱");
		player = waitUntilPlaying();
		// Sixty-two seconds run past the end of a clip longer than 60 s, so it stops on its cover.
		idleFor(62000);
		assertFalse(player.isPlaying());
		assertTrue(page.get().findViewById(R.id.video_start).isShown());
		assertTrue(page.get().findViewById(R.id.thumb_img).isShown());
		tap(page.get(), R.id.video_start);
		assertTrue(player.isPlaying());
		// A replay starts from the beginning and not from the end position.
		assertTrue(player.getCurrentPosition() < 1000);
		// Runs the posted work that hides the cover once playback restarts.
		idleFor(0);
		assertFalse(page.get().findViewById(R.id.thumb_img).isShown());
		leave(page);
		// 8 in the seed, one watch when it first played, one for the replay.
		assertEquals("10", authorRow(open(main, "街头吉他弹唱").get()).get(3));
	}

	/** Job 11: a video that failed to load loads again, and plays, when its page comes back. */
	@Test
	public void aVideoThatFailedToLoadPlaysWhenThePageComesBack() throws Exception {
		// Reaches the server object kept in the system properties, then its private store field
		// and the store's file method, all by reflection.
		Object server = System.getProperties().get("stub.server");
		Field store = server.getClass().getDeclaredField("store");
		store.setAccessible(true);
		Method file = store.getType().getDeclaredMethod("file", String.class);
		file.setAccessible(true);
		File video = (File) file.invoke(store.get(server), "video_5.mp4");
		File away = new File(video.getPath() + ".away");
		// Renaming the clip's file away makes its load fail; the rename back below lets the next
		// load succeed.
		assertTrue(video.renameTo(away));
		ActivityController<VideoPlayActivity> page = open(openMain(), "海边的小吃摊");
		waitForToast("播放失败");
		assertTrue(away.renameTo(video));
		// Pausing and resuming the page is what makes it load the video again.
		page.pause().resume();
		waitUntilPlaying();
	}

	/** Job 11: page 1 holds 20 comments; scrolling to the end loads page 2, and an empty page ends the paging. */
	@Test
	public void commentPagesLoadOnScrollUntilAnEmptyPage() {
		logIn("13800000001", "abc123");
		// 21 comments are one more than a page holds, so a second page with one comment follows.
		for (int i = 1; i <= 21; i++) {
			postComment("6", "第" + i + "条评论");
		}
		MainActivity main = openMain();
		VideoPlayActivity page = open(main, "狗狗学会握手了").get();
		RecyclerView list = (RecyclerView) page.findViewById(R.id.video_recycler_view);
		// 2 top rows (author and header) plus 20 comments plus 1 row at the end make 23.
		assertEquals(2 + 20 + 1, list.getAdapter().getItemCount());
		assertEquals("21", authorRow(page).get(7));

		scrollToEnd(list);
		// Scrolling to the end loads page 2, adding its one comment: 24.
		idleUntil(itemCount(list, 2 + 21 + 1));
		scrollToEnd(list);
		// Page 3 is empty, which adds the no-more-comments row instead of a comment: 25.
		idleUntil(itemCount(list, 2 + 21 + 1 + 1));
		scrollToEnd(list);
		// Counting from the end, the last child comes after the no-more row, which comes after the
		// oldest comment.
		assertEquals(Arrays.asList("小明", "第1条评论"), visibleTexts(list.getChildAt(list.getChildCount() - 3)).subList(0, 2));
		assertEquals(Arrays.asList("暂无更多评论"), visibleTexts(list.getChildAt(list.getChildCount() - 2)));
		idleFor(1000);
		// A further second at the end loads nothing, so paging stopped for good.
		assertEquals(2 + 21 + 1 + 1, list.getAdapter().getItemCount());
	}

	/**
	 * Jobs 12–14: logged out, comment, like and follow ask for a login and change nothing; logged in, an empty
	 * comment is refused by the input and a blank one by the server, and neither is shown.
	 */
	@Test
	public void refusedActionsChangeNothing() {
		MainActivity main = openMain();
		ActivityController<VideoPlayActivity> page = open(main, "猫咪追激光笔");
		View heart = page.get().findViewById(R.id.btn_add_like);
		heart.performClick();
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		assertFalse(heart.isSelected());
		// Cleared so the next assertion cannot pass on the previous toast.
		ShadowToast.reset();
		firstRow(page.get()).findViewById(R.id.btn_add_follow).performClick();
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		comment(page.get(), "路过");
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

		logIn("13800000003", "abc123");
		// The empty text is refused before any request, with its own toast text.
		comment(page.get(), "");
		assertEquals("评论不能为空哦", ShadowToast.getTextOfLatestToast());
		// Blank text passes the input's check and is refused by the server, which answers with a
		// different text.
		comment(page.get(), "   ");
		assertEquals("评论不能为空", ShadowToast.getTextOfLatestToast());

		assertEquals(Arrays.asList("阿杰", "+ 关注", "猫咪追激光笔", "57", "次播放", "2", "赞", "1", "评论"),
				authorRow(page.get()));
		assertEquals(Arrays.asList("小红", "哈哈哈哈"), row(page.get(), 2).subList(0, 2));
		// Row 3 is the no-more-comments row, so no refused comment was added.
		assertEquals(Arrays.asList("暂无更多评论"), row(page.get(), 3));
	}

	/**
	 * Jobs 14, 15: on one's own video there is no follow button and the share dialog offers the delete; the video
	 * then leaves My videos, and the hot feed's stale entry opens on the no-data view.
	 */
	@Test
	public void theOwnerDeletesTheVideo() {
		logIn("13800000003", "abc123");
		final MainActivity main = openMain();
		// The feed has loaded before switching tabs.
		waitForFeedItem(main, "猫咪追激光笔");
		tap(main, R.id.tab_mine);
		// The My videos entry exists only after the tab has been drawn.
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				View entry = main.findViewById(R.id.item_mine_video);
				return entry != null && entry.isShown();
			}
		});
		tap(main, R.id.item_mine_video);
		ActivityController<MineVideoActivity> mine = startScreen(MineVideoActivity.class);
		View item = waitForFeedItem(mine.get(), "猫咪追激光笔");
		waitForFeedItem(mine.get(), "狗狗学会握手了");
		item.performClick();
		mine.pause();
		ActivityController<VideoPlayActivity> page = startScreen(VideoPlayActivity.class);
		mine.stop();
		waitUntilLoaded(page.get());
		// The owner's own page has no follow button, so the title moves up to index 1.
		assertEquals(Arrays.asList("阿杰", "猫咪追激光笔"), authorRow(page.get()).subList(0, 2));

		tap(page.get(), R.id.share_video);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The owner's dialog adds the delete option before cancel.
		assertEquals(Arrays.asList("微信好友", "朋友圈", "删除视频", "取消"), visibleTexts(dialog.getWindow().getDecorView()));
		dialog.findViewById(R.id.share_del).performClick();
		// A successful delete finishes the page.
		waitUntilFinishing(page.get());
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		backTo(mine, page);
		// My videos reloads when it comes back, so the deleted video is gone from it.
		List<String> left = visibleTexts(mine.get().getWindow().getDecorView());
		assertTrue(left.toString(), left.contains("狗狗学会握手了"));
		assertFalse(left.toString(), left.contains("猫咪追激光笔"));
		leave(mine);

		// The discover feed still holds the deleted video, and its page must fall back to the
		// no-data view.
		tap(main, R.id.tab_discover);
		waitForFeedItem(main, "猫咪追激光笔").performClick();
		VideoPlayActivity gone = startScreen(VideoPlayActivity.class).get();
		waitForText(gone, "暂无数据");
		assertEquals("视频不存在或已删除", ShadowToast.getTextOfLatestToast());
		// The no-data view hides the like button, so there is nothing to tap.
		assertFalse(gone.findViewById(R.id.btn_add_like).isShown());
	}

	/** Jobs 11, 13: without the server a like changes nothing and the heart can be tapped again; a page opens empty. */
	@Test
	public void withoutTheServerTheLikeStaysAndThePageShowsNoData() throws Exception {
		logIn("13800000001", "abc123");
		MainActivity main = openMain();
		ActivityController<VideoPlayActivity> page = open(main, "海边的小吃摊");
		// Stopped after the page loaded, so only the like request fails.
		stopServer();
		View heart = page.get().findViewById(R.id.btn_add_like);
		heart.performClick();
		// The heart is unclickable while its request is outstanding, which stops repeated taps.
		assertFalse(heart.isClickable());
		idleUntilClickable(heart);
		// A failed like leaves the heart and the count as they were and makes the heart tappable
		// again.
		assertFalse(heart.isSelected());
		assertEquals("0", authorRow(page.get()).get(5));
		leave(page);

		waitForFeedItem(main, "狗狗学会握手了").performClick();
		VideoPlayActivity empty = startScreen(VideoPlayActivity.class).get();
		waitForText(empty, "暂无数据");
		// The page opened without the server shows no data and no like button.
		assertFalse(empty.findViewById(R.id.btn_add_like).isShown());
	}

	// --- helpers ---

	/** Like startNext, keeping the controller so the test can cover, uncover and finally destroy the screen. */
	private <T extends Activity> ActivityController<T> startScreen(Class<T> expected) {
		// Fails when the app started a different screen than expected.
		Intent intent = nextStarted();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		// setup takes the screen through create, start and resume, as Android would when showing
		// it.
		ActivityController<T> screen = Robolectric.buildActivity(expected, intent).setup();
		// Recorded so closeScreens can destroy it if the test does not.
		screens.add(screen);
		return screen;
	}

	/** Taps the hot-feed item with this title and waits until the page it opens has its detail and comments. */
	private ActivityController<VideoPlayActivity> open(MainActivity main, String title) {
		waitForFeedItem(main, title).performClick();
		ActivityController<VideoPlayActivity> page = startScreen(VideoPlayActivity.class);
		waitUntilLoaded(page.get());
		return page;
	}

	private static void waitUntilLoaded(final VideoPlayActivity page) {
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The comment header appears only once both the detail and the comments have
				// loaded.
				return listTexts(page).contains("全部评论");
			}
		});
	}

	/**
	 * The profile screen the page opened, covering the page, once its header shows the user's name (the name in its
	 * list of videos may come first).
	 */
	private ActivityController<MineDetailActivity> profile(ActivityController<VideoPlayActivity> page, final String name) {
		// Pause, start, stop: the page is covered in Android's order.
		page.pause();
		final ActivityController<MineDetailActivity> profile = startScreen(MineDetailActivity.class);
		page.stop();
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Only the header name counts, because the same name may appear earlier in the
				// profile's video list.
				return name.equals(text(profile.get(), R.id.mine_top_name));
			}
		});
		return profile;
	}

	/** Back from a page: it finishes and is destroyed. */
	private static void leave(ActivityController<? extends Activity> screen) {
		// Back must finish the screen; the lifecycle is then driven by hand, and idleFor(0) runs
		// what it posted.
		screen.get().onBackPressed();
		assertTrue(screen.get().isFinishing());
		screen.pause().stop().destroy();
		idleFor(0);
	}

	/** The finished top screen goes and the one below comes back, in Android's order. */
	private static void backTo(ActivityController<? extends Activity> below, ActivityController<? extends Activity> top) {
		// Top paused, the screen below restarted and resumed, then the top stopped and destroyed.
		top.pause();
		below.restart().resume();
		top.stop().destroy();
		idleFor(0);
	}

	private static View waitForFeedItem(final Activity screen, final String title) {
		// A one-slot array carries the found view out of the anonymous class, which can only read
		// final locals.
		final View[] found = new View[1];
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				found[0] = findItem(screen.getWindow().getDecorView(), title);
				return found[0] != null;
			}
		});
		return found[0];
	}

	/** The shown row of a RecyclerView under root whose texts include text. */
	private static View findItem(View root, String text) {
		// Hidden subtrees are skipped, so only what a user could see is matched.
		if (!root.isShown()) {
			return null;
		}
		// A list's direct children are checked first, so the whole row is returned and not a text
		// view inside it.
		if (root instanceof RecyclerView) {
			RecyclerView list = (RecyclerView) root;
			for (int i = 0; i < list.getChildCount(); i++) {
				if (visibleTexts(list.getChildAt(i)).contains(text)) {
					return list.getChildAt(i);
				}
			}
		}
		// Other groups are searched recursively, which also reaches nested lists.
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				View item = findItem(group.getChildAt(i), text);
				if (item != null) {
					return item;
				}
			}
		}
		return null;
	}

	private static List<String> listTexts(VideoPlayActivity page) {
		return visibleTexts(page.findViewById(R.id.video_recycler_view));
	}

	/** Name, follow button (when shown), title, watches, likes and comments. */
	private static List<String> authorRow(VideoPlayActivity page) {
		// Indexes shift by one when the follow button is hidden, as on the owner's own page.
		return visibleTexts(firstRow(page));
	}

	/** The list row at this position, scrolled into view. */
	private static View rowView(VideoPlayActivity page, int position) {
		RecyclerView list = (RecyclerView) page.findViewById(R.id.video_recycler_view);
		// Scrolling first makes the row laid out, so a view holder exists for it.
		list.scrollToPosition(position);
		idleFor(100);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private static List<String> row(VideoPlayActivity page, int position) {
		return visibleTexts(rowView(page, position));
	}

	private static View firstRow(VideoPlayActivity page) {
		// Child 0 is the author row only while the list is scrolled to the top.
		return ((RecyclerView) page.findViewById(R.id.video_recycler_view)).getChildAt(0);
	}

	private static void tap(Activity screen, int id) {
		View view = screen.findViewById(id);
		// Fails with the view's resource name when the view is not shown.
		assertTrue("not shown: " + screen.getResources().getResourceEntryName(id), view.isShown());
		// performClick returns true only when a click listener ran.
		assertTrue(view.performClick());
		idleFor(0);
	}

	private static void tapFollow(final VideoPlayActivity page) {
		// The label before the click, so the wait can tell when the server's answer changed it.
		final String before = authorRow(page).get(1);
		final int toasts = ShadowToast.shownToastCount();
		firstRow(page).findViewById(R.id.btn_add_follow).performClick();
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The wait needs both a new toast and a new label; either alone can come before
				// the row is redrawn.
				return ShadowToast.shownToastCount() > toasts && !before.equals(authorRow(page).get(1));
			}
		});
	}

	/**
	 * Opens the input from the entry line, types the text and sends it. The input closes again when the keyboard
	 * goes; Robolectric shows none, so a second comment finds it still open.
	 */
	private static void comment(VideoPlayActivity page, String text) {
		// The entry line shows only while the input is closed.
		if (page.findViewById(R.id.video_input).isShown()) {
			tap(page, R.id.video_input);
		}
		((EditText) page.findViewById(R.id.input_ed)).setText(text);
		// Counting toasts instead of reading their text still detects a new toast whose text
		// repeats an earlier one.
		final int toasts = ShadowToast.shownToastCount();
		tap(page, R.id.sent);
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowToast.shownToastCount() > toasts;
			}
		});
	}

	/** A drag on the seek bar to this fraction of its track. */
	private static void drag(SeekBar bar, float fraction) {
		// The track lies between the paddings; with a width of 1000, paddings of 20 and a fraction
		// of 0.75, x = 20 + 960 × 0.75 = 740.
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction;
		float y = bar.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point, 50 ms apart, make a tap that moves the thumb there.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static IjkMediaPlayer waitUntilPlaying() {
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Both the shared player's state and its IjkMediaPlayer must show playback.
				return VideoPlayer.getInstance().getState() == 3 && VideoPlayer.getInstance().getPlayer().isPlaying();
			}
		});
		return VideoPlayer.getInstance().getPlayer();
	}

	/**
	 * Like idleUntil, with the clock moved on 10 ms a round: Android's player (on the app's media thread) tells what
	 * happens at a playback time only once the clock gets there, and idle() moves no clock.
	 */
	private static void playUntil(final Callable<Boolean> condition) {
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Each round that finds the condition false moves the clock 10 ms before trying
				// again.
				if (condition.call()) {
					return true;
				}
				idleFor(10);
				return false;
			}
		});
	}

	private static Callable<Boolean> androidPlayerPlays() {
		// Null before any player has been created, so the check must not fail then.
		return () -> AndroidPlayer.getInstance().getMediaPlayer() != null && AndroidPlayer.getInstance().getMediaPlayer().isPlaying();
	}

	private static Callable<Boolean> positionBetween(final MediaPlayer player, final int from, final int to) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				int position = player.getCurrentPosition();
				return position >= from && position <= to;
			}
		};
	}

	private static void idleUntilClickable(final View view) {
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return view.isClickable();
			}
		});
	}

	private static Callable<Boolean> itemCount(final RecyclerView list, final int count) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getAdapter().getItemCount() == count;
			}
		};
	}

	private static void scrollToEnd(RecyclerView list) {
		// Scrolls to the last adapter position, which is what makes the list ask for the next
		// page.
		list.scrollToPosition(list.getAdapter().getItemCount() - 1);
		idleFor(100);
	}

	/** Runs the main looper with the clock moved on by ms. */
	private static void idleFor(long ms) {
		// Runs the main looper's tasks due within ms, moving its clock as it goes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** WeChat answers a share by starting the app's WXEntryActivity, which reads the answer and closes. */
	private WXEntryActivity wechatAnswers() {
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits for the share's answer to start a screen before building it.
				return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
			}
		});
		return startScreen(WXEntryActivity.class).get();
	}

	/** The shares that WeChat answered as done, as the app logs them. */
	private static int sharesDone() {
		int done = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WeixinShare")) {
			// Only log lines with exactly this message count as done.
			if (item.msg.equals("share succeeded")) {
				done++;
			}
		}
		return done;
	}

	/** The platform hands a TextureView its surface once the view is first drawn; Robolectric draws none. */
	private static void surfaceAppears(TextureView view) {
		// Calls the view's listener directly, so the screen must have set one before this runs.
		view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), view.getWidth(), view.getHeight());
	}

	/** The video's detail as the app's own request reads it. */
	private static VideoPlayEntity videoInfo(String vid) {
		// answer sends the app's own request and returns its Result; the data is read as a
		// VideoPlayEntity.
		return (VideoPlayEntity) answer(callback -> new VideoRequest().getVideoInfo(vid, 0, callback), VideoPlayEntity.class)
				.getData();
	}

	/** Posts a comment as the logged-in user through the app's own request. */
	private static void postComment(String vid, String content) {
		Result result = answer(callback -> new VideoRequest().postComment(vid, 0, content, callback), null);
		// Any code other than 1 fails the test with the server's info text.
		if (result.getCode() != 1) {
			fail(result.getInfo());
		}
	}
}
