/*
 * Wraps a request body so that the bytes written to the network are counted and reported to a
 * ProgressListener. writeTo routes the wrapped body through a counting sink made by wrapSink. That
 * sink calls onProgress after every chunk with the running total and the body's length.
 */
package com.dormefen.videoclip.net;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

import com.dormefen.videoclip.callback.ProgressListener;

import java.io.IOException;

public class UploadRequestBody extends RequestBody {
    private RequestBody requestBody;

    ProgressListener progressListener;

    private BufferedSink bufferedSink;

    public UploadRequestBody(RequestBody requestBody, ProgressListener progressListener) {
        this.requestBody = requestBody;
        this.progressListener = progressListener;
    }

    // content type of the wrapped body
    @Override
    public MediaType contentType() {
        return requestBody.contentType();
    }

    private Sink wrapSink(Sink sink) {
        return new ForwardingSink(sink) {
            // The counters live in each wrapped sink, so every writeTo starts counting from zero.
            long bytesWritten = 0L;
            long totalBytes = 0L;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);

                // The length is fetched lazily on the first chunk and then reused.
                if (totalBytes == 0L) {
                    totalBytes = UploadRequestBody.this.contentLength();
                }

                bytesWritten += byteCount;

                // Example: a 1000-byte body written as 600 then 400 bytes reports (600,1000,false)
                // and then (1000,1000,true).
                progressListener.onProgress(bytesWritten, totalBytes, bytesWritten == totalBytes);
            }
        };

    }

    // writes the wrapped body through the progress-reporting sink
    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Wrapped anew on every write, so a second write goes to the sink it is given
        bufferedSink = Okio.buffer(wrapSink(sink));
        requestBody.writeTo(bufferedSink);
        //必须调用flush，否则最后一部分数据可能不会被写入
        bufferedSink.flush();
    }

    // content length of the wrapped body
    @Override
    public long contentLength() throws IOException {
        return requestBody.contentLength();
    }
}
