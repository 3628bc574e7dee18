/*
 * Lists the device's videos in a two-column grid and sends a chosen one on to upload. setListeners
 * starts a CursorLoader over the external video store, newest first, and each non-empty cursor it
 * delivers goes to VideoCursorAdapter. On a tap, getFilePath turns the Uri into a path.
 * VideoThumbnailMaker then reads the duration, and only videos of at least 5000 open
 * UploadVideoActivity, while shorter videos and unresolved paths get a toast. The adapter's cursor
 * is closed on destroy, and event code 14 closes the screen.
 */
package com.dormefen.videoclip.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.dormefen.videoclip.R;
import com.dormefen.videoclip.adapter.OnVideoSelectListener;
import com.dormefen.videoclip.adapter.VideoCursorAdapter;
import com.dormefen.videoclip.decoration.HorizontalSpacingDecoration;
import com.dormefen.videoclip.entity.EventEntry;
import com.dormefen.videoclip.util.EventBusUtils;
import com.dormefen.videoclip.util.ToastUtil;
import com.solnotor.media.api.VideoThumbnailMaker;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 选择视频页面
 */
public class SelectVideoActivity extends BaseActivity implements LoaderManager.LoaderCallbacks {

    private RecyclerView recyclerView;
    /**
     * Only the row id and duration are queried.
     */
    public static final String[] PROJECTION = {
            MediaStore.Video.VideoColumns._ID,
            MediaStore.Video.VideoColumns.DURATION,
    };
    private VideoCursorAdapter adapter;

    /**
     * Without a cursor, the Uri's own path is used. Otherwise the DATA column of the first row is
     * read, and a missing column (index -1) or a failed read leaves the result null.
     */
    private String getPathFromContent(ContentResolver resolver, Uri contentUri) {
        String path = null;
        Cursor cursor = resolver.query(contentUri, null, null, null, null);
        if (null == cursor) {
            path = contentUri.getPath();
        } else {
            cursor.moveToFirst();
            int index = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
            try {
                path = cursor.getString(index);
            } catch (Exception e) {
                // 取不到路径时返回 null
            }
            cursor.close();

        }
        return path;
    }

    /**
     * 获取文件路径
     * @param context 上下文
     * @param uri 资源Uri
     * @return 路径
     */
    private String getFilePath(Context context, Uri uri) {

        String value = null;
        if (uri == null) {
            return value;
        } else {
            String scheme = uri.getScheme();
            // A file Uri carries the path directly, a content Uri is looked up through the
            // resolver, and any other scheme falls back to the whole Uri string.
            if (scheme.equals("file")) {
                value = uri.getPath();
            } else if (scheme.equals("content")) {
                value = getPathFromContent(context.getContentResolver(), uri);
            } else {
                value = uri.toString();
            }
        }
        return value;
    }

    private void updateAdapter(Cursor cursor) {
        // Null or empty cursors are ignored, so the adapter keeps whatever cursor it had.
        if (cursor != null && cursor.getCount() > 0) {
            adapter.setCursor(cursor);
            adapter.notifyDataSetChanged();
        }
    }

    private void startLoader(Uri uri, String[] projection, boolean reset) {
        // The Uri and projection travel in the args bundle and are read back by onCreateLoader
        // under the same keys.
        Bundle args = new Bundle();
        args.putStringArray("loader_extra_project", projection);
        args.putString("loader_extra_uri", uri.toString());
        // restartLoader discards loader 0 and queries again, while initLoader reuses the loader if
        // it already exists.
        if (reset) {
            getSupportLoaderManager().restartLoader(0, args, this);
        } else {
            getSupportLoaderManager().initLoader(0, args, this);
        }
    }

    private void checkAndUpload(String path) {
        // The maker is opened only for a non-empty path and is closed on both duration branches.
        VideoThumbnailMaker maker = new VideoThumbnailMaker();
        if (!TextUtils.isEmpty(path)) {
            Log.d("strong", "选择视频的地址 " + path);
            maker.open(path);
            long videoTime = maker.getDuration();
            // For example, a duration of 4999 shows the too-short toast, while 5000 opens
            // UploadVideoActivity with request code 1.
            if (videoTime >= 5000L) {
                Intent intent = UploadVideoActivity.newIntent(SelectVideoActivity.this, path);
                startActivityWithAnimation(intent, 1);
                maker.close();
            } else {
                ToastUtil.showToast(SelectVideoActivity.this, "视频时长不能小于5秒");
                maker.close();
            }
        } else {
            ToastUtil.showToast(SelectVideoActivity.this, "获取视频地址失败");
        }
    }

    private void loadVideos(boolean clearCache) {
        // clearCache chooses restartLoader over initLoader.
        startLoader(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, PROJECTION, clearCache);
    }

    private void loadInitialVideos() {
        loadVideos(false);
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
        EventBusUtils.register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cursor handed to the adapter is closed here, since nothing else in this class closes
        // it.
        if (adapter != null && adapter.getCursor() != null) {
            adapter.getCursor().close();
        }
        EventBusUtils.unregister(this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri uri = Uri.parse(args.getString("loader_extra_uri"));
        String[] projection = args.getStringArray("loader_extra_project");
        // Results are sorted by date added, newest first, with no selection filter.
        return new CursorLoader(this, uri, projection, null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw LoaderCallbacks type makes data an Object, so it is cast to Cursor.
        onVideosLoaded(loader, (Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_select_video);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        adapter = new VideoCursorAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.addItemDecoration(new HorizontalSpacingDecoration(this));
        ((TextView) findViewById(R.id.id_title_text)).setText("请选择视频");
    }

    @Override
    public void setListeners() {
        // Loading starts here, so the adapter created in initContent must already exist.
        loadInitialVideos();
        adapter.setListener(new OnVideoSelectListener() {
            @Override
            public void onVideoSelected(Uri videoUri) {
                String filePath = getFilePath(SelectVideoActivity.this, videoUri);
                checkAndUpload(filePath);
            }
        });
    }


    public void onVideosLoaded(Loader<Cursor> loader, Cursor cursor) {
        updateAdapter(cursor);
    }
}
