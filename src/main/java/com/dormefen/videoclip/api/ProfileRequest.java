/*
 * Wraps the profile endpoints: each method fills a fresh parameter map and hands it to
 * BaseRequest.send, so results arrive only through the caller's callback. Calls on my/ URLs take
 * no user id from the caller, while home/ calls name another user with huid. List calls ask for
 * twenty items per page.
 */
package com.dormefen.videoclip.api;

import android.text.TextUtils;
import android.util.Log;

import com.dormefen.videoclip.net.JsonCallback;
import com.dormefen.videoclip.util.UserManager;

import java.util.HashMap;
import java.util.Map;

public class ProfileRequest extends BaseRequest{

    /**
     * Parameter order here is requestCode then page, the reverse of PagedRequest.fetchPage, so
     * swapping the two still compiles but requests the wrong page.
     */
    public void getVideos(int requestCode, int currentPage, JsonCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(currentPage));
        params.put("pnum", "20");
        send("https://www.videoclip.example/app/my/video", requestCode, params, callback);
    }

    /**
     * isFollow picks the endpoint, true for my/follow and false for my/fans; the parameters are
     * otherwise the same.
     */
    public void getFollowOrFans(int requestCode, int currentPage, JsonCallback callback, boolean isFollow) {
        String url = isFollow ? "https://www.videoclip.example/app/my/follow" : "https://www.videoclip.example/app/my/fans";
        Map<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(currentPage));
        params.put("pnum", "20");
        send(url, requestCode, params, callback);
    }

    public void getHomeVideos(int requestCode, int currentPage, String huid, JsonCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("page", String.valueOf(currentPage));
        params.put("pnum", "20");
        params.put("huid", huid);
        send("https://www.videoclip.example/app/home/myvideo", requestCode, params, callback);
    }

    /**
     * Unlike the other my/ calls, this one sends uid and uhex read from UserManager at call time,
     * so it uses whatever session is stored when invoked.
     */
    public void getMyInfo(int requestCode, JsonCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("uid", UserManager.getUid());
        params.put("uhex", UserManager.getUhex());
        send("https://www.videoclip.example/app/my/info", requestCode, params, callback);
    }

    /**
     * Argument order differs from getFollowOrFans: huid comes before the page, and isFollow still
     * chooses between the follow and fans endpoints.
     */
    public void getHomeFollowOrFans(int requestCode, String huid, int page, JsonCallback callback, boolean isFollow) {
        String url = isFollow ? "https://www.videoclip.example/app/home/myfollow" : "https://www.videoclip.example/app/home/myfans";
        Map<String, String> params = new HashMap<>();
        params.put("huid", huid);
        params.put("page", String.valueOf(page));
        params.put("pnum", "20");
        send(url, requestCode, params, callback);
    }

    public void getHomeInfo(int requestCode, String huid, JsonCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("huid", huid);
        send("https://www.videoclip.example/app/home/info", requestCode, params, callback);
    }

    /**
     * Fields that TextUtils.isEmpty finds null or empty are left out, so a partial edit sends only
     * what was given; for example nickName "Ann" with the rest null sends a single nickname entry,
     * and all empty still sends an empty map. Each included value is logged under the tag strong.
     */
    public void modifyInfo(int requestCode, String nickName, String headimgurl, String gender, String introduce, JsonCallback callback){
        Map<String, String> params = new HashMap<>();
        if (!TextUtils.isEmpty(nickName)){
            params.put("nickname", nickName);
            Log.d("strong", "modify nickName " + nickName);
        }

        if(!TextUtils.isEmpty(headimgurl)){
            params.put("headimgurl", headimgurl);
            Log.d("strong", "modify headimgurl " + headimgurl);
        }

        if(!TextUtils.isEmpty(gender)){
            params.put("gender", gender);
            Log.d("strong", "modify gender " + gender);
        }
        if(!TextUtils.isEmpty(introduce)){
            params.put("introduce", introduce);
            Log.d("strong", "modify introduce " + introduce);
        }

        send("https://www.videoclip.example/app/my/modifyinfo", requestCode, params, callback);
    }
}
