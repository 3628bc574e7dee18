/*
 * Asks the version endpoint for update information, sending no parameters; the reply goes to the
 * caller's callback.
 */
package com.dormefen.videoclip.api;

import com.dormefen.videoclip.net.JsonCallback;

public class VersionRequest extends BaseRequest{

    public void checkVersion(int requestCode, JsonCallback callback){
        send("https://www.videoclip.example/app/main/version", requestCode, null, callback);
    }
}
