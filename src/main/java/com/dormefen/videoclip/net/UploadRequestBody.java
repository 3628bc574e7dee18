package com.dormefen.videoclip.net;

import b.ad;
import b.ao;

import c.i;
import c.n;
import c.t;

import com.dormefen.videoclip.callback.ProgressListener;

import java.io.IOException;

public class UploadRequestBody extends ao {
    private ao requestBody;

    ProgressListener progressListener;

    private c.e bufferedSink;

    public UploadRequestBody(ao requestBody, ProgressListener progressListener) {
        this.requestBody = requestBody;
        this.progressListener = progressListener;
    }

    // content type of the wrapped body
    @Override
    public ad a() {
        return requestBody.a();
    }

    private t wrapSink(t sink) {
        return new i(sink) {
            long bytesWritten = 0L;
            long totalBytes = 0L;

            @Override
            public void a_(c.d source, long byteCount) throws IOException {
                super.a_(source, byteCount);

                if (totalBytes == 0L) {
                    totalBytes = UploadRequestBody.this.b();
                }

                bytesWritten += byteCount;

                progressListener.onProgress(bytesWritten, totalBytes, bytesWritten == totalBytes);
            }
        };

    }

    // writes the wrapped body through the progress-reporting sink
    @Override
    public void a(c.e sink) throws IOException {
        if (bufferedSink == null) {
            //包装完成的BufferedSink
            bufferedSink = n.a(wrapSink(sink));
        }
        requestBody.a(bufferedSink);
        //必须调用flush，否则最后一部分数据可能不会被写入
        bufferedSink.flush();
    }

    // content length of the wrapped body
    @Override
    public long b() throws IOException {
        return requestBody.b();
    }
}
