/*
 * Shows the locally stored watch history as a two-column staggered grid and opens
 * VideoPlayActivity for a tapped item. The list is read once from VideoRecordStore during setup,
 * and an empty-state view shows when nothing is stored. While alive it listens on the event bus
 * for code 20, which carries a video id. It removes that entry from the stored list on a
 * background task and from the adapter on the main thread.
 */
package com.dormefen.videoclip.ui;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.TextView;

import com.dormefen.videoclip.R;
import com.dormefen.videoclip.adapter.OnVideoItemClickListener;
import com.dormefen.videoclip.adapter.VideoListAdapter;
import com.dormefen.videoclip.decoration.HorizontalSpacingDecoration;
import com.dormefen.videoclip.entity.EventEntry;
import com.dormefen.videoclip.entity.VideoListModel;
import com.dormefen.videoclip.net.AsyncCallback;
import com.dormefen.videoclip.net.TaskRunner;
import com.dormefen.videoclip.util.EventBusUtils;
import com.dormefen.videoclip.util.VideoRecordStore;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RecordActivity extends BaseActivity {

    private RecyclerView recyclerView;
    VideoListAdapter adapter;
    private List<VideoListModel> videoList;

    /**
     * Dereferences adapter, so initContent must have run before this.
     */
    @Override
    public void setListeners() {
        adapter.setListener(new OnVideoItemClickListener() {
            @Override
            public void onItemClick(View view, VideoListModel entity) {
                startActivityWithAnimation(VideoPlayActivity.newIntent(RecordActivity.this, String.valueOf(entity.getVid()), entity.getUser_info()), 0);
            }
        });
    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_record);
        recyclerView = (RecyclerView) findViewById(R.id.m_recycler_view);
        adapter = new VideoListAdapter(this);
        ((TextView) findViewById(R.id.id_title_text)).setText("观看历史");
        adapter.setLoadMoreState(false, false);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.addItemDecoration(new HorizontalSpacingDecoration(this));
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);

        // Read once here. Later changes to the store only reach this list through event code 20.
        videoList = VideoRecordStore.getVideoList();
        if (videoList != null && videoList.size() > 0) {
            findViewById(R.id.bank_view).setVisibility(View.GONE);
            adapter.setVideos(videoList);
        } else {
            findViewById(R.id.bank_view).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBusUtils.register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusUtils.unregister(this);
    }


    /**
     * Returns early when the adapter holds nothing. The background step reloads the stored list,
     * removes the first entry whose vid equals id, saves it, and returns that index or -1. The
     * main thread then removes the same index from the adapter's list. The two lists must be in
     * the same order: if id "42" sits at position 3, position 3 goes from both.
     */
    private void removeVideoFromCache(String id) {
        if (adapter == null || adapter.getVideos() == null || adapter.getVideos().size() <= 0) {
            return;
        }
        TaskRunner.execute(new AsyncCallback() {
            @Override
            public void onError(Exception e) {

            }

            @Override
            public void onPreExecute() {

            }

            @Override
            public void onPostExecute(Object object) {
                // An index of -1 means no match. The adapter list is left unchanged but still
                // redrawn.
                int index = (int) object;
                if (index >= 0) {
                    adapter.getVideos().remove(index);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public Object doInBackground(Object... args) {
                String id = (String) args[0];
                List<VideoListModel> videoList = VideoRecordStore.getVideoList();
                int index = -1;
                if (videoList != null && videoList.size() > 0) {
                    for (int i = 0; i < videoList.size(); i++) {
                        if (id.equals(videoList.get(i).getVid())) {
                            index = i;
                            break;
                        }
                    }
                    // The list is saved back even when nothing matched.
                    if (index >= 0) {
                        videoList.remove(index);
                    }
                    //保存本地
                    VideoRecordStore.saveVideoList(videoList);
                }
                return index;
            }
        }, id);

    }

    /**
     * Runs on the main thread. Only code 20 is handled, and its payload must be the String id of
     * the video to remove.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnEvent(EventEntry entry) {
        switch (entry.getCode()) {
            case 20: {
                String id = (String) entry.getSubscribe();
                removeVideoFromCache(id);
                break;
            }
        }
    }

}
