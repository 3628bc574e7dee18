/*
 * Lets the user pick a cover frame from a video and saves it. The intent extras from newIntent
 * give the video path plus start and end times, which are handed to SelectCoverView in a posted
 * call. Each frame callback from that view stores the bitmap in coverBitmap and shows it in the
 * AlbumView, so coverBitmap tracks the last frame shown. Confirming saves that bitmap through
 * ImageUtils, posts event code 23 carrying the save result and closes the screen. Event code 14
 * also closes it.
 */
package com.dormefen.videoclip.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.dormefen.videoclip.R;
import com.dormefen.videoclip.entity.EventEntry;
import com.dormefen.videoclip.net.AsyncCallback;
import com.dormefen.videoclip.net.TaskRunner;
import com.dormefen.videoclip.util.EventBusUtils;
import com.dormefen.videoclip.util.ImageUtils;
import com.dormefen.videoclip.view.AlbumView;
import com.dormefen.videoclip.view.SelectCoverView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 发布时封面
 */
public class SelectCoverActivity extends BaseActivity {

    private TextView confirmText;
    String videoPath;
    long startTime, endTime;//帧时间
    /**
     * Null until the first SelectCoverView callback arrives.
     */
    Bitmap coverBitmap = null;
    AlbumView coverImage;
    SelectCoverView coverView;

    /**
     * The keys videoUrl, start and end must match those read in loadExtras.
     */
    public static Intent newIntent(Context context, String videoUrl, long start, long end) {
        Intent intent = new Intent(context, SelectCoverActivity.class);
        intent.putExtra("videoUrl", videoUrl);
        intent.putExtra("start", start);
        intent.putExtra("end", end);
        return intent;
    }

    private void loadExtras() {
        videoPath = getIntent().getStringExtra("videoUrl");
        // Missing times default to 0.
        startTime = getIntent().getLongExtra("start", 0L);
        endTime = getIntent().getLongExtra("end", 0L);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnEvent(EventEntry entry) {
        switch (entry.getCode()) {
            case 14:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so OnEvent receives event code 14 only
        // while the activity lives.
        EventBusUtils.register(this);
    }

    @Override
    protected void onDestroy() {
        if (coverView != null) {
            // The cover view is released before unregistering and before super.onDestroy runs.
            coverView.release();
        }
        EventBusUtils.unregister(this);
        super.onDestroy();
    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_select_cover);
        loadExtras();
        coverView = (SelectCoverView) findViewById(R.id.select_cover);
        // Posting defers setVideoPath until the view's message queue runs it, after initContent
        // has returned. loadExtras must already have filled in the path and times.
        coverView.post(new Runnable() {
            @Override
            public void run() {
                coverView.setVideoPath(videoPath, startTime, endTime, SelectCoverActivity.this);
            }
        });
        coverImage = (AlbumView) findViewById(R.id.cover_img);
        // Both callbacks do the same thing: keep the bitmap for saving and show it in the preview.
        coverView.setOnImageChange(new SelectCoverView.OnImageChange() {
            @Override
            public void onChange(Bitmap bitmap) {
                coverBitmap = bitmap;
                coverImage.setImageBitmap(bitmap);
            }

            @Override
            public void setFirstImage(Bitmap bitmap) {
                coverBitmap = bitmap;
                coverImage.setImageBitmap(bitmap);
            }
        });
        ((TextView) findViewById(R.id.id_title_text)).setText("封面");
        confirmText = (TextView) findViewById(R.id.id_title_fun_txt);
        confirmText.setText("确定");
        confirmText.setVisibility(View.VISIBLE);
    }

    @Override
    public void setListeners() {
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // coverBitmap is passed as the task's only argument and is read back as params[0].
                TaskRunner.execute(new AsyncCallback() {
                    @Override
                    public Object doInBackground(Object... params) {
                        Bitmap bitmap = (Bitmap) params[0];
                        return ImageUtils.saveBitmap(bitmap);
                    }

                    @Override
                    public void onPreExecute() {
                        showLoading();
                    }

                    @Override
                    public void onPostExecute(Object result) {
                        hideLoading();
                        Log.d("strong", "result " + result);
                        //退出界面
                        EventBusUtils.post(EventEntry.getInstance(23, result));
                        finish();
                    }

                    @Override
                    public void onError(Exception e) {
                        // A failed save only hides the loading indicator and leaves the screen
                        // open.
                        hideLoading();
                    }
                }, coverBitmap);
            }
        });
    }

}
