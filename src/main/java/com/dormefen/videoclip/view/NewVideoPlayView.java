/*
 * Shows a video player above a comment list and pages in more comments as the list nears its end.
 * Callers pass vid and user info, then the video entity, then the first comment page.
 * setVideoCommentEntity builds the list from the video entry, a banner and either comments or an
 * empty marker. Scrolling calls getCommentList for page 2 onward, guarded by the isLoading and
 * isFinish flags. Vertical drags are intercepted to animate the player between a square the width
 * of this view and half that height, while the first measure pass sizes the player and the list.
 */
package com.dormefen.videoclip.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dormefen.videoclip.R;
import com.dormefen.videoclip.adapter.MixedContentAdapter;
import com.dormefen.videoclip.entity.BannerEntity;
import com.dormefen.videoclip.entity.EmptyEntity;
import com.dormefen.videoclip.entity.ItemCommentEntity;
import com.dormefen.videoclip.entity.Result;
import com.dormefen.videoclip.entity.UserInfo;
import com.dormefen.videoclip.entity.VideoCommentEntity;
import com.dormefen.videoclip.entity.VideoPlayEntity;
import com.dormefen.videoclip.net.JsonCallback;
import com.dormefen.videoclip.api.VideoRequest;
import com.dormefen.videoclip.util.JsonUtils;
import com.dormefen.videoclip.util.UserManager;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频播放界面
 */
public class NewVideoPlayView extends FrameLayout {

    IjkplayView mVideoView;//视频播放控件
    private RecyclerView mCommentRecycler;//评论区域
    MixedContentAdapter mVideoPlayComAdapter;
    private VideoPlayEntity mVideoPlayEntity;//视频信息
    private VideoCommentEntity mVideoCommentEntity;
    private UserInfo mUserInfo;

    /**
     * Fixed on the first measure with a positive width; it is also the player's full height, since
     * the player starts square.
     */
    int mWidth;//控件宽度
    /**
     * Half of mWidth, the player's height once shrunk.
     */
    float minHigh;//最小的高度
    private int mTouchSlop;
    /**
     * Y of the last ACTION_DOWN; each move's distance is measured from there, not from the
     * previous move.
     */
    private float mLastY;
    /**
     * Both animators are built on first use with the mWidth and minHigh values of that moment and
     * reused afterwards.
     */
    private ValueAnimator mShrinkAnimator;//减小媒体控件的高度，来获取用户操作空间
    private ValueAnimator mGrowAnimator;

    private VideoRequest mCommentRequest;
    private String vid;
    /**
     * Stays true until setVideoCommentEntity shows a non-empty page 1, so the first layout's scroll
     * callback asks for no page before the list exists.
     */
    boolean isFinish = true;
    /**
     * Set while a page request is in flight, so further scroll events do not start a second
     * request.
     */
    boolean isLoading = false;
    /**
     * Page 1 arrives through setVideoCommentEntity, so scrolling fetches from page 2 onward.
     */
    int page = 2;

    public NewVideoPlayView(Context context) {
        this(context, null);
    }

    public NewVideoPlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewVideoPlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

    }

    /**
     * Uses the same near-end test as LoadMoreRecyclerView, for example 30 items, 10 attached and
     * first visible 19 gives 20 <= 20. It then fetches only when neither loading nor finished. The
     * list's layout manager must be a LinearLayoutManager.
     */
    final void checkBottomAndLoadMore() {
        int childCount = mCommentRecycler.getChildCount();
        int totalItemCount = mCommentRecycler.getLayoutManager().getItemCount();

        int firstVisibleItem = 0;
        if (mCommentRecycler.getLayoutManager().getChildCount() > 0) {
            firstVisibleItem = ((LinearLayoutManager) mCommentRecycler.getLayoutManager()).findFirstVisibleItemPosition();
        }
        if ((totalItemCount - childCount) <= (firstVisibleItem + 1)) {
            if (isLoading) {
                //如果是正在加载数据
            } else if (isFinish) {
            } else {
                getCommentList();
            }
        }

    }

    /**
     * True only when the video's uploader has a non-null uid equal to UserManager.getUid(); any
     * missing part gives false.
     */
    private boolean checkIsTheVideoBelongMe() {
        if (mVideoPlayEntity != null && mVideoPlayEntity.getUser_info() != null && mVideoPlayEntity.getUser_info().getUid() != null
                && mVideoPlayEntity.getUser_info().getUid().equals(UserManager.getUid())) {
            return true;
        }
        return false;
    }

    /**
     * Animates the player height from mWidth down to minHigh over 300 ms, for example 1080 to 540.
     * Each frame writes the height into the player's LinearLayout params.
     */
    private void shrinkAnimation() {
        if (mShrinkAnimator == null) {
            mShrinkAnimator = ValueAnimator.ofFloat(mWidth, minHigh);
            mShrinkAnimator.setDuration(300);
            mShrinkAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float number = (float) valueAnimator.getAnimatedValue();
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mVideoView.getLayoutParams();
                    layoutParams.height = (int) number;
                    mVideoView.setLayoutParams(layoutParams);
                }
            });
        }
        mShrinkAnimator.start();
    }

    private void getCommentList() {
        if (mCommentRequest == null) {
            mCommentRequest = new VideoRequest();
        }
        // Set before the request goes out; every branch of both callbacks clears it again.
        isLoading = true;
        mCommentRequest.getCommentList(vid, 0, page, new JsonCallback() {
            @Override
            public void onError(int requestType, Exception e) {
                isLoading = false;
                isFinish = true;
                // A failed request ends paging and appends an empty entry after the comments
                // already shown.
                mVideoPlayComAdapter.setLoadMoreState(false, false);
                mVideoPlayComAdapter.getItems().add(new EmptyEntity());
                mVideoPlayComAdapter.notifyDataSetChanged();
            }

            @Override
            public Object onHandleJSON(int requestType, JSONObject jsonData) {
                // The parsed VideoCommentEntity is what onPostExecute later casts data.getData()
                // to.
                return JsonUtils.fromJson(jsonData.toString(), VideoCommentEntity.class);
            }

            @Override
            public void onPostExecute(int requestType, Result data) {
                isLoading = false;
                // Paging defaults to finished and reopens only when this page brought comments.
                isFinish = true;
                if (data.getCode() == 1) {
                    // The page number advances on code 1 even when the page turns out empty.
                    page++;
                    if (data.getData() != null) {
                        VideoCommentEntity videoCommentEntity = (VideoCommentEntity) data.getData();
                        // With code 1 but no data at all, only the flags change and no empty entry
                        // is added.
                        if (videoCommentEntity.getList() != null && videoCommentEntity.getList().size() > 0) {
                            mVideoPlayComAdapter.setLoadMoreState(true, false);
                            mVideoPlayComAdapter.getItems().addAll(videoCommentEntity.getList());
                            isFinish = false;
                            mVideoPlayComAdapter.notifyDataSetChanged();
                        } else {
                            mVideoPlayComAdapter.setLoadMoreState(false, false);
                            mVideoPlayComAdapter.getItems().add(new EmptyEntity());
                            mVideoPlayComAdapter.notifyDataSetChanged();

                        }
                    }
                } else {
                    mVideoPlayComAdapter.setLoadMoreState(false, false);
                    mVideoPlayComAdapter.getItems().add(new EmptyEntity());
                    mVideoPlayComAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Reverses shrinkAnimation with int values, from minHigh back up to mWidth over 300 ms.
     */
    private void growAnimation() {
        if (mGrowAnimator == null) {
            mGrowAnimator = ValueAnimator.ofInt((int) minHigh, mWidth);
            mGrowAnimator.setDuration(300);
            mGrowAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int number = (int) valueAnimator.getAnimatedValue();
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mVideoView.getLayoutParams();
                    layoutParams.height = number;
                    mVideoView.setLayoutParams(layoutParams);
                }
            });
        }
        mGrowAnimator.start();


    }

    public void addComment(ItemCommentEntity commentEntity) {
        if (mVideoPlayComAdapter != null && mVideoPlayComAdapter.getItems() != null) {
            // Scrolls to the top so the new comment, inserted just below, comes into view.
            mCommentRecycler.smoothScrollToPosition(0);
            // Position 2 is right after the video entry and banner that setVideoCommentEntity puts
            // first; add throws IndexOutOfBoundsException if the list holds fewer than two items.
            mVideoPlayComAdapter.getItems().add(2, commentEntity);
            mVideoPlayComAdapter.notifyItemInserted(2);
        }
    }

    public IjkplayView getVideoView() {
        return mVideoView;
    }

    public void notification() {
        if (mVideoPlayComAdapter != null) {
            mVideoPlayComAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The children are inflated here, so every field lookup and all the list setup must follow
        // this call.
        inflate(getContext(), R.layout.new_view_video_play, this);
        mVideoView = (IjkplayView) findViewById(R.id.video_view);
        mCommentRecycler = (RecyclerView) findViewById(R.id.video_recycler_view);
        mCommentRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                checkBottomAndLoadMore();
            }
        });
        mVideoPlayComAdapter = new MixedContentAdapter(getContext(), true);
        // The load-more footer stays off until a page of comments arrives.
        mVideoPlayComAdapter.setLoadMoreState(false, false);
        mCommentRecycler.setAdapter(mVideoPlayComAdapter);
        mCommentRecycler.setItemAnimator(new DefaultItemAnimator());
        // checkBottomAndLoadMore casts to LinearLayoutManager, so this must stay a
        // LinearLayoutManager.
        mCommentRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float yaxis = event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mLastY = yaxis;
                break;
            case MotionEvent.ACTION_MOVE:
                // Negative means the finger moved up. Example: a slop of 24 and a move from 450 to
                // 400 gives -50, so at full height the player shrinks.
                float interval = yaxis - mLastY;
                // 拦截父控件事件
                int videoViewHeight = mVideoView.getMeasuredHeight();
                //<0就是上滑,当视频高度最大时，我们往上滑动，让视频区域变小，评论区域变大
                if (Math.abs(interval) > mTouchSlop && (videoViewHeight >= mWidth) && interval < 0) {
                    shrinkAnimation();
                    // Returning true takes the gesture from the comment list for the rest of the
                    // drag.
                    return true;
                }
                //那个是为了防止recyclerview和父布局冲突问题
                boolean listAtTop=!ViewCompat.canScrollVertically(mCommentRecycler, -1);
                 //>0就是下滑
                if (Math.abs(interval) > mTouchSlop && (interval > 0)
                        &&  (videoViewHeight< mWidth)
                        && listAtTop) {
                    growAnimation();
                    return true;
                }

                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
        }
        // Every other event, including small moves within the slop, follows the default
        // FrameLayout handling.
        return super.onInterceptTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs only until a positive width is known. Example: width 1080 and height 1800 make the
        // player 1080 by 1080 and minHigh 540. The list is 1260 tall, which fills the rest once
        // the player shrinks.
        if (mWidth <= 0) {
            mWidth = getMeasuredWidth();
            // Both children's params are cast to LinearLayout.LayoutParams, so the layout must
            // place them inside a LinearLayout.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mVideoView.getLayoutParams();
            layoutParams.width = mWidth;
            layoutParams.height = mWidth;
            mVideoView.setLayoutParams(layoutParams);
            LinearLayout.LayoutParams commonLayoutParams = (LinearLayout.LayoutParams) mCommentRecycler.getLayoutParams();
            commonLayoutParams.width = mWidth;
            minHigh = mWidth / 2f;
            commonLayoutParams.height = (int) (getMeasuredHeight() - minHigh);
            mCommentRecycler.setLayoutParams(commonLayoutParams);
        }

    }

    /**
     * Call before setVideoPlayEntity, which hands the current vid to the player; getCommentList
     * also reads it.
     */
    public void setVidAndUserInfo(String vid, UserInfo userInfo) {
        this.vid = vid;
        mUserInfo = userInfo;
    }

    /**
     * Replaces the whole adapter list, dropping any comments loaded or added earlier.
     */
    public void setVideoCommentEntity(VideoCommentEntity videoCommentEntity) {
        mVideoCommentEntity = videoCommentEntity;
        List<Object> objects = new ArrayList<>();
        // The video entry is included only if setVideoPlayEntity ran first; follow is hidden on
        // the current user's own video.
        if (mVideoPlayEntity != null) {
            mVideoPlayComAdapter.setHideFollow(checkIsTheVideoBelongMe());
            objects.add(mVideoPlayEntity);
        }
        objects.add(new BannerEntity());
        // A non-empty page turns on the load-more footer and allows scrolling to fetch page 2;
        // otherwise an empty marker follows the banner and paging stays finished.
        if (mVideoCommentEntity != null && mVideoCommentEntity.getList() != null && mVideoCommentEntity.getList().size() > 0) {
            objects.addAll(mVideoCommentEntity.getList());
            mVideoPlayComAdapter.setLoadMoreState(true, false);
            isFinish = false;
        } else {
            mVideoPlayComAdapter.setLoadMoreState(false, false);
            objects.add(new EmptyEntity());
            isFinish = true;
        }
        mVideoPlayComAdapter.setItems(objects);
        mVideoPlayComAdapter.notifyDataSetChanged();
    }


    /**
     * Passes the entity together with the stored vid to the player. The list is not rebuilt, so
     * the video entry appears only if setVideoCommentEntity runs after this.
     */
    public void setVideoPlayEntity(VideoPlayEntity videoPlayEntity) {
        mVideoPlayEntity = videoPlayEntity;
        if (mVideoView != null) {
            mVideoView.setVideoInfo(videoPlayEntity, vid);
        }
    }


    /**
     * The like count is kept as a string: it is parsed, shifted by one and written back, for
     * example "12" becomes "13" on a like. A non-numeric count throws NumberFormatException, and
     * mVideoPlayEntity must already be set.
     */
    public void updateLike(boolean isGood) {
        int nowGood = Integer.parseInt(mVideoPlayEntity.getGood());
        if (isGood) {
            mVideoPlayEntity.setIs_good("1");
            mVideoPlayEntity.setGood(String.valueOf(++nowGood));
        } else {
            mVideoPlayEntity.setIs_good("0");
            mVideoPlayEntity.setGood(String.valueOf(--nowGood));
        }
        mVideoPlayComAdapter.notifyDataSetChanged();
    }
}
