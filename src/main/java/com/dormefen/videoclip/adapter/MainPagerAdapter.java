/*
 * Supplies the main screen's tab pages: two fixed tabs, hot and follow, followed by whatever tab
 * types AppConfig.getTabTypes returns. The constructor builds the tab list and derives the titles
 * from it once, so getCount and getPageTitle use that snapshot and later config changes are not
 * picked up. Every page is a HotVideoFragment keyed by its position, and the extra tabs also pass
 * their type.
 */
package com.dormefen.videoclip.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dormefen.videoclip.R;
import com.dormefen.videoclip.entity.TabTypeEntity;
import com.dormefen.videoclip.ui.list.HotVideoFragment;
import com.dormefen.videoclip.util.AppConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab适配器
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    public String[] titles = null;

    /**
     * Assigned only when getItem creates page 1, so it stays null until then and is replaced if
     * that page is created again.
     */
    public HotVideoFragment followFragment;

    List<TabTypeEntity> tabs = new ArrayList<>();


    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
        TabTypeEntity tabTypeEntity = new TabTypeEntity();
        tabTypeEntity.setLocalIcon(R.drawable.home_hot);
        tabTypeEntity.setName("热门");
        tabs.add(tabTypeEntity);

        TabTypeEntity followTypeEntity = new TabTypeEntity();
        followTypeEntity.setLocalIcon(R.drawable.home_follow);
        followTypeEntity.setName("关注");
        tabs.add(followTypeEntity);

        List<TabTypeEntity> fetchedTabs = AppConfig.getTabTypes();
        // A null or empty config list leaves just the two fixed tabs.
        if (fetchedTabs != null && fetchedTabs.size() > 0) {
            tabs.addAll(fetchedTabs);
        }

        titles = new String[tabs.size()];
        for (int i = 0; i < tabs.size(); i++) {
            titles[i] = tabs.get(i).getName();
        }
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment item = null;
        if (position < 2) {
            if(position==1){//设置当前显示的fragment为关注的
                followFragment=HotVideoFragment.newInstance(position, "");
                item=followFragment;
            }else{
                item = HotVideoFragment.newInstance(position, "");
            }
        } else {
            // Example: with three fetched tabs the count is 5, and position 3 passes the type of
            // the second fetched tab.
            item = HotVideoFragment.newInstance(position, tabs.get(position).getType());
        }
        return item;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
