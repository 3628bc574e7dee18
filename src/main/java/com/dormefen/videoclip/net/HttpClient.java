/*
 * Sends HTTP calls through one shared OkHttp client and delivers their outcome on the main thread.
 * post and get build a request, and enqueue or enqueueWholeJson run it asynchronously and parse
 * the body as JSON on the OkHttp thread. The JsonCallback turns that JSON into data on the same
 * thread, and the outcome is wrapped in a CallbackMessage and posted to mainHandler. POST bodies
 * and uploads carry uid, uhex, timestamp, client_info and format, signed by buildSign into a
 * token. Cookies are kept per host for the life of the singleton.
 */
package com.dormefen.videoclip.net;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.dormefen.videoclip.VideoclipApplication;
import com.dormefen.videoclip.callback.ProgressListener;
import com.dormefen.videoclip.entity.Result;
import com.dormefen.videoclip.util.DeviceUtil;
import com.dormefen.videoclip.util.HashUtil;
import com.dormefen.videoclip.util.UserManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class HttpClient {
    /**
     * Timeouts are in seconds; they are read only once, when the instance's OkHttp client is
     * built.
     */
    private static int connectTimeout = 15;
    private static int readTimeout = 15;
    private static int writeTimeout = 10;
    /**
     * Combined with the request timestamp in the second half of every token buildSign produces.
     */
    private static String signKey = "abc";

    /**
     * Guards lazy creation of the singleton in getInstance.
     */
    private static Object lock = new Object();

    private static HttpClient instance;

    /**
     * Cookies are keyed by host name only, so every path and port on a host shares one list.
     */
    final Map<String, List<Cookie>> cookieStore = new ConcurrentHashMap<>();

    private OkHttpClient client = new OkHttpClient.Builder()
            .readTimeout(readTimeout, TimeUnit.SECONDS)
            .writeTimeout(writeTimeout, TimeUnit.SECONDS)
            .connectTimeout(connectTimeout, TimeUnit.SECONDS)
            .cookieJar(new CookieJar() {
                @Override
                public void saveFromResponse(HttpUrl httpUrl, List<Cookie> cookies) {
                    // Replaces the host's stored list with the cookies of the latest response
                    // instead of merging them.
                    cookieStore.put(httpUrl.host(), cookies);
                }

                @Override
                public List<Cookie> loadForRequest(HttpUrl httpUrl) {
                    List<Cookie> cookies = cookieStore.get(httpUrl.host());
                    // A host never seen gets an empty list, so requests to it carry no stored
                    // cookies.
                    if (cookies == null) {
                        return new ArrayList<>();
                    }
                    return cookies;
                }
            })
            .retryOnConnectionFailure(true)
            .build();

    /**
     * Runs on the main looper, so JsonCallback.onPostExecute and onError always reach the UI
     * thread; what 1 means success and what 2 means failure.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                CallbackMessage message = (CallbackMessage) msg.obj;
                // A null callback is allowed, and the message is then dropped silently.
                if (message.callback != null) {
                    message.callback.onPostExecute(message.requestId, message.result);
                }
            } else if (msg.what == 2) {
                CallbackMessage message = (CallbackMessage) msg.obj;
                if (message.callback != null) {
                    message.callback.onError(message.requestId, message.exception);
                }
            }
        }
    };

    private HttpClient() {
    }

    // only build get request
    private Request buildGetRequest(String url, Map<String, String> params) {
        // Query parameters are appended in the map's iteration order; a null or empty map leaves
        // the URL untouched.
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (params != null && params.size() > 0) {
            HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
            httpUrl = urlBuilder.build();
        }

        return new Request.Builder().url(httpUrl).build();
    }

    private Request buildPostRequest(String url, Map<String, String> params) {
        // With a non-null map, the signing fields are written into the caller's own map, so it
        // still holds them after the call.
        if (params == null)
            params = new HashMap<>();

        // The same timestamp goes into the form and into the token, so the two always agree.
        String timestamp = System.currentTimeMillis() + "";

        params.put("uid", UserManager.getUid());
        params.put("uhex", UserManager.getUhex());
        params.put("timestamp", timestamp);
        params.put("client_info", DeviceUtil.getClientInfo(VideoclipApplication.getContext(), false));
        params.put("format", "json");
        // The token is added only after signing, so buildSign never sees its own output; any
        // caller key named like these fields is overwritten.
        params.put("token", buildSign(params, timestamp));
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            bodyBuilder.add(entry.getKey(), entry.getValue());
        }
        FormBody formBody = bodyBuilder.build();

        return new Request.Builder().url(url).post(formBody).build();
    }

    /**
     * Lazily creates the single instance; every call takes the lock, even once the instance
     * exists.
     */
    public static HttpClient getInstance() {

        synchronized (lock) {
            if (instance == null) {
                instance = new HttpClient();
            }

            return instance;
        }
    }


    private void enqueue(final int requestId, final Request request, final JsonCallback callback) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The status code is not examined: any body that parses as JSON takes the success
                // path, whatever the response status.
                String body = response.body().string();
                Log.d("strong", "net right " + body);

                try {
                    Result result = new Result();
                    JSONObject json = new JSONObject(body);

                    // A missing code reads as 0 and a missing info as an empty string, following
                    // the org.json opt defaults.
                    result.setCode(json.optInt("code"));
                    result.setInfo(json.optString("info"));

                    // onHandleJSON is called only when data is a JSON object; otherwise the Result
                    // reaches onPostExecute with no data set. It runs on the OkHttp thread, not
                    // the main thread.
                    if (callback != null && json.optJSONObject("data") != null)
                        result.setData(callback.onHandleJSON(requestId, json.optJSONObject("data")));
                    CallbackMessage msg = new CallbackMessage(requestId, callback, result, null);

                    Message message = mainHandler.obtainMessage();
                    message.what = 1;
                    message.obj = msg;
                    message.sendToTarget();
                } catch (Exception e) {
                    CallbackMessage msg = new CallbackMessage(requestId, callback, null, e);

                    Message message = mainHandler.obtainMessage();
                    message.what = 2;
                    message.obj = msg;
                    message.sendToTarget();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Connection, timeout and cancellation failures arrive here and take the same what
                // 2 path as parse errors.
                Log.d("strong", "net error " + e.toString());
                CallbackMessage msg = new CallbackMessage(requestId, callback, null, e);

                Message message = mainHandler.obtainMessage();
                message.what = 2;
                message.obj = msg;
                message.sendToTarget();
            }
        });
    }

    // hands the whole response JSON to the callback instead of its "data" part
    private void enqueueWholeJson(final int requestId, final Request request, final JsonCallback callback) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                Log.d("strong", "net right " + body);

                try {
                    Result result = new Result();
                    JSONObject json = new JSONObject(body);
                    // The full top-level object goes to onHandleJSON, and code and info are left
                    // unset on the Result.
                    if (callback != null) {
                        result.setData(callback.onHandleJSON(requestId, json));
                    }
                    CallbackMessage msg = new CallbackMessage(requestId, callback, result, null);

                    Message message = mainHandler.obtainMessage();
                    message.what = 1;
                    message.obj = msg;
                    message.sendToTarget();
                } catch (Exception e) {
                    CallbackMessage msg = new CallbackMessage(requestId, callback, null, e);

                    Message message = mainHandler.obtainMessage();
                    message.what = 2;
                    message.obj = msg;
                    message.sendToTarget();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("strong", "net error " + e.toString());
                CallbackMessage msg = new CallbackMessage(requestId, callback, null, e);

                Message message = mainHandler.obtainMessage();
                message.what = 2;
                message.obj = msg;
                message.sendToTarget();
            }
        });
    }

    /**
     * Example: entries {b=2, a=1} sort to the string a=1&b=2. That string is hashed, joined by &
     * to the hash of signKey&timestamp, and the joined string is hashed again. An empty map yields
     * an empty token.
     */
    public String buildSign(Map<String, String> params, String timestamp) {
        List<Map.Entry<String, String>> mappingList;
        mappingList = new ArrayList<Map.Entry<String, String>>(params.entrySet());
        Collections.sort(mappingList, new Comparator<Map.Entry<String, String>>() {
            public int compare(Map.Entry<String, String> mapping1, Map.Entry<String, String> mapping2) {
                // Sorting by key makes the token independent of the map's iteration order.
                return mapping1.getKey().compareTo(mapping2.getKey());
            }
        });

        String sign = "";
        if (mappingList != null && mappingList.size() > 0) {
            StringBuffer sb = new StringBuffer();
            for (Map.Entry<String, String> mapping : mappingList) {
                sb.append(mapping.getKey()).append("=");
                // A null value still contributes its key followed by =.
                if (mapping.getValue() != null)
                    sb.append(mapping.getValue());
                else sb.append("");
                sb.append("&");
            }
            // Drops the trailing & left by the last entry.
            sb.deleteCharAt(sb.length() - 1);
            sign = HashUtil.hash(HashUtil.hash(sb.toString()) + "&" + HashUtil.hash(signKey + "&" + timestamp));
        }

        return sign;
    }

    /**
     * Plain GET without query params or signing; the callback receives the whole response JSON.
     */
    public void get(String url, int requestId, JsonCallback callback) {
        enqueueWholeJson(requestId, buildGetRequest(url, null), callback);
    }

    public void post(boolean postMode, String url, int requestId, Map<String, String> params, JsonCallback callback) {
        // An empty or null url falls back to the default host.
        if (TextUtils.isEmpty(url))
            url = "https://www.host.example";
        Log.d("strong", "url " + url);
        if (params != null && params.get("vid") != null)
            Log.d("strong", "argument " + params.get("vid"));
        // true sends a signed form POST; false sends an unsigned GET with the params as its query
        // string. Both pass only the data object to onHandleJSON.
        if (postMode) {
            enqueue(requestId, buildPostRequest(url, params), callback);
        } else {
            enqueue(requestId, buildGetRequest(url, params), callback);
        }
    }

    /**
     * Uploads a PNG file as a cover or an avatar in a multipart form and reports the bytes sent
     * through progressListener; the result is delivered with requestId 0.
     */
    public void upload(boolean isCover, String path, JsonCallback callback, ProgressListener progressListener) {
        //1.构造上传请求，类似web表单
        MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
        HashMap<String, String> params = new HashMap<>();
        String timestamp = System.currentTimeMillis() + "";
        params.put("uid", UserManager.getUid());
        params.put("uhex", UserManager.getUhex());
        params.put("timestamp", timestamp);
        params.put("client_info", DeviceUtil.getClientInfo(VideoclipApplication.getContext(), false));
        params.put("format", "json");
        // type is put in before signing, so the token covers it as well as the five shared fields.
        params.put("type", isCover ? "cover" : "avatar");
        String token = buildSign(params, timestamp);
        params.put("token", token);
        // The form parts repeat the signed fields; the photo part, read from path, is outside the
        // signature.
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("type", isCover ? "cover" : "avatar")
                .addFormDataPart("photo", "temp.png",
                        RequestBody.create(MEDIA_TYPE_PNG, new File(path)))
                .addFormDataPart("uid", params.get("uid"))
                .addFormDataPart("uhex", params.get("uhex"))
                .addFormDataPart("timestamp", params.get("timestamp"))
                .addFormDataPart("client_info", params.get("client_info"))
                .addFormDataPart("format", "json")
                .addFormDataPart("token", token)
                .build();

        //3.图片上传进度条处理包裹
        UploadRequestBody uploadRequestBody = new UploadRequestBody(requestBody, progressListener);

        //4.创建Request
        Request request = new Request.Builder()
                .url("https://www.host.example/app/photo/upload")
                .post(uploadRequestBody)
                .build();

        //5.发送请求
        enqueue(0, request,callback);
    }
}
