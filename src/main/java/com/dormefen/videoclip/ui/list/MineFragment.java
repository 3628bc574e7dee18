/*
 * Shows a user profile screen with an avatar, nickname and introduction, plus entries that open
 * other screens. onCreateView inflates the layout, finds the views, wires the click handlers, then
 * shows the loading view and requests the profile through ProfileRequest.getMyInfo. A code 1
 * response wraps the parsed UserInfo in a new MineInfoEntity kept in mineInfo, and showUserInfo
 * renders it. The edit screen is opened with that same entity. The fragment stays on the event bus
 * from onCreate to onDestroy: event code 8 swaps in a profile carried by the event, and code 24
 * fetches it again from the server.
 */
package com.dormefen.videoclip.ui.list;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dormefen.videoclip.R;
import com.dormefen.videoclip.entity.EventEntry;
import com.dormefen.videoclip.entity.MineInfoEntity;
import com.dormefen.videoclip.entity.Result;
import com.dormefen.videoclip.entity.UserInfo;
import com.dormefen.videoclip.net.JsonCallback;
import com.dormefen.videoclip.api.ProfileRequest;
import com.dormefen.videoclip.ui.EditMineActivity;
import com.dormefen.videoclip.ui.FollowAndFansActivity;
import com.dormefen.videoclip.ui.MineVideoActivity;
import com.dormefen.videoclip.ui.RecordActivity;
import com.dormefen.videoclip.ui.SettingActivity;
import com.dormefen.videoclip.ui.ViewImageActivity;
import com.dormefen.videoclip.util.CircleCropTransformation;
import com.dormefen.videoclip.util.EventBusUtils;
import com.dormefen.videoclip.util.JsonUtils;
import com.dormefen.videoclip.view.LoadingView;

import org.json.JSONObject;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MineFragment extends BaseFragment {

    private TextView nameText;
    private TextView descText;
    private LinearLayout mineInfoLayout;
    private LinearLayout videoLayout;
    private TextView titleText;
    private ImageView backIcon;

    private ImageView iconView;
    private LinearLayout followLayout;
    private LinearLayout fansLayout;
    private LinearLayout settingLayout;
    private LinearLayout historyLayout;
    private ProfileRequest dataLoader;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so the fragment receives events for its whole
        // lifetime, not only while its view exists.
        EventBusUtils.register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_mine, container, false);
        // Order matters: bindClickListeners and showLoadingAndLoad dereference the view fields
        // that initViews assigns.
        initViews(view);
        bindClickListeners();
        showLoadingAndLoad();
        return view;
    }

    //绑定点击事件
    private void bindClickListeners() {
        historyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityWithTransition(getContext(), new Intent(getActivity(), RecordActivity.class), 1);
            }
        });
        mineInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes whatever mineInfo holds at click time, which is null until a code 1
                // response or a code 8 event has set it.
                startActivityWithTransition(getContext(), EditMineActivity.createIntent(getActivity(), mineInfo), 1);
            }
        });

        videoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityWithTransition(getActivity(), MineVideoActivity.createIntent(getActivity()), 1);
            }
        });

        followLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The follow and fans entries open the same activity with an empty second
                // argument; only the leading number differs, 2 here and 1 for fans.
                startActivityWithTransition(getActivity(), FollowAndFansActivity.createIntent(getActivity(), 2, ""), 1);
            }
        });

        fansLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityWithTransition(getActivity(), FollowAndFansActivity.createIntent(getActivity(), 1, ""), 1);

            }
        });

        settingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityWithTransition(getActivity(), SettingActivity.newIntent(getActivity()), 1);
            }
        });
    }


    private void initViews(View view) {
        iconView = (ImageView) view.findViewById(R.id.mine_icon);
        nameText = (TextView) view.findViewById(R.id.mine_name);
        descText = (TextView) view.findViewById(R.id.mine_descrip);
        mineInfoLayout = (LinearLayout) view.findViewById(R.id.item_mine_info);
        // loadingView is declared further down; showLoadingAndLoad, the request callback and
        // OnEvent all rely on it being set here.
        loadingView = (LoadingView) view.findViewById(R.id.load_view);
        backIcon = (ImageView) view.findViewById(R.id.id_title_back);
        backIcon.setVisibility(View.GONE);
        titleText = (TextView) view.findViewById(R.id.id_title_text);
        titleText.setText("我的");
        videoLayout = (LinearLayout) view.findViewById(R.id.item_mine_video);
        followLayout = (LinearLayout) view.findViewById(R.id.mine_follow);
        fansLayout = (LinearLayout) view.findViewById(R.id.mine_fans);
        settingLayout = (LinearLayout) view.findViewById(R.id.mine_setting);
        historyLayout = (LinearLayout) view.findViewById(R.id.history);
    }


    /**
     * Package-private and replaced wholesale, either by a successful request or by event code 8.
     */
    MineInfoEntity mineInfo;

    //显示个人信息
    private void showUserInfo(final MineInfoEntity entity) {
        // The placeholder drawable shows until the avatar URL loads, and the result is cropped to
        // a circle.
        Glide.with(getActivity())
                .load(entity.getUser_info().getHeadimgurl())
                .placeholder(R.drawable.head_big_icon_default)
                .transform(new CircleCropTransformation(getActivity()))
                .into(iconView);

        // Set again on every call so that a click opens the avatar URL of the entity most recently
        // shown.
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityWithTransition(getActivity(), ViewImageActivity.newIntent(entity.getUser_info().getHeadimgurl(), getActivity()), 1);
            }
        });

        // A null or empty nickname becomes empty text, while an empty introduction is replaced by
        // a fixed default sentence.
        nameText.setText(TextUtils.isEmpty(entity.getUser_info().getNickname()) ? "" : entity.getUser_info().getNickname());
        descText.setText(TextUtils.isEmpty(entity.getUser_info().getIntroduce()) ? "TA很懒什么都没说" : entity.getUser_info().getIntroduce());
    }


    LoadingView loadingView;

    private void showLoadingAndLoad() {
        loadingView.showLoading();
        requestUserInfo();
    }


    private void requestUserInfo() {
        // Created once on first use and reused for every later request from this fragment.
        if (dataLoader == null)
            dataLoader = new ProfileRequest();
        // Request id 0. onPostExecute casts result.getData() to the UserInfo that onHandleJSON
        // parses from the response JSON.
        dataLoader.getMyInfo(0, new JsonCallback() {
            @Override
            public void onError(int reqId, Exception e) {
                // On failure only the spinner stops; the views keep whatever they last showed, and
                // no message is shown.
                loadingView.stopLoading();
            }

            @Override
            public Object onHandleJSON(int reqId, JSONObject object) {
                return JsonUtils.fromJson(object.toString(), UserInfo.class);
            }

            @Override
            public void onPostExecute(int reqId, Result result) {
                loadingView.stopLoading();
                // Any other code also just stops the spinner, leaving mineInfo and the views
                // unchanged.
                if (result.getCode() == 1) {
                    mineInfo = new MineInfoEntity();
                    mineInfo.setUser_info((UserInfo) result.getData());
                    showUserInfo(mineInfo);
                }
            }
        });
    }

    /**
     * Delivered on the main thread because both cases touch views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnEvent(EventEntry entry) {
        switch (entry.getCode()) {
            case 8:
                // The payload must be a MineInfoEntity or this cast throws; the entity also
                // becomes what the edit screen receives next.
                mineInfo = (MineInfoEntity) entry.getSubscribe();
                showUserInfo(mineInfo);
                break;
            case 24:
                // Same two steps as showLoadingAndLoad, repeated inline.
                loadingView.showLoading();
                requestUserInfo();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusUtils.unregister(this);
    }
}
