/*
 * Holds process-wide state: the user info, the current upload entity and its local file path, tab
 * types and the selected tab. Other code reaches it through the static instance that onCreate
 * sets.
 */
package com.dormefen.videoclip;

import android.app.Application;
import android.content.Context;

import com.dormefen.videoclip.entity.TabTypeEntity;
import com.dormefen.videoclip.entity.UploadEntity;
import com.dormefen.videoclip.entity.UserInfo;

import java.util.List;

public class VideoclipApplication extends Application {

	private static VideoclipApplication instance;

	private UserInfo userInfo;

	private UploadEntity uploadEntity;

	private String filePath;

	private List<TabTypeEntity> tabTypes;

	private int selectedTab = 0;

	public static VideoclipApplication getInstance() {
		// Returns null until onCreate has run.
		return instance;
	}

	public static Context getContext() {
		return instance;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setSelectedTab(int selectedTab) {
		this.selectedTab = selectedTab;
	}

	public void setUploadEntity(UploadEntity uploadEntity) {
		this.uploadEntity = uploadEntity;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setTabTypes(List<TabTypeEntity> tabTypes) {
		this.tabTypes = tabTypes;
	}

	public UploadEntity getUploadEntity() {
		return uploadEntity;
	}

	public List<TabTypeEntity> getTabTypes() {
		return tabTypes;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The crash handler is installed before the instance is published, so a crash in later
		// startup code is still recorded.
		CrashHandler.install();
		instance = this;
	}

}
