/*
 * Shows four full-screen guide pages in a ViewPager. The pages are created once and kept in
 * guidViews, and the adapter adds and removes those same view objects as the pager asks. Only the
 * fourth page is built with the flag set to true.
 */
package com.dormefen.videoclip.ui;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.dormefen.videoclip.R;
import com.dormefen.videoclip.view.GuidView;

import java.util.ArrayList;
import java.util.List;

public class GuidActivity extends BaseActivity {
    private ViewPager viewPager;
    List<View> guidViews;

    @Override
    public void setListeners() {

    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_guid);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        guidViews = new ArrayList<>();
        GuidView guidViewOne = new GuidView(this, R.drawable.guid_one, false);
        guidViews.add(guidViewOne);
        GuidView guidViewTwo = new GuidView(this, R.drawable.guid_two, false);
        guidViews.add(guidViewTwo);
        GuidView guidViewThree = new GuidView(this, R.drawable.guid_three, false);
        guidViews.add(guidViewThree);
        GuidView guidViewFour = new GuidView(this, R.drawable.guid_four, true);
        guidViews.add(guidViewFour);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // After setup this is 4, one for each guide image.
                return guidViews.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key is the view itself, as instantiateItem returns it, so an
                // identity check matches a page to its view.
                return view == object;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // The view stays in the list after removal and is added again when the pager
                // returns to that position.
                container.removeView(guidViews.get(position));
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(guidViews.get(position));
                return guidViews.get(position);
            }
        });
    }
}
