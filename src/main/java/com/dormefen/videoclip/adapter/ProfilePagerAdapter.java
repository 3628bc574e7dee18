/*
 * Provides the three pages of a profile for the given userId: that user's videos, the accounts
 * they follow and their fans. The same titles array sets the page count and the ViewPagerIndicator
 * labels, so page order must match title order.
 */
package com.dormefen.videoclip.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dormefen.videoclip.ui.list.FanAndFollowFragment;
import com.dormefen.videoclip.ui.list.MineVideoFragment;
import com.dormefen.videoclip.view.ViewPagerIndicator;

public class ProfilePagerAdapter extends FragmentPagerAdapter {

  private String[] titles = new String[]{"视频", "关注", "粉丝"};
  private String userId;
  private ViewPagerIndicator indicator;

  public ProfilePagerAdapter(FragmentManager fm, String userId, ViewPagerIndicator indicator) {
    super(fm);
    this.userId = userId;
    this.indicator = indicator;
    // The titles go to the indicator before any page exists, so the profile's counts can fill it
    // whenever they arrive.
    indicator.setTitles(titles);
  }

  @Override
  public int getCount() {
    return titles.length;
  }

  @Override
  public Fragment getItem(int position) {
    // Pages 1 and 2 share FanAndFollowFragment and are told apart by the boolean, true for follows
    // and false for fans; null is never reached because getCount is 3.
    return position == 0 ? MineVideoFragment.newInstance(userId, 2)
      : position == 1 ? FanAndFollowFragment.newInstance(true, userId)
      : position == 2 ? FanAndFollowFragment.newInstance(false, userId) : null;
  }

}
