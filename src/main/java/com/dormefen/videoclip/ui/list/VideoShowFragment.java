/*
 * Hosts a tabbed pager: a ViewPager filled by MainPagerAdapter, with a PagerSlidingTabStrip bound
 * to it and a button that opens a TabDialog. When the views are set up it records the uid from
 * UserManager. Each time page 1 is selected, it reloads the adapter's followFragment if that uid
 * has changed since. An event with code 1 carrying an Integer moves the tab strip to that
 * position.
 */
package com.dormefen.videoclip.ui.list;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dormefen.videoclip.R;
import com.dormefen.videoclip.adapter.MainPagerAdapter;
import com.dormefen.videoclip.entity.EventEntry;
import com.dormefen.videoclip.util.EventBusUtils;
import com.dormefen.videoclip.util.UserManager;
import com.dormefen.videoclip.view.PagerSlidingTabStrip;
import com.dormefen.videoclip.view.TabDialog;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VideoShowFragment extends Fragment {

    private PagerSlidingTabStrip tabStrip;
    private ViewPager viewPager;
    TabDialog tabDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_video_show, container, false);
        initViews(view);
        setupViews();

        return view;
    }

    private ImageView moreButton;

    private void initViews(View view) {
        tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.tab);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        moreButton = (ImageView) view.findViewById(R.id.video_tab_more);
    }

    MainPagerAdapter pagerAdapter;

    private void setupViews() {
        pagerAdapter = new MainPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // ViewPager keeps up to 14 pages on each side of the current one alive instead of
        // destroying them.
        viewPager.setOffscreenPageLimit(14);
        // The adapter is set first, so the strip is bound to a pager that already has its pages.
        tabStrip.setViewPager(viewPager);

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Created on the first click and reused afterwards.
                if (tabDialog == null) {
                    tabDialog = new TabDialog(getActivity());
                }
                tabDialog.show();
            }
        });

        // Baseline uid for the page 1 check below.
        lastUid = UserManager.getUid();
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only page 1 reacts. The first check catches a switch or logout from a known uid,
                // and the second catches a login after an empty one. The first branch updates
                // lastUid, so the second then matches and at most one reload happens per
                // selection.
                if (position == 1) {
                    // Traced: lastUid "a" and current "b" reloads in the first branch and sets
                    // "b", so the second is skipped. Current empty reloads and sets empty. lastUid
                    // empty and current "a" reloads only in the second.
                    if (!TextUtils.isEmpty(lastUid) && !lastUid.equals(UserManager.getUid())) {
                        // If the follow fragment does not exist yet, the reload is skipped, but
                        // lastUid is still updated below, so that change does not trigger a later
                        // reload.
                        if (pagerAdapter.followFragment != null) {
                            pagerAdapter.followFragment.reload();
                        }
                        lastUid = UserManager.getUid();
                    }

                    if (!TextUtils.isEmpty(UserManager.getUid()) && !UserManager.getUid().equals(lastUid)) {
                        if (pagerAdapter.followFragment != null) {
                            pagerAdapter.followFragment.reload();
                        }
                        lastUid = UserManager.getUid();
                    }
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    String lastUid;


    public static VideoShowFragment newInstance() {
        return new VideoShowFragment();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBusUtils.register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnEvent(EventEntry entry) {
        switch (entry.getCode()) {
            case 1:
                // Payloads that are not an Integer are ignored instead of failing the cast.
                if (entry.getSubscribe() instanceof Integer) {
                    int position = (int) entry.getSubscribe();
                    tabStrip.jumpToTargetTab(position);
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusUtils.unregister(this);
    }
}
