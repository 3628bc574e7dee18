/*
 * Pairs an AsyncCallback with its outcome for MainHandler, which reads only the first data
 * element.
 */
package com.dormefen.videoclip.net;

class TaskResult<T> {
    final AsyncCallback callback;
    final Object[] data;

    TaskResult(AsyncCallback callback, Object... data) {
        this.callback = callback;
        this.data = data;
    }
}
