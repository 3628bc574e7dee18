/*
 * Drives the registration, phone login, WeChat login, logout and settings screens by clicking
 * views, as a user would. Each screen is built from the intent the app last asked to start,
 * through startNext. Asynchronous server replies are awaited with idleUntil, which runs the main
 * looper. Outcomes are checked through toasts, UserManager's saved uid and the Mine tab's name.
 * The stub server and the logged-in user are global state, and AppTestBase resets the server
 * before every test.
 */
package com.dormefen.videoclip;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dormefen.videoclip.entity.UploadEntity;
import com.dormefen.videoclip.ui.LoginActivity;
import com.dormefen.videoclip.ui.NormalLoginActivity;
import com.dormefen.videoclip.ui.RegisterActivity;
import com.dormefen.videoclip.ui.SettingActivity;
import com.dormefen.videoclip.ui.VideoPlayActivity;
import com.dormefen.videoclip.ui.WebViewActivity;
import com.dormefen.videoclip.util.UserManager;
import com.dormefen.videoclip.util.VideoRecordStore;
import com.dormefen.videoclip.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.WXApiImpl;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 18–22: register, phone login, WeChat login, logout and settings, each from the app's start
 * (MainActivity → Mine tab → LoginActivity …) against the server and WeChat stand-ins.
 */
public class AccountTest extends AppTestBase {

	/**
	 * Job 18: phone, send code (60 s countdown), password, code → logged in; the protocol link. The Mine tab's
	 * page, made for the user before, shows the new one.
	 */
	@Test
	public void registerLogsTheNewUserIn() {
		// The Mine page already exists from the earlier login, so the final check shows that this
		// page updates for the new user.
		MainActivity main = mineShownThenLoggedOut();
		RegisterActivity register = openRegister(openLogin(main));

		register.findViewById(R.id.jump_video).performClick();
		WebViewActivity protocol = startNext(WebViewActivity.class);
		assertEquals("用户协议", text(protocol, R.id.id_title_text));
		assertEquals("http://www.host.example/app/view/protocol",
				shadowOf((WebView) protocol.findViewById(R.id.web_view)).getLastLoadedUrl());

		type(register, R.id.register_number, "13912345678");
		TextView sendCode = (TextView) register.findViewById(R.id.register_get_code);
		sendCode.performClick();
		waitForToastStartingWith("验证码已发送");
		// Keeps only the toast's digits, so the test depends on the toast carrying the code and no
		// other digit.
		String smsCode = ShadowToast.getTextOfLatestToast().replaceAll("\\D", "");
		// The countdown may already have ticked once by the time the toast has been awaited, so
		// either 59 or 60 is accepted.
		assertTrue(sendCode.getText().toString().matches("(59|60)秒后重新获取"));

		type(register, R.id.register_passwd, "newPass88");
		type(register, R.id.register_validate_code, smsCode);
		register.findViewById(R.id.btn_register_finish).performClick();
		// On success the register screen finishes itself, which is the signal for the asserts
		// below.
		waitUntilFinishing(register);
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		assertMineShows(main, "用户5678");

		// Advancing the main looper's clock by a full 60 seconds runs every countdown tick, so the
		// button's label is restored.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals("获取验证码", sendCode.getText().toString());
	}

	/** Job 18's refusals: bad phone (for the code and for registering), bad password, no code, a wrong code. */
	@Test
	public void registerRefusesBadInput() {
		// No user is logged in here, so the final uid check proves that nothing was saved.
		MainActivity main = openMain();
		RegisterActivity register = openRegister(openLogin(main));
		TextView sendCode = (TextView) register.findViewById(R.id.register_get_code);

		// Ten digits, one fewer than the valid number used below.
		type(register, R.id.register_number, "1391234567");
		sendCode.performClick();
		assertEquals("请填写正确的手机号", ShadowToast.getTextOfLatestToast());
		// The label is unchanged, which shows that the local refusal started no countdown.
		assertEquals("获取验证码", sendCode.getText().toString());

		type(register, R.id.register_passwd, "newPass88");
		type(register, R.id.register_validate_code, "123456");
		register.findViewById(R.id.btn_register_finish).performClick();
		// The register button checks the phone again, with its own message.
		assertEquals("请填写正确的手机号码", ShadowToast.getTextOfLatestToast());

		type(register, R.id.register_number, "13912345678");
		// A password that the app's local check rejects, while the phone is now valid.
		type(register, R.id.register_passwd, "pass-88");
		register.findViewById(R.id.btn_register_finish).performClick();
		assertEquals("请填写密码", ShadowToast.getTextOfLatestToast());

		type(register, R.id.register_passwd, "newPass88");
		type(register, R.id.register_validate_code, "");
		register.findViewById(R.id.btn_register_finish).performClick();
		assertEquals("请填写验证码", ShadowToast.getTextOfLatestToast());

		// The code is well-formed but was never sent. Only the server can refuse it, so the toast
		// arrives asynchronously and is awaited by prefix.
		type(register, R.id.register_validate_code, "123456");
		register.findViewById(R.id.btn_register_finish).performClick();
		waitForToastStartingWith("验证码错误");

		assertFalse(register.isFinishing());
		assertEquals("", UserManager.getUid());
	}

	/** Job 19: phone and password → logged in, both login screens closed, the Mine tab shows the user. */
	@Test
	public void phoneLoginLogsIn() {
		MainActivity main = openMain();
		LoginActivity login = openLogin(main);
		NormalLoginActivity phoneLogin = openPhoneLogin(login);

		type(phoneLogin, R.id.login_number, "13800000002");
		type(phoneLogin, R.id.login_passwd, "abc123");
		phoneLogin.findViewById(R.id.btn_login).performClick();
		// Success finishes the phone login screen and also the LoginActivity beneath it.
		waitUntilFinishing(phoneLogin);

		assertTrue(login.isFinishing());
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		// The uid comes from the stub server's seed data for this phone number.
		assertEquals("10002", UserManager.getUid());
		assertMineShows(main, "小红");
	}

	/** Job 19's refusals: a bad phone and an empty password locally, a wrong password by the server. */
	@Test
	public void phoneLoginRefusesBadInput() {
		MainActivity main = openMain();
		NormalLoginActivity phoneLogin = openPhoneLogin(openLogin(main));

		// Starts with 2, so the local check refuses it before any request is sent.
		type(phoneLogin, R.id.login_number, "2380000000");
		type(phoneLogin, R.id.login_passwd, "abc123");
		phoneLogin.findViewById(R.id.btn_login).performClick();
		assertEquals("请填写正确的手机号", ShadowToast.getTextOfLatestToast());

		type(phoneLogin, R.id.login_number, "13800000003");
		type(phoneLogin, R.id.login_passwd, "");
		phoneLogin.findViewById(R.id.btn_login).performClick();
		assertEquals("登陆密码不能为空", ShadowToast.getTextOfLatestToast());

		// Passes the local checks, so only the server's reply can refuse it.
		type(phoneLogin, R.id.login_passwd, "abc124");
		phoneLogin.findViewById(R.id.btn_login).performClick();
		waitForToastStartingWith("手机号或密码错误");

		assertFalse(phoneLogin.isFinishing());
		assertEquals("", UserManager.getUid());
	}

	/**
	 * Job 20: WeChat's answer → token exchange → /app/user/oauth → logged in; the Mine tab shows the new user. All of
	 * it goes over TLS: the server's plain-HTTP side is moved elsewhere first.
	 */
	@Test
	public void wechatLoginLogsIn() throws Exception {
		MainActivity main = mineShownThenLoggedOut();
		stopServer();
		// Restarts the stub server on port 0, where the OS picks a free port, so the proxy port no
		// longer answers plain HTTP. The new server is stored under the same property so that the
		// next test's setup stops it.
		System.getProperties().put("stub.server",
				ClassLoader.getSystemClassLoader().loadClass("stubserver.StubServer").getMethod("start", int.class).invoke(null, 0));
		LoginActivity login = openLogin(main);
		login.findViewById(R.id.wechat_login).performClick();
		// The loading view stays visible while the app waits for WeChat's answer.
		assertEquals(View.VISIBLE, login.findViewById(R.id.id_load_view).getVisibility());

		// Builds WXEntryActivity from the intent the app sent, as if WeChat had answered.
		WXEntryActivity entry = startNext(WXEntryActivity.class);
		waitUntilFinishing(login);
		assertTrue(entry.isFinishing());

		// The server generates the new user's nickname, so only its prefix is known in advance.
		String nickname = UserManager.getUserInfo().getNickname();
		assertTrue(nickname.startsWith("微信用户"));
		assertMineShows(main, nickname);
	}

	/** Job 20's failures: cancelled, denied, and a code the token exchange refuses. */
	@Test
	public void wechatLoginFailureShowsMessage() {
		MainActivity main = openMain();
		LoginActivity login = openLogin(main);

		for (int errCode : new int[] {BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_AUTH_DENIED}) {
			// Clearing toasts means a stale toast from an earlier round cannot satisfy this
			// round's check.
			ShadowToast.reset();
			login.findViewById(R.id.wechat_login).performClick();
			// The app's outgoing intent is reused as WeChat's reply, with the error code added as
			// an extra.
			Intent answer = nextStarted();
			answer.putExtra(WXApiImpl.EXTRA_ERRCODE, errCode);
			// An error code is handled while the activity is set up, with no network call, so the
			// asserts can follow at once.
			Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
			assertEquals("微信登陆失败", ShadowToast.getTextOfLatestToast());
			assertEquals(View.GONE, login.findViewById(R.id.id_load_view).getVisibility());
			assertFalse(login.isFinishing());
		}

		// A code WeChat's token endpoint refuses.
		ShadowToast.reset();
		login.findViewById(R.id.wechat_login).performClick();
		Intent answer = nextStarted();
		answer.putExtra(WXApiImpl.EXTRA_AUTH_CODE, "expired");
		WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
		// The token exchange goes over the network, so the test waits for the entry screen to
		// finish before checking the result.
		waitUntilFinishing(entry);
		assertEquals("微信登陆失败", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, login.findViewById(R.id.id_load_view).getVisibility());
		assertFalse(login.isFinishing());
		assertEquals("", UserManager.getUid());
	}

	/** Job 21: logout clears the user and the history and returns to Discover; a new login shows on Mine. */
	@Test
	public void logoutClearsUserAndHistory() {
		// Logs in through the request API, so the test starts with a saved user and no login
		// screens.
		logIn("13800000001", "abc123");
		MainActivity main = openMain();
		openFirstVideo(main);
		// Opening a video adds it to the history on a worker thread, so the test waits before
		// logging out.
		waitForHistory(1);
		assertMineShows(main, "小明");

		logOut(main);

		assertTrue(main.findViewById(R.id.tab_discover).isSelected());
		assertFalse(main.findViewById(R.id.tab_mine).isSelected());
		assertEquals("", UserManager.getUid());
		List<?> history = VideoRecordStore.getVideoList();
		// A null list and an empty list both count as cleared.
		assertTrue(history == null || history.isEmpty());

		// Mine now asks for a login again; the next user is the one the Mine tab shows.
		NormalLoginActivity phoneLogin = openPhoneLogin(openLogin(main));
		type(phoneLogin, R.id.login_number, "13800000003");
		type(phoneLogin, R.id.login_passwd, "abc123");
		phoneLogin.findViewById(R.id.btn_login).performClick();
		waitUntilFinishing(phoneLogin);
		assertMineShows(main, "阿杰");
	}

	/** Job 21's refusal: no logout while an upload runs. */
	@Test
	public void logoutRefusedWhileUploading() {
		logIn("13800000002", "abc123");
		MainActivity main = openMain();
		SettingActivity settings = openSettings(main);
		// Setting an upload entity marks an upload as in progress. Its field values are not
		// checked by this test.
		VideoclipApplication.getInstance().setUploadEntity(
				new UploadEntity(0, 6000, "/sdcard/clip.mp4", "http://www.host.example/files/c.png", "海边", "1", "", ""));

		settings.findViewById(R.id.logout_user).performClick();
		// Runs the click's posted work so that the refusal dialog exists before it is looked up.
		idle();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertTrue(visibleTexts(dialog.getWindow().getDecorView()).contains("您正在发布视频当中，不允许退出账号！"));
		assertFalse(settings.isFinishing());
		// The user is still the one saved by logIn.
		assertEquals("10002", UserManager.getUid());
	}

	/** Job 22: the version, About, and the Wi-Fi autoplay switch kept across starts and obeyed by the player. */
	@Test
	public void settingsKeepAutoplaySwitch() {
		logIn("13800000003", "abc123");
		MainActivity main = openMain();
		VideoPlayActivity video = openFirstVideo(main);
		// A gone start button means playback began without a tap, which is the autoplay default.
		assertEquals(View.GONE, video.findViewById(R.id.video_start).getVisibility());
		video.finish();

		SettingActivity settings = openSettings(main);
		assertEquals("1.0", text(settings, R.id.version));
		settings.findViewById(R.id.about_us).performClick();
		WebViewActivity about = startNext(WebViewActivity.class);
		assertEquals("关于我们", text(about, R.id.id_title_text));
		assertEquals("http://www.host.example/app/view/about",
				shadowOf((WebView) about.findViewById(R.id.web_view)).getLastLoadedUrl());

		View wifi = settings.findViewById(R.id.setting_wifi_play);
		// Autoplay is on before any change is made.
		assertTrue(wifi.isSelected());
		wifi.performClick();
		assertFalse(wifi.isSelected());
		// Both screens are finished so that the next openMain runs a fresh launch from the
		// launcher.
		settings.finish();
		main.finish();

		// A new start: the switch stays off, and the player waits for the start button.
		MainActivity restarted = openMain();
		assertFalse(openSettings(restarted).findViewById(R.id.setting_wifi_play).isSelected());
		VideoPlayActivity again = openFirstVideo(restarted);
		// With autoplay off, the player shows its start button and thumbnail instead of playing.
		assertEquals(View.VISIBLE, again.findViewById(R.id.video_start).getVisibility());
		assertEquals(View.VISIBLE, again.findViewById(R.id.show_thu_img_container).getVisibility());
	}

	// ---- helpers ----

	/** A seed user's Mine tab shown, then that user logged out in Settings. */
	private static MainActivity mineShownThenLoggedOut() {
		// Logs a user in so the Mine page is built for them, then logs out through Settings.
		// Registration and WeChat tests start from this state.
		logIn("13800000001", "abc123");
		MainActivity main = openMain();
		assertMineShows(main, "小明");
		logOut(main);
		return main;
	}

	private static void logOut(MainActivity main) {
		SettingActivity settings = openSettings(main);
		settings.findViewById(R.id.logout_user).performClick();
		// Logging out finishes the settings screen, so waiting for that confirms the logout
		// completed.
		waitUntilFinishing(settings);
	}

	private static LoginActivity openLogin(MainActivity main) {
		// With no user logged in, the Mine tab starts the login screen instead of showing itself.
		main.findViewById(R.id.tab_mine).performClick();
		return startNext(LoginActivity.class);
	}

	private static NormalLoginActivity openPhoneLogin(LoginActivity login) {
		login.findViewById(R.id.login_btn).performClick();
		return startNext(NormalLoginActivity.class);
	}

	private static RegisterActivity openRegister(LoginActivity login) {
		login.findViewById(R.id.btn_register).performClick();
		return startNext(RegisterActivity.class);
	}

	private static SettingActivity openSettings(MainActivity main) {
		main.findViewById(R.id.tab_mine).performClick();
		// Lets the tab switch's posted work run before the settings button is looked up.
		idle();
		main.findViewById(R.id.mine_setting).performClick();
		return startNext(SettingActivity.class);
	}

	/** Taps the first video of the Discover tab's hot feed and starts the video page it opens. */
	private static VideoPlayActivity openFirstVideo(final MainActivity main) {
		main.findViewById(R.id.tab_discover).performClick();
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				RecyclerView feed = firstFeed(main.findViewById(R.id.root_layout));
				// An item with a click listener has been bound to data, so tapping it opens a
				// video.
				return feed != null && feed.getChildCount() > 0 && feed.getChildAt(0).hasOnClickListeners();
			}
		});
		firstFeed(main.findViewById(R.id.root_layout)).getChildAt(0).performClick();
		final VideoPlayActivity video = startNext(VideoPlayActivity.class);
		// The video page is ready once its loading view is gone.
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return video.findViewById(R.id.id_load_view).getVisibility() == View.GONE;
			}
		});
		return video;
	}

	private static RecyclerView firstFeed(View view) {
		// Skipping invisible subtrees ignores the lists of hidden tabs.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof RecyclerView) {
			return (RecyclerView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Searches depth-first in child order and returns the first visible list it finds.
			for (int i = 0; i < group.getChildCount(); i++) {
				RecyclerView found = firstFeed(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void assertMineShows(final MainActivity main, final String nickname) {
		main.findViewById(R.id.tab_mine).performClick();
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				View name = main.findViewById(R.id.mine_name);
				// isShown also requires every ancestor to be visible, so a name on a hidden page
				// does not count.
				return name != null && name.isShown() && nickname.equals(((TextView) name).getText().toString());
			}
		});
		assertTrue(main.findViewById(R.id.tab_mine).isSelected());
	}

	private static void waitForToastStartingWith(final String prefix) {
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				String toast = ShadowToast.getTextOfLatestToast();
				// Matches by prefix because the rest of the toast's text is not fixed.
				return toast != null && toast.startsWith(prefix);
			}
		});
	}
}
