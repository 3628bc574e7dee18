/*
 * Keeps a row of TextView tabs, in a LinearLayout inside a horizontal scroll view, in step with a
 * ViewPager. setViewPager builds the tabs and registers PageListener. That listener feeds
 * currentPosition and currentPositionOffset, which onDraw uses to slide the indicator between
 * adjacent tabs; it also recolours the tabs and centres the selected one when a page is selected,
 * and forwards each event to the optional delegate. setViewPager must run before jumpToTargetTab
 * or any tab tap, as both use pager.
 */
package com.dormefen.videoclip.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A scrollable row of text tabs over a ViewPager, one per page and titled by the adapter's page
 * titles. Tapping a tab selects its page; the selected tab is highlighted and underlined by an
 * indicator that follows the pager's scrolling.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	private static final int SELECTED_COLOR = 0xFFFD4545;
	private static final int NORMAL_COLOR = 0xFF666666;

	private final LinearLayout tabsContainer;
	private final Paint indicatorPaint = new Paint();
	private final int indicatorHeight;
	private final int tabPadding;

	private ViewPager pager;
	private ViewPager.OnPageChangeListener delegateListener;
	/**
	 * The page the indicator starts from and how far (0..1) it has moved toward the next one.
	 */
	private int currentPosition = 0;
	private float currentPositionOffset = 0f;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		// ViewGroups skip onDraw by default; without this the indicator is never painted.
		setWillNotDraw(false);
		float density = context.getResources().getDisplayMetrics().density;
		indicatorHeight = Math.round(2 * density);
		tabPadding = Math.round(12 * density);
		indicatorPaint.setColor(SELECTED_COLOR);
		indicatorPaint.setStyle(Paint.Style.FILL);
		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		// WRAP_CONTENT width lets the row grow wider than the strip, so it can scroll.
		tabsContainer.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		addView(tabsContainer);
	}

	/**
	 * Builds one tab per page of the pager's adapter and follows the pager from now on.
	 */
	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		pager.addOnPageChangeListener(new PageListener());
		tabsContainer.removeAllViews();
		// The adapter is read once here; the tabs are not rebuilt if its pages change later.
		PagerAdapter adapter = pager.getAdapter();
		// No adapter gives no tabs, and onDraw then draws no indicator.
		int count = adapter == null ? 0 : adapter.getCount();
		for (int i = 0; i < count; i++) {
			addTab(i, adapter.getPageTitle(i));
		}
		// Starts the indicator on the current page with no offset, as no scroll event has arrived
		// yet.
		currentPosition = pager.getCurrentItem();
		currentPositionOffset = 0f;
		updateTabColors(currentPosition);
		invalidate();
	}

	/**
	 * Receives the pager's page events after the strip has handled them.
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		delegateListener = listener;
	}

	/**
	 * Selects the page and scrolls the strip to its tab.
	 */
	public void jumpToTargetTab(int position) {
		// setCurrentItem fires onPageSelected only when the page changes; the direct scrollToTab
		// also covers the page that is already current.
		pager.setCurrentItem(position);
		scrollToTab(position);
	}

	private void addTab(final int position, CharSequence title) {
		TextView tab = new TextView(getContext());
		tab.setText(title);
		tab.setGravity(Gravity.CENTER);
		tab.setSingleLine();
		tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		tab.setPadding(tabPadding, 0, tabPadding, 0);
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tab captures its own position; the click only changes the page, and
				// PageListener does the recolouring and scrolling.
				pager.setCurrentItem(position);
			}
		});
		tabsContainer.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
	}

	private void updateTabColors(int selected) {
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			// The cast holds because addTab puts only TextViews in the container.
			TextView tab = (TextView) tabsContainer.getChildAt(i);
			tab.setTextColor(i == selected ? SELECTED_COLOR : NORMAL_COLOR);
		}
	}

	/**
	 * Scrolls so that the tab sits in the middle of the strip, as far as the row allows.
	 */
	private void scrollToTab(int position) {
		View tab = tabsContainer.getChildAt(position);
		if (tab == null) {
			return;
		}
		// Example: a 200 px tab at left 900 in a 1080 px strip scrolls to 900 - 440 = 460;
		// smoothScrollTo clamps values outside the row's scroll range.
		smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		View tab = tabsContainer.getChildAt(currentPosition);
		if (tab == null) {
			return;
		}
		// Tab edges are in row coordinates, which the scrolled canvas also uses, so the indicator
		// moves with the tabs.
		float left = tab.getLeft();
		float right = tab.getRight();
		View next = tabsContainer.getChildAt(currentPosition + 1);
		if (currentPositionOffset > 0f && next != null) {
			// Interpolates both edges: offset 0.25 from a tab at 0..100 toward one at 100..300
			// gives 25..150, so the width blends as well.
			left += currentPositionOffset * (next.getLeft() - left);
			right += currentPositionOffset * (next.getRight() - right);
		}
		int height = getHeight();
		canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
	}

	private class PageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// ViewPager reports the left page of the pair in view and the fraction of the next
			// page shown, which is what onDraw interpolates from.
			currentPosition = position;
			currentPositionOffset = positionOffset;
			invalidate();
			if (delegateListener != null) {
				delegateListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageSelected(int position) {
			updateTabColors(position);
			scrollToTab(position);
			if (delegateListener != null) {
				delegateListener.onPageSelected(position);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// At rest the position is reset from the pager, dropping any offset left over from the
			// last scroll event.
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				currentPosition = pager.getCurrentItem();
				currentPositionOffset = 0f;
				invalidate();
			}
			if (delegateListener != null) {
				delegateListener.onPageScrollStateChanged(state);
			}
		}
	}
}
