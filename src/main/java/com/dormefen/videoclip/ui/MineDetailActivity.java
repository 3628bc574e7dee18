/*
 * Shows a user's profile page: a header with avatar, gender, name, introduction and like count, a
 * tabbed pager driven by an indicator, and a follow toggle. The user id arrives as the "uid" extra
 * and is read in initContent before the pager adapter is built. loadProfile then uses it to
 * request the profile, and a successful response is kept in mineInfo and drawn by showInfo. The
 * follow button flips its own selected state to decide between follow and unfollow, and acts only
 * once mineInfo has been loaded.
 */
package com.dormefen.videoclip.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dormefen.videoclip.R;
import com.dormefen.videoclip.adapter.ProfilePagerAdapter;
import com.dormefen.videoclip.api.ProfileRequest;
import com.dormefen.videoclip.api.VideoRequest;
import com.dormefen.videoclip.entity.MineInfoEntity;
import com.dormefen.videoclip.entity.Result;
import com.dormefen.videoclip.net.JsonCallback;
import com.dormefen.videoclip.util.CircleCropTransformation;
import com.dormefen.videoclip.util.JsonUtils;
import com.dormefen.videoclip.util.ToastUtil;
import com.dormefen.videoclip.util.UserManager;
import com.dormefen.videoclip.view.ViewPagerIndicator;

import org.json.JSONObject;

public class MineDetailActivity extends BaseActivity {

    private ImageView topIcon,sexIcon;
    private TextView topName, topDescrip, topLike;
    TextView followButton;

    ViewPagerIndicator indicator;
    ViewPager viewPager;
    private ProfilePagerAdapter pagerAdapter;
    String userId;

    VideoRequest followRequest;
    /**
     * Holds the last profile loaded successfully. It stays null on failure, which keeps the follow
     * button inert.
     */
    MineInfoEntity mineInfo;
    private ProfileRequest infoRequest;
    /**
     * The "uid" key here must match the key readExtras reads back.
     */
    public static Intent createIntent(String uid, Context context) {
        Intent intent = new Intent(context, MineDetailActivity.class);
        intent.putExtra("uid", uid);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // loadProfile uses userId and the header views, all assigned in initContent, so that
        // method must already have run by this point.
        loadProfile();
    }

    private void showInfo(MineInfoEntity mineInfo){
        Glide.with(this).load(mineInfo.getUser_info().getHeadimgurl()).placeholder(R.drawable.head_big_icon_default).transform(new CircleCropTransformation(this)).into(topIcon);
        sexIcon.setVisibility(View.VISIBLE);
        // Gender "1" shows the male icon and "2" the female icon; any other value, including null,
        // hides the icon entirely.
        if ("1".equals(mineInfo.getUser_info().getGender())) {
            sexIcon.setImageDrawable(getResources().getDrawable(R.drawable.male));
        } else if ("2".equals(mineInfo.getUser_info().getGender())) {
            sexIcon.setImageDrawable(getResources().getDrawable(R.drawable.female));
        } else {
            sexIcon.setVisibility(View.GONE);
        }
        topName.setText(TextUtils.isEmpty(mineInfo.getUser_info().getNickname()) ? "" : mineInfo.getUser_info().getNickname());
        // An empty or null introduction falls back to a fixed placeholder sentence, while an empty
        // name or like count becomes blank text.
        topDescrip.setText(TextUtils.isEmpty(mineInfo.getUser_info().getIntroduce()) ? "这个人很懒，什么也没有留下" : mineInfo.getUser_info().getIntroduce());
        topLike.setText(TextUtils.isEmpty(mineInfo.getGood_num()) ? "" : mineInfo.getGood_num());
        // The indicator receives the video, follow and fan counts in that order.
        indicator.fillData(mineInfo.getVideo_num(), mineInfo.getFollow_num(), mineInfo.getFans_num());

        // Any value other than "0", null included, is drawn as already followed. The selected
        // state set here is what the click handler later flips.
        if ("0".equals(mineInfo.getIs_follow())) {  //0为未关注
            followButton.setSelected(false);
            followButton.setText("+ 关注");
        } else {
            followButton.setSelected(true);
            followButton.setText("已关注");
        }

        // When userId equals UserManager.getUid(), the user is viewing their own profile, and the
        // follow button made visible in initContent is hidden again.
        if(userId.equals(UserManager.getUid())){
            followButton.setVisibility(View.GONE);
        }
    }

    private void loadProfile() {
        showLoading();
        // The request object is created once and reused on later reloads.
        if (infoRequest == null) {
            infoRequest = new ProfileRequest();
        }
        infoRequest.getHomeInfo(0, userId, new JsonCallback() {
            @Override
            public Object onHandleJSON(int taskCode, JSONObject json) {
                return JsonUtils.fromJson(json.toString(), MineInfoEntity.class);
            }

            @Override
            public void onPostExecute(int taskCode, Result result) {
                hideLoading();
                // Code 1 marks success. Any other code shows the no-data view plus the server's
                // message, while a transport error shows only the no-data view.
                if (result.getCode() == 1) {
                    MineDetailActivity.this.mineInfo = (MineInfoEntity) result.getData();
                    showInfo(mineInfo);
                } else {
                    showNoData();
                    ToastUtil.showToast(MineDetailActivity.this, result.getInfo());
                }
            }

            @Override
            public void onError(int taskCode, Exception e) {
                showNoData();
            }
        });
    }

    @Override
    public void setListeners() {
        // Registers the empty-result view with loadingView, for the showNoData calls in
        // loadProfile.
        View view = LayoutInflater.from(this).inflate(R.layout.view_search_empty, null, false);
        loadingView.addNodataView(view);
        // Keeps the indicator in step with swipes. onPageScrolled passes the page index and the
        // fraction scrolled (from 0 up to 1) so the indicator can follow the drag, and
        // onPageSelected recolours the chosen item.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int pos) {
                indicator.setSelectItemColor(pos);
            }

            @Override
            public void onPageScrolled(int pos, float percent, int offsetPX) {
                indicator.scroll(pos, percent);
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }

        });

        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks made before the profile has loaded are ignored.
                if (mineInfo != null) {
                    if (followRequest == null) {
                        followRequest = new VideoRequest();
                    }
                    // The request asks for the opposite of what the button shows. A selected
                    // (followed) button sends follow=false to unfollow, and an unselected one
                    // sends follow=true.
                    boolean follow=!followButton.isSelected();
                    followRequest.follow(userId, 0,follow, new JsonCallback() {
                        public Object onHandleJSON(int taskCode, JSONObject json) {
                            return null;
                        }

                        @Override
                        public void onPostExecute(int taskCode, Result result) {
                            // The button changes only on code 1. Any other code shows the server
                            // message, and a network error leaves everything as it was, so the
                            // button keeps showing the last confirmed state.
                            if (result.getCode() == 1) {
                                // The state this request asked for, not the button's current one.
                                if(!follow){
                                    followButton.setSelected(false);
                                    followButton.setText("+ 关注");
                                    ToastUtil.showToast(MineDetailActivity.this, "取消关注成功");
                                }else{
                                    followButton.setSelected(true);
                                    followButton.setText("已关注");
                                    ToastUtil.showToast(MineDetailActivity.this, "关注成功");
                                }
                            } else {
                                ToastUtil.showToast(MineDetailActivity.this, result.getInfo());
                            }
                        }

                        @Override
                        public void onError(int taskCode, Exception e) {
                        }
                    });
                }
            }
        });
    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_mine_detail);
        // Must run before the adapter is built, because ProfilePagerAdapter receives userId two
        // lines below.
        readExtras();
        indicator= (ViewPagerIndicator) findViewById(R.id.id_stickynavlayout_indicator);
        
        viewPager = (ViewPager) findViewById(R.id.id_stickynavlayout_viewpager);
        pagerAdapter = new ProfilePagerAdapter(getSupportFragmentManager(),
              userId, indicator);
        viewPager.setAdapter(pagerAdapter);
        // Keeps up to three pages on each side of the current one alive, so switching tabs does
        // not rebuild their fragments.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setCurrentItem(0);
        // Tapping an indicator item jumps the pager to that page. This is the reverse direction of
        // the page-change listener set in setListeners.
        indicator.setItemClick(new ViewPagerIndicator.IItemClick() {
            @Override
            public void onClick(int index) {
                viewPager.setCurrentItem(index);
            }
        });

        topIcon = (ImageView) findViewById(R.id.mine_top_icon);
        topName = ((TextView) findViewById(R.id.mine_top_name));
        topDescrip = ((TextView) findViewById(R.id.mine_top_descrip));
        sexIcon=((ImageView) findViewById(R.id.sex));
        topLike = (TextView) findViewById(R.id.mine_top_like);
        // The shared title bar is made transparent, its underline is hidden and its follow button
        // is shown; showInfo hides that button again on one's own profile.
        findViewById(R.id.id_title_container).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        findViewById(R.id.id_title_underline).setVisibility(View.GONE);
        followButton = (TextView) findViewById(R.id.id_title_follow);
        followButton.setVisibility(View.VISIBLE);
    }

    public void readExtras() {
        userId = getIntent().getStringExtra("uid");
    }
}
