/*
 * Drives the app's discover screens end to end under Robolectric against a local server: the hot
 * feed with pull-to-refresh and paging, the follow and channel feeds, the channel dialog, search
 * and the watch history. Each test opens the main screen, waits on `feed` for a page's first load,
 * then acts through touch helpers (`tap`, `drag`, `pull`) or `performClick` and reads results back
 * through `titles`, `visibleTexts` and `scrollToEnd`. Timing rests on `step`, which moves the
 * shadow clock one 16 ms frame and runs what became due, while `settle` and `scrollToEnd` also
 * sleep real time so network replies can arrive. `publish` adds videos over HTTP before or between
 * screens.
 */
package com.dormefen.videoclip;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.TextView;

import com.dormefen.videoclip.ui.MineDetailActivity;
import com.dormefen.videoclip.ui.RecordActivity;
import com.dormefen.videoclip.ui.SearchAcitivity;
import com.dormefen.videoclip.ui.VideoPlayActivity;
import com.dormefen.videoclip.ui.list.HotVideoFragment;
import com.dormefen.videoclip.ui.list.VideoShowFragment;
import com.dormefen.videoclip.util.UserManager;
import com.dormefen.videoclip.view.PtrVideoFrameLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 6-10: the hot feed, the follow and channel feeds, the channel dialog, search and the watch history.
 * The seed has six videos and the feeds ask for 20 a page, so the paging tests publish more through the
 * server's upload endpoints.
 */
public class DiscoverTest extends AppTestBase {

	/**
	 * One client shared by every `publish` call, which talks to the server directly rather than
	 * through the app.
	 */
	private static final OkHttpClient HTTP = new OkHttpClient();
	/**
	 * On-screen texts the tests match exactly: the empty-feed message, the loading footer and the
	 * retry footer.
	 */
	private static final String NO_VIDEOS = "暂无视频数据哦╮(￣▽￣)╭";
	private static final String LOADING = "正在加载...";
	private static final String RETRY = "加载失败，点击重试";

	/** Job 6: page 1 of the hot feed, pull-to-refresh brings a new video, scrolling down brings page 2. */
	@Test
	public void hotFeedRefreshesAndPages() throws Exception {
		// Adds 22 videos on top of the six seeded; the last one published must head the feed.
		publish("13800000002", "滑板练习", 22);
		MainActivity main = openMain();
		RecyclerView list = feed(main, 0);
		assertEquals("滑板练习22", titles(list).get(0));

		// Published after page 1 is shown, so only a refresh can bring it in.
		publish("13800000003", "冲浪", 1);
		pull(main);
		assertEquals(Arrays.asList("冲浪1", "滑板练习22"), titles(list).subList(0, 2));

		// 6 seeded + 22 + 1 = 29 videos, so page 1 holds 20 and page 2 the remaining 9; the last
		// one seen is the oldest seeded video and no loading footer may stay.
		List<String> seen = scrollToEnd(list);
		assertEquals(29, seen.size());
		assertEquals("山顶看日出", seen.get(28));
		assertFalse(visibleTexts(list).contains(LOADING));
	}

	/** Job 7: tab 1 has the videos of the users I follow, a channel tab those of its type. */
	@Test
	public void followAndChannelFeeds() throws Exception {
		logIn("13800000003", "abc123");
		MainActivity main = openMain();
		tab(main, "关注").performClick();
		// Tab 1 is the follow feed; the expected list is exactly what this user follows, with
		// nothing from anyone else.
		assertEquals(Arrays.asList("海边的小吃摊", "街头吉他弹唱", "十分钟番茄炒蛋", "山顶看日出"), scrollToEnd(feed(main, 1)));

		tab(main, "旅行").performClick();
		// Channel pages are numbered after the two fixed tabs, so the third stock channel sits at
		// position 2 + 2 = 4.
		assertEquals(Arrays.asList("海边的小吃摊", "山顶看日出"), scrollToEnd(feed(main, 4)));
	}

	/** Job 8: the more button lists every channel; a tap closes the dialog and jumps to its tab. */
	@Test
	public void channelDialogJumpsToTab() throws Exception {
		MainActivity main = openMain();
		// Waits for the hot feed so the tab strip and the more button are in place before the tap.
		feed(main, 0);
		main.findViewById(R.id.video_tab_more).performClick();
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		RecyclerView grid = (RecyclerView) dialog.findViewById(R.id.tab_recycler);
		// The dialog shows a heading followed by every tab title in strip order.
		assertEquals(Arrays.asList("全部频道", "热门", "关注", "搞笑", "音乐", "旅行", "美食", "萌宠"),
				visibleTexts(dialog.getWindow().getDecorView()));

		child(grid, "美食").performClick();
		idle();
		assertFalse(dialog.isShowing());
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
		// The fourth stock channel lands on page 2 + 3 = 5.
		assertEquals(5, pager.getCurrentItem());
		// The strip must also mark the jumped-to tab through its text colour, not only move the
		// pager.
		assertEquals(0xFFFD4545, tab(main, "美食").getCurrentTextColor());
		assertEquals(Arrays.asList("海边的小吃摊", "十分钟番茄炒蛋"), scrollToEnd(feed(main, 5)));
	}

	/** Job 9: the search bar opens search; a keyword shows its users and videos, which open the profile and the video. */
	@Test
	public void searchShowsUsersAndVideos() throws Exception {
		MainActivity main = openMain();
		feed(main, 0);
		main.findViewById(R.id.search_tab).performClick();
		SearchAcitivity search = startNext(SearchAcitivity.class);
		final RecyclerView users = (RecyclerView) search.findViewById(R.id.search_top_recyclerview);
		final RecyclerView videos = (RecyclerView) search.findViewById(R.id.search_view_bottom);
		type(search, "小");
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Search results arrive asynchronously, so the test waits for the user strip to
				// fill before reading it.
				return users.getChildCount() > 0;
			}
		});
		assertEquals(Arrays.asList("小明", "小红"), visibleTexts(users));
		assertEquals(Arrays.asList("海边的小吃摊"), titles(videos));

		// Each user is drawn (a quarter of the strip) and a finger on it opens the profile.
		View red = child(users, "小红");
		// Integer division on both sides, so a strip width not divisible by four still compares
		// equal.
		assertEquals(users.getWidth() / 4, red.getWidth());
		assertEquals(users.getHeight(), red.getHeight());
		// Sends a real touch through the RecyclerView instead of calling `performClick`, so the
		// item's own touch handling opens the profile.
		tap(users, red);
		waitForText(startNext(MineDetailActivity.class), "每天一道菜");

		item(videos, "海边的小吃摊").performClick();
		VideoPlayActivity play = startNext(VideoPlayActivity.class);
		assertEquals("5", play.getIntent().getStringExtra("vid"));
		waitForText(play, "海边的小吃摊");
	}

	/** Job 10: videos opened from a feed are listed under Mine → history; a tap plays; deleting one drops it. */
	@Test
	public void watchHistory() throws Exception {
		logIn("13800000001", "abc123");
		MainActivity main = openMain();
		RecyclerView list = feed(main, 0);
		// Each `openVideo` consumes the started-activity intent, and `waitForHistory` waits until
		// the store holds that many entries before the next video is opened.
		openVideo(list, "街头吉他弹唱", "4");
		waitForHistory(1);
		openVideo(list, "猫咪追激光笔", "3");
		waitForHistory(2);

		main.findViewById(R.id.tab_mine).performClick();
		idle();
		main.findViewById(R.id.history).performClick();
		RecordActivity history = startNext(RecordActivity.class);
		final RecyclerView records = (RecyclerView) history.findViewById(R.id.m_recycler_view);
		idle();
		// History lists videos in the order they were first watched.
		assertEquals(Arrays.asList("街头吉他弹唱", "猫咪追激光笔"), titles(records));

		records.getChildAt(0).performClick();
		VideoPlayActivity play = startNext(VideoPlayActivity.class);
		assertEquals("4", play.getIntent().getStringExtra("vid"));
		waitForText(play, "街头吉他弹唱");
		play.findViewById(R.id.share_video).performClick();
		// Deleting from the player's share dialog must also update the history list still open
		// behind it, which the wait below polls.
		ShadowDialog.getLatestDialog().findViewById(R.id.share_del).performClick();
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return titles(records).equals(Arrays.asList("猫咪追激光笔"));
			}
		});
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
	}

	/** Job 6's error paths: a failed first page shows the empty view, a failed later page the retry footer, whose tap asks again. */
	@Test
	public void hotFeedLoadFailures() throws Exception {
		// With no server the first page fails and the hot page falls back to its empty view.
		stopServer();
		MainActivity main = openMain();
		feed(main, 0);
		assertTrue(visibleTexts(fragment(main, 0).getView()).contains(NO_VIDEOS));
		// The failure toast must carry the connection error's text; the message is also passed as
		// the assertion text so a mismatch shows it.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("127.0.0.1"));

		startServer();
		// Publishing again after the restart gives the feed a second page to ask for.
		publish("13800000002", "滑板练习", 22);
		main = openMain();
		RecyclerView list = feed(main, 0);
		// Stopping the server after page 1 makes the page-2 request fail while scrolling.
		stopServer();
		scrollToEnd(list);
		assertTrue(visibleTexts(list).contains(RETRY));
		assertFalse(visibleTexts(list).contains(LOADING));

		startServer();
		publish("13800000002", "滑板练习", 22);
		// The footer is the last row on screen once the list is scrolled to its end.
		View retry = list.getChildAt(list.getChildCount() - 1).findViewById(R.id.load_view_state_error);
		retry.performClick();
		List<String> seen = scrollToEnd(list);
		// Both the second-to-last and last published titles must appear, proving the retried page
		// actually loaded.
		assertTrue(seen.toString(), seen.containsAll(Arrays.asList("滑板练习2", "滑板练习1")));
		assertFalse(visibleTexts(list).contains(RETRY));

		// A failed pull-to-refresh closes its header; the retry after it asks for the next page, not page 1 again.
		stopServer();
		// Back to the top so the pull reaches the refresh header rather than scrolling the list.
		list.scrollToPosition(0);
		idle();
		pull(main);
		startServer();
		scrollToEnd(list);
		list.getChildAt(list.getChildCount() - 1).findViewById(R.id.load_view_state_error).performClick();
		scrollToEnd(list);
		// Six seeded videos plus the 22 published make 28 cards, and the footer row adds one; a
		// page-1 reload instead of the next page would change this count.
		assertEquals(28 + 1, list.getAdapter().getItemCount());
	}

	/** Job 7 with more channels than the pager keeps ready: a tap on a far one shows its feed. */
	@Test
	public void farChannelTabShowsItsFeed() throws Exception {
		JsonObject seed = stockSeed();
		JsonArray types = new JsonArray();
		// Twelve extra channels are put ahead of the stock ones, so the stock channels move to
		// pages far past the ones the pager has already built.
		for (int i = 11; i <= 22; i++) {
			JsonObject type = new JsonObject();
			type.addProperty("type", "" + i);
			type.addProperty("name", "频道" + i);
			type.addProperty("color", "#607d8b");
			types.add(type);
		}
		types.addAll(seed.getAsJsonArray("vtype"));
		seed.add("vtype", types);
		startServerWith(seed);
		MainActivity main = openMain();
		feed(main, 0);
		tab(main, "萌宠").performClick();
		// Positions: 0 hot, 1 follow, 2..13 the twelve added, then the five stock channels, so the
		// last one is 2 + 12 + 4 = 18.
		assertEquals(Arrays.asList("狗狗学会握手了", "猫咪追激光笔"), scrollToEnd(feed(main, 18)));
	}

	/** Job 6: the search bar slides away after scrolling down two bar heights; it comes back on scrolling up, or when a swipe stops at the top. */
	@Test
	public void searchBarHidesAndReturns() throws Exception {
		MainActivity main = openMain();
		RecyclerView list = feed(main, 0);
		View bar = main.findViewById(R.id.search_tab);
		int height = bar.getHeight();

		// A finger moving from 300 to 150 scrolls the list down by 150 px, enough to slide the bar
		// fully up by its own height.
		drag(list, 300, 150, 10);
		assertEquals(-height, offset(bar), 0.5f);
		tap(bar);
		// While the bar is slid away, a tap on it must start no activity.
		assertNull(shadowOf(main).getNextStartedActivity());

		// A 50 px scroll up brings the bar back in full.
		drag(list, 150, 200, 10);
		assertEquals(0, offset(bar), 0.5f);

		drag(list, 300, 200, 10);
		assertEquals(-height, offset(bar), 0.5f);
		// One fast 300 px move down flings the list to its top, where the bar must be back and
		// tappable again.
		drag(list, 100, 400, 1);
		assertEquals(0, list.computeVerticalScrollOffset());
		assertEquals(0, offset(bar), 0.5f);
		tap(bar);
		assertEquals(SearchAcitivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** Job 7: selecting the follow tab after the user changed asks for the new user's feed; logged out it shows none. */
	@Test
	public void followTabReloadsWhenUserChanged() throws Exception {
		MainActivity main = openMain();
		tab(main, "关注").performClick();
		feed(main, 1);
		// Logged out, the follow page shows the empty view.
		assertTrue(visibleTexts(fragment(main, 1).getView()).contains(NO_VIDEOS));

		logIn("13800000003", "abc123");
		// Selecting another tab and then follow again is what makes the page notice the user
		// change; the two logins give two different follow lists.
		reselectFollowTab(main);
		assertEquals(Arrays.asList("海边的小吃摊", "街头吉他弹唱", "十分钟番茄炒蛋", "山顶看日出"), scrollToEnd(feed(main, 1)));

		logIn("13800000001", "abc123");
		reselectFollowTab(main);
		assertEquals(Arrays.asList("海边的小吃摊", "十分钟番茄炒蛋"), scrollToEnd(feed(main, 1)));

		UserManager.clearUser();
		reselectFollowTab(main);
		assertTrue(visibleTexts(fragment(main, 1).getView()).contains(NO_VIDEOS));
	}

	/** Job 9's rules: an empty keyword is refused; results come 20 a page until a page is empty; a keyword without match clears them. */
	@Test
	public void searchRefusesEmptyKeywordAndPages() throws Exception {
		publish("13800000002", "滑板练习", 22);
		MainActivity main = openMain();
		feed(main, 0);
		main.findViewById(R.id.search_tab).performClick();
		SearchAcitivity search = startNext(SearchAcitivity.class);
		final View results = search.findViewById(R.id.search_result);
		final RecyclerView videos = (RecyclerView) search.findViewById(R.id.search_view_bottom);

		// A keyword of spaces only is refused with a toast.
		type(search, "  ");
		assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());

		type(search, "滑板");
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !titles(videos).isEmpty();
			}
		});
		List<String> seen = scrollToEnd(videos);
		// 22 matches, 20 a page, so page 2 brings 2 and the next request comes back empty; the
		// last one seen is the first published.
		assertEquals(22, seen.size());
		assertEquals("滑板练习1", seen.get(21));
		assertFalse(visibleTexts(videos).contains(LOADING));

		type(search, "潜水");
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// A keyword with no match must leave no text at all in the results area.
				return visibleTexts(results).isEmpty();
			}
		});
		// After the scrolled results, a keyword with a user and no videos shows the user's strip at the top.
		type(search, "小红");
		idleUntil(() -> visibleTexts(results).contains("小红"));
		// The results area must come back to its top instead of keeping the earlier scroll.
		assertEquals(0, search.findViewById(R.id.search_top_holder).getTop());
	}

	/** Job 10's rules: an empty history says so; a video opened twice is listed once. */
	@Test
	public void historyIsEmptyAtFirstAndKeepsOneEntryPerVideo() throws Exception {
		logIn("13800000001", "abc123");
		MainActivity main = openMain();
		RecyclerView list = feed(main, 0);
		main.findViewById(R.id.tab_mine).performClick();
		idle();
		View history = main.findViewById(R.id.history);
		history.performClick();
		RecordActivity record = startNext(RecordActivity.class);
		// With no history yet, the page shows only its title and the empty message.
		assertEquals(Arrays.asList("观看历史", "暂无观看记录"), visibleTexts(record.getWindow().getDecorView()));

		main.findViewById(R.id.tab_discover).performClick();
		idle();
		openVideo(list, "猫咪追激光笔", "3");
		waitForHistory(1);
		// Opened a second time without waiting, then another video; the history count reaching 2
		// shows the repeat was not added.
		openVideo(list, "猫咪追激光笔", "3");
		openVideo(list, "海边的小吃摊", "5");
		waitForHistory(2);
		main.findViewById(R.id.tab_mine).performClick();
		idle();
		// `history` belongs to the main screen, which stays alive, so the same view can be clicked
		// again.
		history.performClick();
		record = startNext(RecordActivity.class);
		idle();
		assertEquals(Arrays.asList("猫咪追激光笔", "海边的小吃摊"),
				titles((RecyclerView) record.findViewById(R.id.m_recycler_view)));
	}

	// --- helpers ---

	private static void reselectFollowTab(MainActivity main) {
		// Passing through the hot tab makes the follow tab a fresh selection even when it is
		// already selected.
		tab(main, "热门").performClick();
		tab(main, "关注").performClick();
	}

	/** A finger tap in the middle of the view. */
	private static void tap(View view) {
		tap(view, view);
	}

	/** A finger tap in the middle of target, which root hands on to whatever lies under it. */
	private static void tap(View root, View target) {
		long t = SystemClock.uptimeMillis();
		int[] from = new int[2];
		int[] to = new int[2];
		root.getLocationInWindow(from);
		target.getLocationInWindow(to);
		// Coordinates are relative to root: target's offset from root in the window plus half its
		// size, e.g. target at 40 inside root with width 100 gives x = 90.
		float x = to[0] - from[0] + target.getWidth() / 2f;
		float y = to[1] - from[1] + target.getHeight() / 2f;
		// Both events share the same down time; the up event's time is 50 ms later, but the clock
		// itself is not moved.
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/** Taps the feed's card with this title and checks that the video page is asked for with its vid. */
	private static void openVideo(RecyclerView list, String title, String vid) {
		item(list, title).performClick();
		// Reads the next started activity from the application, which also consumes it, so each
		// call sees only its own tap.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(VideoPlayActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(vid, started.getStringExtra("vid"));
	}

	/** The list's item view that shows this text. */
	private static View child(RecyclerView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			// Matches any text anywhere in the row, not only a video title.
			if (visibleTexts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no item " + text + " in " + visibleTexts(list));
	}

	/**
	 * Sets the keyword field, then presses the confirm button the way a user submits a search.
	 */
	private static void type(SearchAcitivity search, String keyword) {
		((EditText) search.findViewById(R.id.search_keyword)).setText(keyword);
		search.findViewById(R.id.search_confirm).performClick();
	}

	/** The feed page at pos, once its first page has come. */
	private static RecyclerView feed(final MainActivity main, final int pos) {
		// A one-element array lets the anonymous callable hand the found fragment back out.
		final HotVideoFragment[] found = new HotVideoFragment[1];
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				found[0] = fragment(main, pos);
				// The page may not exist yet, or may not have a view, while the pager is still
				// building it.
				if (found[0] == null || found[0].getView() == null) {
					return false;
				}
				View loading = found[0].getView().findViewById(R.id.load_view);
				// Done once the loading view is hidden, or when it shows the empty message after a
				// failed or empty first page.
				return loading.getVisibility() != View.VISIBLE || visibleTexts(loading).contains(NO_VIDEOS);
			}
		});
		return (RecyclerView) found[0].getView().findViewById(R.id.m_recycler_view);
	}

	/**
	 * Looks inside the discover fragment's child manager and matches pages by their "pos"
	 * argument; returns null when the pager has not created that page.
	 */
	private static HotVideoFragment fragment(MainActivity main, int pos) {
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof VideoShowFragment) {
				for (Fragment page : f.getChildFragmentManager().getFragments()) {
					if (page instanceof HotVideoFragment && page.getArguments().getInt("pos") == pos) {
						return (HotVideoFragment) page;
					}
				}
			}
		}
		return null;
	}

	/** The tab strip's tab with this title. */
	private static TextView tab(MainActivity main, String title) {
		// The tab strip's first child holds one TextView per tab.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tab)).getChildAt(0);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			TextView tab = (TextView) tabs.getChildAt(i);
			if (tab.getText().toString().equals(title)) {
				return tab;
			}
		}
		throw new AssertionError("no tab " + title);
	}

	/** The titles of the video cards on screen, in layout order. */
	private static List<String> titles(RecyclerView list) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = (TextView) list.getChildAt(i).findViewById(R.id.item_video_des);
			// Footer and placeholder rows have no title view, or an empty or hidden one, so they
			// are skipped.
			if (title != null && title.getVisibility() == View.VISIBLE && title.getText().length() > 0) {
				titles.add(title.getText().toString());
			}
		}
		return titles;
	}

	/** The video card with this title. */
	private static View item(RecyclerView list, String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			// Unlike `titles`, this matches the title whatever its visibility.
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.item_video_des);
			if (t != null && t.getText().toString().equals(title)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no card " + title + " in " + titles(list));
	}

	/**
	 * Scrolls down until the list has stopped growing for three scrolls (a page asked for meanwhile has time to
	 * come); the titles seen on the way, each once, in order.
	 */
	private static List<String> scrollToEnd(RecyclerView list) throws InterruptedException {
		// A LinkedHashSet keeps first-seen order and drops rows seen again on later scrolls; two
		// cards with equal titles are counted once.
		Set<String> seen = new LinkedHashSet<>();
		int still = 0;
		for (int scrolls = 0; still < 3; scrolls++) {
			// 200 scrolls of 150 px are a hard limit, so a list that keeps growing fails instead
			// of looping forever.
			assertTrue("the list does not end", scrolls < 200);
			seen.addAll(titles(list));
			int before = list.computeVerticalScrollOffset();
			list.scrollBy(0, 150);
			// Real sleep so a page requested on another thread has time to answer before the loop
			// idles.
			Thread.sleep(100);
			idle();
			// The counter resets on any movement; three scrolls in a row that leave the offset
			// unchanged end the loop.
			still = list.computeVerticalScrollOffset() == before ? still + 1 : 0;
		}
		seen.addAll(titles(list));
		return new ArrayList<>(seen);
	}

	/** Pulls the feed down past the refresh point, lets go, and waits for the refresh to end. */
	private static void pull(MainActivity main) throws Exception {
		final PtrVideoFrameLayout frame = (PtrVideoFrameLayout) main.findViewById(R.id.refresh_ptr_frame);
		// A 500 px drag down in ten moves pulls the header past its refresh point.
		drag(frame, 100, 600, 10);
		settle(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !frame.isRefreshing();
			}
		});
		// After refreshing ends, another 100 frames let the header animate closed.
		for (int i = 0; i < 100; i++) {
			step();
		}
	}

	/** A finger drag over the view in the given number of moves, then lifted. */
	private static void drag(View view, float fromY, float toY, int moves) {
		// Every event shares this down time; each move advances the clock one frame first, so the
		// listener sees a real velocity.
		long down = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, fromY, 0));
		for (int i = 1; i <= moves; i++) {
			step();
			view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x,
					fromY + (toY - fromY) * i / moves, 0));
		}
		// The finger rests for 20 frames before lifting, then 100 frames let whatever the release
		// started run out.
		for (int i = 0; i < 20; i++) {
			step();
		}
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, toY, 0));
		for (int i = 0; i < 100; i++) {
			step();
		}
	}

	/**
	 * One 16 ms frame: the clock moves on and what is due runs. The refresh frame's scroller posts itself until
	 * its time is up, so idling without moving the clock would never end while it runs.
	 */
	private static void step() {
		ShadowSystemClock.advanceBy(Duration.ofMillis(16));
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// The 500-task cap stops a frame from spinning forever on tasks that keep reposting with
		// no delay.
		for (int i = 0; i < 500 && !looper.isIdle(); i++) {
			looper.runOneTask();
		}
	}

	private static void settle(Callable<Boolean> condition) throws Exception {
		// Wall-clock limit of 15 s; the sleep gives background threads time while the shadow clock
		// advances frame by frame.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			step();
			Thread.sleep(10);
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
		}
	}

	/** How far the view's current animation has moved it down (negative: up). */
	private static float offset(View view) {
		// Without an animation the view is taken as sitting in its laid-out place.
		Animation a = view.getAnimation();
		if (a == null) {
			return 0;
		}
		Transformation t = new Transformation();
		// Samples the animation at the current animation time and reads the vertical translation
		// out of its matrix.
		a.getTransformation(AnimationUtils.currentAnimationTimeMillis(), t);
		float[] m = new float[9];
		t.getMatrix().getValues(m);
		return m[Matrix.MTRANS_Y];
	}

	private static JSONObject post(String url, RequestBody body) throws Exception {
		// Try-with-resources closes the response; the body is read as JSON in every case, whatever
		// the status.
		try (Response r = HTTP.newCall(new Request.Builder().url(url).post(body).build()).execute()) {
			return new JSONObject(r.body().string());
		}
	}

	/** Publishes videos as the user through the server's upload endpoints, titled prefix + 1..count. */
	private static void publish(String phone, String prefix, int count) throws Exception {
		// Logs in as the user to get the uid and uhex that every upload request carries.
		JSONObject user = post("http://www.videoclip.example/app/user/login", new FormBody.Builder()
				.add("phone", phone).add("password", "abc123").build()).getJSONObject("data");
		for (int i = 1; i <= count; i++) {
			// Each video takes two steps: create its record to get a token, then upload a 64-byte
			// file under that token.
			JSONObject upload = post("http://www.videoclip.example/app/upload/video", new FormBody.Builder()
					.add("uid", user.getString("uid")).add("uhex", user.getString("uhex")).add("title", prefix + i)
					.add("types", "1").add("avatar", "http://www.host.example/files/cover_1.png").add("duration", "8000")
					.build()).getJSONObject("data");
			post("http://upload.example/upload", new MultipartBody.Builder().setType(MultipartBody.FORM)
					.addFormDataPart("token", upload.getString("token"))
					.addFormDataPart("file", "clip.mp4", RequestBody.create(MediaType.parse("video/mp4"), new byte[64]))
					.build());
			// Keeps consecutive uploads from sharing a millisecond, so the newest-first order the
			// tests assert is fixed.
			Thread.sleep(2);
		}
	}
}
