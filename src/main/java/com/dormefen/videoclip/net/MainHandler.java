/*
 * Delivers TaskRunner outcomes on its looper thread: what 1 passes data[0] to onPostExecute, and
 * what 2 casts data[0] to Exception for onError; other codes are ignored.
 */
package com.dormefen.videoclip.net;

import android.os.Handler;
import android.os.Message;

class MainHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
        TaskResult result = (TaskResult) msg.obj;
        switch (msg.what) {
            case 1:
                // There is only one result
                result.callback.onPostExecute(result.data[0]);
                break;
            case 2:
                result.callback.onError((Exception) result.data[0]);
                break;
        }
    }
}
