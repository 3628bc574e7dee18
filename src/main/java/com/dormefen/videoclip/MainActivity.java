/*
 * Runs the main screen, which has a discover tab and a mine tab. Each tab is a fragment added
 * under root_layout and switched with show/hide transactions. Upload progress and results arrive
 * as EventBus events in OnEvent, which drive the select-video button's state and open a share
 * dialog. The current upload's entity and local file live in VideoclipApplication. clearUpload
 * resets both when sharing starts or stops, when the dialog is dismissed, or when the upload
 * fails. onCreate registers for events and restores or creates the fragments; onDestroy releases
 * the player and unregisters.
 */
package com.dormefen.videoclip;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;

import com.dormefen.videoclip.callback.Lifecycle;
import com.dormefen.videoclip.entity.EventEntry;
import com.dormefen.videoclip.player.AndroidPlayer;
import com.dormefen.videoclip.ui.BaseActivity;
import com.dormefen.videoclip.ui.LoginActivity;
import com.dormefen.videoclip.ui.SelectVideoActivity;
import com.dormefen.videoclip.ui.list.MineFragment;
import com.dormefen.videoclip.ui.list.VideoShowFragment;
import com.dormefen.videoclip.util.AppConfig;
import com.dormefen.videoclip.util.AppUtils;
import com.dormefen.videoclip.util.EventBusUtils;
import com.dormefen.videoclip.util.ToastUtil;
import com.dormefen.videoclip.util.UserManager;
import com.dormefen.videoclip.util.WeixinShare;
import com.dormefen.videoclip.view.ArcImageView;
import com.dormefen.videoclip.view.ForceView;
import com.dormefen.videoclip.view.FullScreenShare;
import com.loveplusplus.update.d;

import java.io.File;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity {

	/**
	 * Starts at 0, so the first back press always shows the toast.
	 */
	private long lastBackPressTime;

	ForceView forceView;

	LinearLayout discoverTab, mineTab;

	ArcImageView selectVideoButton;

	VideoShowFragment discoverFragment;

	MineFragment mineFragment;

	/**
	 * 分享视频
	 */
	private void dispatchShare(int type, String scene) {
		// Types 1 and 0 take the same path; any other type is ignored and leaves the upload in
		// place.
		if (type == 1) {
			shareVideo(type, scene);
		} else if (type == 0) {
			shareVideo(type, scene);
		}
	}

	/**
	 * 按分享类型分享视频
	 */
	private void shareVideo(int type, String scene) {
		// Reads picUrl and the description from the shared upload entity, so it must be non-null
		// here. Both lifecycle callbacks call clearUpload, which deletes the local file as soon as
		// sharing starts.
		new WeixinShare(MainActivity.this, type).shareWebpage(new Lifecycle() {
			@Override
			public void onStart() {
				clearUpload();
			}

			@Override
			public void onStop() {
				clearUpload();
			}

		}, VideoclipApplication.getInstance().getUploadEntity().getPicUrl(), scene,
				VideoclipApplication.getInstance().getUploadEntity().getDescrip(),
				VideoclipApplication.getInstance().getUploadEntity().getDescrip());

	}

	/**
	 * 删除分享视频
	 */
	final void clearUpload() {
		// filePath must be set before this runs, because new File throws NullPointerException for
		// a null path.
		File file = new File(VideoclipApplication.getInstance().getFilePath());
		if (file.exists()) {
			file.delete();
		}

		VideoclipApplication.getInstance().setFilePath("");
		VideoclipApplication.getInstance().setUploadEntity(null);
	}

	/**
	 * 监听请求版本更新
	 */
	private void checkForUpdate() {
		// Both config values must be present. The version code must parse as an int, or parseInt
		// throws NumberFormatException. Example: installed 5 and configured "6" makes 5 < 6, so
		// d.a is called.
		if (!TextUtils.isEmpty(AppConfig.getDownloadUrl()) && !TextUtils.isEmpty(AppConfig.getVersionCode())) {
			if (AppUtils.getVersionCode(MainActivity.this) < Integer.parseInt(AppConfig.getVersionCode())) {
				d.a(MainActivity.this, AppConfig.getDownloadUrl(), AppConfig.getUpdateDescription());
			}
		}
	}

	/**
	 * 检查是否登录
	 */
	final boolean isLoggedIn() {
		return !TextUtils.isEmpty(UserManager.getUid());
	}

	private void initDiscoverFragment() {
		// After a recreation the fragment manager has restored both tabs' fragments: reuse them.
		discoverFragment = (VideoShowFragment) getSupportFragmentManager().findFragmentByTag("discover");
		mineFragment = (MineFragment) getSupportFragmentManager().findFragmentByTag("mine");
		// Tab highlight follows the restored discover fragment: if it is hidden, the mine tab is
		// the selected one.
		if (discoverFragment != null) {
			discoverTab.setSelected(!discoverFragment.isHidden());
			mineTab.setSelected(discoverFragment.isHidden());
			return;
		}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// Only the discover fragment is created up front; the mine fragment is added on the first
		// tap of its tab.
		discoverFragment = VideoShowFragment.newInstance();
		transaction.add(R.id.root_layout, discoverFragment, "discover");
		// commitAllowingStateLoss avoids the IllegalStateException a plain commit throws after the
		// state has been saved.
		transaction.commitAllowingStateLoss();
	}

	/**
	 * 接受数据
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void OnEvent(EventEntry event) {
		switch (event.getCode()) {
		// Code 9 switches to the discover tab, the same as tapping it.
		case 9:
			discoverTab.setSelected(true);
			mineTab.setSelected(false);
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.show(discoverFragment);
			if (mineFragment != null) {
				transaction.hide(mineFragment);
			}
			transaction.commitAllowingStateLoss();
			break;
		case 15:
			// Model 1 marks an upload in progress; the button's click handler opens the picker
			// only in model 0.
			selectVideoButton.setModel(1, VideoclipApplication.getInstance().getUploadEntity().getPicUrl());
			break;
		case 16:
			// The payload must hold a Float, because the cast unboxes it. The fraction is scaled
			// to degrees and truncated: 0.25 gives 90, and 0.999 gives 359.64, which becomes 359.
			float degrees = (float) event.getSubscribe() * 360;
			int angle = (int) degrees;
			Log.d("strong", "cirle tmp " + degrees);
			Log.d("strong", "cirle m " + angle);
			selectVideoButton.update(angle);
			break;

		case 17:
			// Code 17 is a finished upload: reset the button, then offer sharing with the scene
			// string from the event.
			selectVideoButton.setModel(0, "");
			String scene = (String) event.getSubscribe();
			FullScreenShare shareDialog = new FullScreenShare(MainActivity.this);
			shareDialog.setOnItemClik(new FullScreenShare.OnItemClik() {

						@Override
						public void onClik(int type) {
							dispatchShare(type, scene);
						}
						@Override
						public void dimiss() {
							// Closing the dialog without choosing also drops the upload and its
							// file.
							clearUpload();
						}
					});
			shareDialog.show();
			break;
		case 18:
			// Code 18 is a failed upload: reset the button, show any message, then discard the
			// upload.
			selectVideoButton.setModel(0, "");
			String error = (String) event.getSubscribe();
			if (!TextUtils.isEmpty(error)) {
				ToastUtil.showToast(MainActivity.this, error);
			}
			clearUpload();
			break;
		}
	}

	@Override
	public void setListeners() {
		// Discover is the initial tab; this matches the fragment added in initDiscoverFragment.
		discoverTab.setSelected(true);
		mineTab.setSelected(false);

		discoverTab.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				discoverTab.setSelected(true);
				mineTab.setSelected(false);
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.show(discoverFragment);
				if (mineFragment != null) {
					transaction.hide(mineFragment);
				}
				transaction.commitAllowingStateLoss();
			}
		});

		mineTab.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a uid the tab does not switch; the login screen opens instead.
				if (!isLoggedIn()) {
					startActivityWithAnimation(new Intent(MainActivity.this, LoginActivity.class), 1);
				} else {
					discoverTab.setSelected(false);
					mineTab.setSelected(true);

					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					if (mineFragment == null) {
						mineFragment = new MineFragment();
						// The "mine" tag is what initDiscoverFragment looks up after a recreation.
						transaction.add(R.id.root_layout, mineFragment, "mine");
					} else {
						transaction.show(mineFragment);
					}

					transaction.hide(discoverFragment);
					transaction.commitAllowingStateLoss();
				}
			}
		});

	}

	@Override
	public void initContent(Bundle savedInstanceState) {
		setContentView(R.layout.activity_main);

		// initDiscoverFragment reads discoverTab and mineTab, so they must be bound here before it
		// runs.
		forceView = (ForceView) findViewById(R.id.force_view);

		discoverTab = (LinearLayout) findViewById(R.id.tab_discover);
		mineTab = (LinearLayout) findViewById(R.id.tab_mine);

		selectVideoButton = (ArcImageView) findViewById(R.id.select_video);
		selectVideoButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (selectVideoButton.getModel() == 0) {
				startActivityWithAnimation(new Intent(MainActivity.this, SelectVideoActivity.class), 1);
				}
			
			}
		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBusUtils.register(MainActivity.this);
		initDiscoverFragment();
		checkForUpdate();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the shared player and drops the event registration made in onCreate.
		AndroidPlayer.getInstance().release();
		EventBusUtils.unregister(MainActivity.this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// Two presses within 2000 ms exit. A press at t shows the toast; another at t+1500
			// exits, while one at t+2500 shows the toast again and restarts the window.
			if (System.currentTimeMillis() - lastBackPressTime > 2000) {
				ToastUtil.showToast(MainActivity.this, "再按一次退出红榜");
				lastBackPressTime = System.currentTimeMillis();
			} else {
				finish();
				// Ends the whole process, not just this activity.
				System.exit(0);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
