package com.dormefen.videoclip;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.dormefen.videoclip.ui.GuidActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * The start (README): the app from its launcher intent against the server stand-in, as a first-time user sees it:
 * the splash screen, the guide's pages, then MainActivity with the Discover tab showing the server's hot feed, and the
 * update prompt when the server offers a newer version.
 * Each screen's visible texts are printed and a screenshot is saved under target/screens/.
 */
public class StartTour extends AppTestBase {

	@Test
	public void start() throws Exception {
		show("1-flash", launch());
		GuidActivity guide = startNext(GuidActivity.class);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.view_pager);
		for (int page = 0; page < pager.getAdapter().getCount(); page++) {
			pager.setCurrentItem(page, false);
			idleUntil(TRUE);
			show("2-guide-" + (page + 1), guide);
		}
		View enter = findClickable(pager.getChildAt(pager.getChildCount() - 1));
		enter.performClick();
		final MainActivity main = startNext(MainActivity.class);
		idleUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return visibleTexts(main.getWindow().getDecorView()).size() > 6;
			}
		});
		Thread.sleep(1500);
		idleUntil(TRUE);
		show("3-main-discover", main);
		Dialog prompt = ShadowDialog.getLatestDialog();
		if (prompt != null && prompt.isShowing()) {
			show("4-update-prompt", prompt.getWindow().getDecorView(), "update prompt");
		}
	}

	private static final Callable<Boolean> TRUE = new Callable<Boolean>() {
		@Override
		public Boolean call() {
			return true;
		}
	};

	private static View findClickable(View view) {
		if (view.isClickable()) {
			return view;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findClickable(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void show(String name, Activity activity) throws Exception {
		show(name, activity.getWindow().getDecorView(), activity.getClass().getSimpleName());
	}

	private static void show(String name, View root, String screen) throws Exception {
		System.out.println("== " + name + " (" + screen + "): " + visibleTexts(root));
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
