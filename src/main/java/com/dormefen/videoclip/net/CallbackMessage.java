/*
 * Carries one response's outcome from an OkHttp thread to HttpClient.mainHandler; result is null
 * on failure and exception is null on success.
 */
package com.dormefen.videoclip.net;

import com.dormefen.videoclip.entity.Result;

class CallbackMessage {
    final int requestId;
    final JsonCallback callback;
    final Result result;
    final Exception exception;

    CallbackMessage(int requestId, JsonCallback callback, Result result, Exception exception) {
        this.requestId = requestId;
        this.callback = callback;
        this.result = result;
        this.exception = exception;
    }
}
