/*
 * Shows one video's detail, comments and like state for the id passed in the intent, and handles
 * commenting, following, sharing and deleting. onCreate registers for bus events and starts
 * loadVideoDetail. A successful load stores videoEntry, sets the like button, hands the entity to
 * NewVideoPlayView and then requests the comment list. EventEntry codes handled in OnEvent start
 * the comment, follow, delete and profile actions or close the screen. All requests share one
 * lazily created VideoRequest and report through JsonCallback, mostly as a code where 1 means
 * success plus an info text for toasts.
 */
package com.dormefen.videoclip.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.dormefen.videoclip.R;
import com.dormefen.videoclip.callback.Lifecycle;
import com.dormefen.videoclip.entity.EventEntry;
import com.dormefen.videoclip.entity.ItemCommentEntity;
import com.dormefen.videoclip.entity.Result;
import com.dormefen.videoclip.entity.UserInfo;
import com.dormefen.videoclip.entity.VideoCommentEntity;
import com.dormefen.videoclip.entity.VideoPlayEntity;
import com.dormefen.videoclip.net.JsonCallback;
import com.dormefen.videoclip.api.VideoRequest;
import com.dormefen.videoclip.player.VideoPlayer;
import com.dormefen.videoclip.util.EventBusUtils;
import com.dormefen.videoclip.util.JsonUtils;
import com.dormefen.videoclip.util.TimeFormatter;
import com.dormefen.videoclip.util.ToastUtil;
import com.dormefen.videoclip.util.UserManager;
import com.dormefen.videoclip.util.WeixinShare;
import com.dormefen.videoclip.view.InputView;
import com.dormefen.videoclip.view.NewVideoPlayView;
import com.dormefen.videoclip.view.ShareDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class VideoPlayActivity extends BaseActivity {
    NewVideoPlayView videoPlayView;
    View inputEntry;
    InputView expandInput;
    ShareDialog shareDialog;
    /**
     * Null until the detail request succeeds; sharing, isOwner, the comment count update and
     * onResume all wait on it.
     */
    VideoPlayEntity videoEntry;
    String videoId;
    /**
     * Created by whichever request method runs first and reused by the others.
     */
    private VideoRequest api;
    private UserInfo userInfo;
    private ImageView shareButton;
    ImageView likeButton;
    /**
     * Page number sent with getCommentList; it starts at the first page.
     */
    private int commentPage = 1;

    /**
     * The keys "vid" and "userInfo" must match the ones read in readExtras. UserInfo travels as a
     * Serializable extra.
     */
    public static Intent newIntent(Context context, String videoId, UserInfo userInfo) {
        Intent intent = new Intent(context, VideoPlayActivity.class);
        intent.putExtra("vid", videoId);
        intent.putExtra("userInfo", userInfo);
        return intent;
    }

    @Override
    public void setListeners() {
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isOwner() is read only when the dialog is first built. Later taps reuse that
                // dialog and its owner flag. Both it and the share need the loaded detail.
                if (videoEntry == null) {
                    return;
                }
                if (shareDialog == null) {
                    shareDialog = new ShareDialog(VideoPlayActivity.this, isOwner());
                }
                // The listener is set again on every tap, replacing the earlier one; the chosen
                // position picks the share target passed to WeixinShare.
                shareDialog.setOnItemClik(new ShareDialog.OnItemClik() {
                    @Override
                    public void onClik(int position) {
                        shareVideo(position);
                    }
                });
                shareDialog.show();
            }
        });

        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty uid means no user is signed in, so a toast asks the user to log in and
                // no request is sent.
                if (TextUtils.isEmpty(UserManager.getUid())) {
                    ToastUtil.showToast(VideoPlayActivity.this, "请先登录");
                } else {
                    // Disabled until likeVideo or unlikeVideo re-enables it in onError or
                    // onPostExecute, so repeated taps cannot send a second request while one is
                    // pending.
                    likeButton.setClickable(false);
                    // Selected means the video is already liked, so a tap sends the opposite
                    // request.
                    if (likeButton.isSelected()) {
                        unlikeVideo();
                    } else {
                        likeVideo();
                    }
                }
            }
        });

        // The empty view is what showNoData displays; the loading view stays until loadVideoDetail
        // hides it.
        loadingView.addNodataView(LayoutInflater.from(this).inflate(R.layout.view_search_empty, null, false));
        showLoading();

        expandInput.setTouchView(inputEntry);
        // Tapping the collapsed entry hides it, shows the expanded input and opens the keyboard on
        // its text field.
        inputEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandInput.setVisibility(View.VISIBLE);
                inputEntry.setVisibility(View.GONE);
                showKeyboard(expandInput.getInputEd());
            }
        });
    }

    private void shareVideo(int position) {
        WeixinShare weixinShare = new WeixinShare(VideoPlayActivity.this, position);
        // The lifecycle hooks do nothing; the avatar, share value and title (passed twice) all
        // come from the loaded detail.
        weixinShare.shareWebpage(new Lifecycle() {
            @Override
            public void onStart() {
            }

            @Override
            public void onStop() {
            }
        }, videoEntry.getAvatar(), videoEntry.getShare(), videoEntry.getTitle(), videoEntry.getTitle());
    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        // Extras are read first so videoId and userInfo are set before setVidAndUserInfo passes
        // them to the view.
        readExtras();
        setContentView(R.layout.activity_video_play);
        videoPlayView = findViewById(R.id.video_play_view);
        videoPlayView.setVidAndUserInfo(videoId, userInfo);
        inputEntry = findViewById(R.id.video_input);
        shareButton = findViewById(R.id.share_video);
        expandInput = findViewById(R.id.video_expand_input);
        likeButton = findViewById(R.id.btn_add_like);

    }

    private void readExtras() {
        videoId = getIntent().getStringExtra("vid");
        userInfo = (UserInfo) getIntent().getSerializableExtra("userInfo");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Paired with unregister in onDestroy; while registered, OnEvent receives the events
        // posted to the bus.
        EventBusUtils.register(this);
        super.onCreate(savedInstanceState);
        // Uses videoId, which readExtras sets in initContent.
        loadVideoDetail();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The static field is checked directly so the player is released only when one exists.
        if (VideoPlayer.instance != null) {
            VideoPlayer.getInstance().release();
        }
        EventBusUtils.unregister(this);
    }

    /**
     * 评论
     */
    private void sendComment(final String content) {
        if (api == null) {
            api = new VideoRequest();
        }

        // On code 1 the comment is shown locally instead of reloading the list.
        api.postComment(videoId, 0, content, new JsonCallback() {
            @Override
            public void onError(int type, Exception e) {
                ToastUtil.showToast(VideoPlayActivity.this, e.getMessage());
            }

            @Override
            public Object onHandleJSON(int type, JSONObject result) {
                return null;
            }

            @Override
            public void onPostExecute(int type, Result result) {
                if (result.getCode() == 1) {
                    showNewComment(content);
                    // The count is a numeric string; for example "7" becomes "8", and notification
                    // redraws the view. An empty count is left alone.
                    if (!TextUtils.isEmpty(videoEntry.getComment())) {
                        int num = Integer.parseInt(videoEntry.getComment());
                        videoEntry.setComment(String.valueOf(++num));
                        videoPlayView.notification();
                    }
                }
                // The server's info text is shown whether or not the post succeeded.
                if (!TextUtils.isEmpty(result.getInfo())) {
                    ToastUtil.showToast(VideoPlayActivity.this, result.getInfo());
                }
            }
        });
    }

    private void showNewComment(String content) {
        ItemCommentEntity itemCommentEntity = new ItemCommentEntity();
        itemCommentEntity.setContent(content);
        // The local entry carries the current time and the signed-in user's info.
        itemCommentEntity.setCtime(TimeFormatter.formatDateTime(System.currentTimeMillis()));
        itemCommentEntity.setUser_info(UserManager.getUserInfo());
        videoPlayView.addComment(itemCommentEntity);
    }

    private void toggleFollow(final VideoPlayEntity entity) {
        if (api == null) {
            api = new VideoRequest();
        }
        // "0" marks a user not yet followed, so isFollow true asks the server to follow and false
        // to unfollow.
        final boolean isFollow = "0".equals(entity.getIs_follow());//之前未关注
        api.follow(entity.getUser_info().getUid(), 0, isFollow, new JsonCallback() {
            @Override
            public void onError(int type, Exception e) {
                ToastUtil.showToast(VideoPlayActivity.this, e.getMessage());
            }

            @Override
            public Object onHandleJSON(int type, JSONObject result) {
                return null;
            }

            @Override
            public void onPostExecute(int type, Result result) {
                if (result.getCode() == 1) {
                    // The flag is flipped from its value when the response arrives, "0" to "1" or
                    // back, and the toast says whether following or unfollowing succeeded.
                    if ("0".equals(entity.getIs_follow())) {
                        entity.setIs_follow("1");
                        ToastUtil.showToast(VideoPlayActivity.this, "关注成功");
                    } else {
                        entity.setIs_follow("0");
                        ToastUtil.showToast(VideoPlayActivity.this, "取消关注成功");
                    }
                    videoPlayView.notification();
                } else {
                    ToastUtil.showToast(VideoPlayActivity.this, result.getInfo());
                }
            }
        });
    }

    /**
     * 获取评论列表
     */
    final void loadComments() {
        if (api == null) {
            api = new VideoRequest();
        }
        // onHandleJSON parses the reply into VideoCommentEntity, which onPostExecute casts back
        // from getData.
        api.getCommentList(videoId, 0, commentPage, new JsonCallback() {
            @Override
            public void onError(int type, Exception e) {
                ToastUtil.showToast(VideoPlayActivity.this, e.getMessage());
                // The view receives null on a network error, as it does on a failed code or empty
                // data.
                videoPlayView.setVideoCommentEntity(null);
            }

            @Override
            public Object onHandleJSON(int type, JSONObject result) {
                return JsonUtils.fromJson(result.toString(), VideoCommentEntity.class);
            }

            @Override
            public void onPostExecute(int type, Result result) {
                VideoCommentEntity videoCommentEntity = null;
                if (result.getCode() == 1) {
                    if (result.getData() != null) {
                        videoCommentEntity = (VideoCommentEntity) result.getData();
                    }
                } else {
                    ToastUtil.showToast(VideoPlayActivity.this, result.getInfo());
                }
                // Called in every outcome, with null unless the code is 1 and data exists.
                videoPlayView.setVideoCommentEntity(videoCommentEntity);
            }
        });
    }

    /**
     * 获取视频详情
     */
    private void loadVideoDetail() {
        if (api == null) {
            api = new VideoRequest();
        }

        api.getVideoInfo(videoId, 0, new JsonCallback() {
            @Override
            public void onError(int type, Exception e) {
                showNoData();
                ToastUtil.showToast(VideoPlayActivity.this, e.getMessage());
            }

            @Override
            public Object onHandleJSON(int type, JSONObject result) {
                // The reply is parsed into VideoPlayEntity here; onPostExecute checks the type
                // before using it.
                return JsonUtils.fromJson(result.toString(), VideoPlayEntity.class);
            }

            @Override
            public void onPostExecute(int type, Result result) {
                if (result.getCode() == 1) {
                    hideLoading();
                    // The instanceof check also skips null data, leaving videoEntry unset;
                    // comments are still requested below.
                    if (result.getData() instanceof VideoPlayEntity) {
                        videoEntry = (VideoPlayEntity) result.getData();
                        // is_good "0" means not liked; any other value selects the button, which
                        // is made visible only after its state is set.
                        if (videoEntry.getIs_good().equals("0")) {
                            likeButton.setSelected(false);
                        } else {
                            likeButton.setSelected(true);
                        }
                        likeButton.setVisibility(View.VISIBLE);
                        videoPlayView.setVideoPlayEntity(videoEntry);
                    }

                    loadComments();
                } else {
                    // Code -1 swaps the loading view for the empty view; other failure codes only
                    // show the info text.
                    if (result.getCode() == -1) {
                        showNoData();
                    }
                    ToastUtil.showToast(VideoPlayActivity.this, result.getInfo());
                }
            }
        });
    }

    /**
     * 赞视频
     */
    final void likeVideo() {
        if (api == null) {
            api = new VideoRequest();
        }

        api.like(videoId, 0, new JsonCallback() {
            @Override
            public void onError(int type, Exception e) {
                likeButton.setClickable(true);
            }

            @Override
            public Object onHandleJSON(int type, JSONObject result) {
                return null;
            }

            @Override
            public void onPostExecute(int type, Result result) {
                // On code 1 the button becomes selected; the like count in the view moves only
                // when an info text also came back.
                if (result.getCode() == 1) {
                    likeButton.setSelected(true);
                }
                // An info text on success means the count moved.
                if (!TextUtils.isEmpty(result.getInfo())) {
                    ToastUtil.showToast(VideoPlayActivity.this, result.getInfo());
                    if (result.getCode() == 1) {
                        videoPlayView.updateLike(true);
                    }
                }
                // Re-enabled on every response, as onError does, undoing the disable in the click
                // listener.
                likeButton.setClickable(true);
            }
        });
    }

    /**
     * 取消喜欢
     */
    final void unlikeVideo() {
        if (api == null) {
            api = new VideoRequest();
        }

        api.unlike(videoId, 0, new JsonCallback() {
            @Override
            public void onError(int type, Exception e) {
                likeButton.setClickable(true);
            }

            @Override
            public Object onHandleJSON(int type, JSONObject result) {
                return null;
            }

            @Override
            public void onPostExecute(int type, Result result) {
                // Mirrors likeVideo: code 1 clears the selection and, with an info text, lowers
                // the count shown.
                if (result.getCode() == 1) {
                    likeButton.setSelected(false);
                }
                // An info text on success means the count moved.
                if (!TextUtils.isEmpty(result.getInfo())) {
                    ToastUtil.showToast(VideoPlayActivity.this, result.getInfo());
                    if (result.getCode() == 1) {
                        videoPlayView.updateLike(false);
                    }
                }
                likeButton.setClickable(true);
            }
        });
    }

    private void deleteVideo() {
        if (api == null) {
            api = new VideoRequest();
        }

        // Reached from event code 11 in OnEvent.
        api.delete(videoId, 0, new JsonCallback() {
            @Override
            public void onError(int type, Exception e) {
                ToastUtil.showToast(VideoPlayActivity.this, e.getMessage());
            }

            @Override
            public Object onHandleJSON(int type, JSONObject result) {
                return null;
            }

            @Override
            public void onPostExecute(int type, Result result) {
                if (result.getCode() == 1) {
                    // Two events carry the videoId, one before and one after finish; finish only
                    // schedules the close, so the second post still runs.
                    EventBusUtils.post(EventEntry.getInstance(21, videoId));
                    ToastUtil.showToast(VideoPlayActivity.this, "删除成功");
                    finish();
                    EventBusUtils.post(EventEntry.getInstance(20, videoId));
                } else {
                    ToastUtil.showToast(VideoPlayActivity.this, result.getInfo());
                }
            }
        });
    }

    /**
     * POSTING mode runs the handler on the posting thread, which is also what lets it cancel
     * delivery in case 12.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void OnEvent(EventEntry eventEntry) {
        // The code selects the action and getSubscribe carries its data: comment text for 4, an
        // optional uid for 12, the video entity for 10.
        switch (eventEntry.getCode()) {
            case 4://新增视频评论
                if (TextUtils.isEmpty(UserManager.getUid())) {
                    ToastUtil.showToast(VideoPlayActivity.this, "请先登录");
                } else {
                    sendComment((String) eventEntry.getSubscribe());
                }
                break;
            case 12:
                if (eventEntry.getSubscribe() == null) {
                    // A null payload opens the video author's profile, otherwise the profile of
                    // the uid passed.
                    startActivityWithAnimation(MineDetailActivity.createIntent(videoEntry.getUser_info().getUid(), this), 1);
                } else {
                    startActivityWithAnimation(MineDetailActivity.createIntent((String) eventEntry.getSubscribe(), this), 1);
                }
                // The player is released before leaving, and cancelling delivery keeps subscribers
                // of lower priority from handling the same event.
                VideoPlayer.getInstance().release();
                EventBus.getDefault().cancelEventDelivery(eventEntry);
                break;
            case 3:
                finish();
                break;
            case 10:
                if (TextUtils.isEmpty(UserManager.getUid())) {
                    ToastUtil.showToast(VideoPlayActivity.this, "请先登录");
                } else {
                    toggleFollow((VideoPlayEntity) eventEntry.getSubscribe());
                }
                break;
            case 11:
                deleteVideo();
                break;
        }
    }

    /**
     * 自己的视频
     */
    final boolean isOwner() {
        // False until the detail is loaded, or when the author's uid is missing or differs from
        // the signed-in uid.
        return videoEntry != null &&
                videoEntry.getUser_info() != null &&
                videoEntry.getUser_info().getUid() != null &&
                videoEntry.getUser_info().getUid().equals(UserManager.getUid());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The player pauses whenever the screen leaves the foreground.
        if (VideoPlayer.getInstance() != null && VideoPlayer.getInstance().getPlayer() != null) {
            VideoPlayer.getInstance().getPlayer().pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Playback is restored only after the detail has loaded and the id is present.
        if (videoEntry != null && videoPlayView != null && !TextUtils.isEmpty(videoId)) {
            videoPlayView.getVideoView().restoreVideo("");
        }
    }
}
