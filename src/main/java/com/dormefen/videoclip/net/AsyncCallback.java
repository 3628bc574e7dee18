/*
 * Task contract for TaskRunner: prepare on the caller's thread, compute on a pool thread, then
 * deliver a result or an error.
 */
package com.dormefen.videoclip.net;

public interface AsyncCallback {
    void onPreExecute();

    Object doInBackground(Object... params);

    void onPostExecute(Object result);

    void onError(Exception exception);
}
