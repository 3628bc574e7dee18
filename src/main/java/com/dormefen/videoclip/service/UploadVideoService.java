/*
 * Clips a segment out of the video held by the application's upload entity, transcodes it into a
 * time-stamped MP4 in the external storage clip folder, then uploads that file, reporting progress
 * and results as events. onStartCommand runs clipAndTranscode, which stores the output path in
 * outputPath. The transcoder's finish callback sends message 1 to the handler, and the handler's
 * uploadVideo reads that same path. Progress events split one bar: transcoding fills the first 0.4
 * and uploading fills the remaining 0.6. A transcode error, an upload success and an upload
 * failure each stop the service.
 */
package com.dormefen.videoclip.service;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.cloud.storage.sdk.upload.FileUploader;
import com.cloud.storage.sdk.listener.UploadCallback;
import com.cloud.storage.sdk.model.UploadError;
import com.dormefen.videoclip.VideoclipApplication;
import com.dormefen.videoclip.api.ReportUploadRequest;
import com.dormefen.videoclip.entity.EventEntry;
import com.dormefen.videoclip.util.EventBusUtils;
import com.solnotor.media.api.ExecuteCommandMaker;
import com.solnotor.media.api.WXTranscoder;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UploadVideoService extends Service {

    /**
     * Written by clipAndTranscode before the transcode starts and read by uploadVideo once it
     * finishes. A later start replaces the value, which is why an earlier transcode is stopped
     * first.
     */
    private String outputPath;
    /**
     * Built on the thread that creates the service, so uploadVideo runs on that thread whichever
     * thread reports the finished transcode. Message 1 is the only one it acts on, and onDestroy
     * sets this field to null.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                uploadVideo();
            }
        }
    };

    /**
     * Built lazily on the first start and reused by later ones.
     */
    private ExecuteCommandMaker commandMaker;
    /**
     * The transcode of the latest start, kept so that a newer start or onDestroy can stop it.
     */
    private WXTranscoder transcoder;

    /**
     * Prepares the output file, publishes its path to the application and starts the transcode.
     * When the upload entity has no video URL, nothing is transcoded, but outputPath and the
     * application's file path are still set.
     */
    private void clipAndTranscode() {
        if (commandMaker == null) {
            commandMaker = new ExecuteCommandMaker();
        }
        String path = Environment
                .getExternalStorageDirectory().getAbsolutePath() + "/videoClip/clip";
        File clipDir = new File(path);
        // Creates the clip folder and any missing parents before the transcoder writes into it.
        if (!clipDir.exists()) {
            clipDir.mkdirs();
        }
        Date date = new Date();
        // The file name is the current time to the second, so clip files sort by when they were
        // started.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String fileName = simpleDateFormat.format(date) + ".mp4";
        outputPath = Environment
                .getExternalStorageDirectory().getAbsolutePath() + "/videoClip/clip/" + fileName;

        VideoclipApplication.getInstance().setFilePath(outputPath);
        if (!TextUtils.isEmpty(VideoclipApplication.getInstance().getUploadEntity().getVideoUrl())) {
            // Builds the command that cuts the entity's start-to-end range from the source into
            // outputPath, passing ExecuteCommandMaker.PORTRAIT_MASK.
            String command = commandMaker.grabClipIJKFFmpeg(
                    VideoclipApplication.getInstance().getUploadEntity().getVideoUrl(), outputPath,
                    VideoclipApplication.getInstance().getUploadEntity().getmStartTime(),
                    VideoclipApplication.getInstance().getUploadEntity().getmEndTime(),
                    ExecuteCommandMaker.PORTRAIT_MASK);

            if (transcoder != null) {
                // A newer start takes over: the clip still in work would otherwise upload this
                // start's output path. Its events are dropped, its transcode is stopped and its
                // pending upload is removed.
                transcoder.setOnTranscodeListener(null);
                transcoder.Stop();
                handler.removeMessages(1);
            }
            transcoder = new WXTranscoder();
            transcoder.setOnTranscodeListener(new WXTranscoder.OnTranscodeListener() {
                @Override
                public void onTranscodeFinished() {
                    // onDestroy clears the handler, and no upload starts after it.
                    if (handler != null) {
                        handler.sendEmptyMessage(1);
                    }
                }

                @Override
                public void onTranscodeProgress(int progress) {
                    // Progress is divided by the clip length and then scaled into the first 40
                    // percent of the bar. With start 2000, end 12000 and progress 5000, percent is
                    // 0.5 and the event carries 0.2.
                    float percent = (float) progress / (VideoclipApplication.getInstance().getUploadEntity().getmEndTime()
                            - VideoclipApplication.getInstance().getUploadEntity().getmStartTime());

                    float overallProgress = percent * 0.4f;
                    Log.d("strong", "压缩完成率 " + overallProgress);
                    EventBusUtils.post(
                            EventEntry.getInstance(16, overallProgress)
                    );

                }

                @Override
                public void onTransocdeError(int code) {
                    // A failed transcode ends the service without attempting any upload.
                    EventBusUtils.post(
                            EventEntry.getInstance(18, "转码失败")
                    );

                    UploadVideoService.this.stopSelf();
                }
            });

            Log.d("strong", "准备压缩的地址 " + VideoclipApplication.getInstance().getUploadEntity().getVideoUrl());
            Log.d("strong", "Start tiME " + VideoclipApplication.getInstance().getUploadEntity().getmStartTime());
            Log.d("strong", "Start end " + VideoclipApplication.getInstance().getUploadEntity().getmEndTime());
            transcoder.start(command); // 开始压缩

        }
    }

    /**
     * Binding is not supported, so the service is driven only through onStartCommand.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // A message already queued would otherwise still run uploadVideo after the service is
            // gone.
            handler.removeMessages(1);
            handler = null;
        }
        if (transcoder != null) {
            // A transcode still running ends with the service.
            transcoder.Stop();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command begins a new clip and stops any earlier one that is still
        // transcoding.
        clipAndTranscode();
        // Not restarted after its process dies: the upload entity it reads is gone with it.
        return START_NOT_STICKY;
    }

    /**
     * Uploads the file at outputPath with the entity's token. The callback ends with event 17
     * carrying the share URL on success, or event 18 carrying a failure message.
     */
    final void uploadVideo() {
        FileUploader.setUploadUrl("http://upload.example");
        FileUploader.upload(this, VideoclipApplication.getInstance().getUploadEntity().getToken(), new File(outputPath), null, new UploadCallback() {
            @Override
            public void onProgress(int progress, int total) {
                // When total is 0, the log shows -1 as the percentage.
                Log.d("strong", String.format("Progress %d from %d (%s)", progress, total, total > 0 ? (float) progress / total * 100.0f : -1));
                // Upload progress fills the last 60 percent after the transcode's 40. For example,
                // 50 of 100 gives 0.4 + 0.5 × 0.6 = 0.7.
                EventBusUtils.post(
                        EventEntry.getInstance(16, 0.4f + (float) progress / total * 0.6f)
                );
            }

            @Override
            public void onSuccess(int statusCode, JSONObject responseJson) {
                Log.d("strong", "responseJson : " + responseJson.toString());
                // Stays null unless the nested JSON parses and contains a data object.
                String url = null;
                try {
                    // The response field holds JSON as a string, so it is parsed a second time. If
                    // the field is missing, optString returns an empty string, that parse throws,
                    // and url stays null. A data object without share gives an empty url.
                    String responseString = responseJson.optString("response");
                    if (responseString != null) {
                        JSONObject response = new JSONObject(responseString);
                        if (response != null) {
                            JSONObject dataJson = response.optJSONObject("data");
                            if (dataJson != null) {
                                url = dataJson.optString("share");
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Posted even when url is null or empty, so listeners see both cases.
                EventBusUtils.post(EventEntry.getInstance(17, url));
                UploadVideoService.this.stopSelf();
            }

            @Override
            public void onFailure(UploadError error) {
                Log.e("strong", "errorMessage : " + error.toString());
                EventBusUtils.post(
                        EventEntry.getInstance(18, "上传失败，网络有问题")
                );
                // The failure is also reported with the entity's vid and the error text. Any
                // exception from that report is swallowed, so stopSelf below still runs.
                ReportUploadRequest uploadRequest = new ReportUploadRequest();
                try {
                    uploadRequest.reportVideo(0, VideoclipApplication.getInstance().getUploadEntity().getVid(), error.toString());
                } catch (Exception e) {

                }
                UploadVideoService.this.stopSelf();
            }
        });
    }
}
