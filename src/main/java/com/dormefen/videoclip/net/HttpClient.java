package com.dormefen.videoclip.net;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import b.ad;
import b.ae;
import b.af;
import b.ah;
import b.ai;
import b.am;
import b.an;
import b.ao;
import b.ap;
import b.p;
import b.q;
import b.t;
import b.u;
import b.y;
import b.z;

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
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class HttpClient {
    private static int connectTimeout = 15;
    private static int readTimeout = 15;
    private static int writeTimeout = 10;
    private static String signKey = "abc";

    private static Object lock = new Object();

    private static HttpClient instance;

    final HashMap<String, List<p>> cookieStore = new HashMap<>();

    private ah client = new ai()
            .a(readTimeout, TimeUnit.SECONDS)
            .c(writeTimeout, TimeUnit.SECONDS)
            .b(connectTimeout, TimeUnit.SECONDS)
            .a(new q() {
                @Override
                public void a(y httpUrl, List<p> cookies) {
                    cookieStore.put(httpUrl.f(), cookies);
                }

                @Override
                public List<p> a(y httpUrl) {
                    List<p> cs = cookieStore.get(httpUrl.f());
                    if (cs == null) {
                        return new ArrayList<>();
                    }
                    return cs;
                }
            })
            .a(true)
            .a();

    public static Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                CallbackMessage message = (CallbackMessage) msg.obj;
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
    private am buildGetRequest(String url, Map<String, String> params) {
        y httpUrl = y.e(url);
        if (params != null && params.size() > 0) {
            z urlBuilder = httpUrl.m();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                urlBuilder.a(entry.getKey(), entry.getValue());
            }
            httpUrl = urlBuilder.c();
        }

        return new an().a(httpUrl).a();
    }

    private am buildPostRequest(String url, Map<String, String> params) {
        if (params == null)
            params = new HashMap<>();

        String timestamp = System.currentTimeMillis() + "";

        params.put("uid", UserManager.getUid());
        params.put("uhex", UserManager.getUhex());
        params.put("timestamp", timestamp);
        params.put("client_info", DeviceUtil.getClientInfo(VideoclipApplication.getContext(), false));
        params.put("format", "json");
        params.put("sign", signKey);
        params.put("token", buildSign(params, timestamp));
        u bodyBuilder = new u();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            bodyBuilder.a(entry.getKey(), entry.getValue());
        }
        t formBody = bodyBuilder.a();

        return new an().a(url).a(formBody).a();
    }

    public static HttpClient getInstance() {

        synchronized (lock) {
            if (instance == null) {
                instance = new HttpClient();
            }

            return instance;
        }
    }


    private void enqueue(final int requestId, final am request, final JsonCallback callback) {
        client.a(request).a(new b.g() {
            @Override
            public void a(b.f call, ap response) throws IOException {
                String vids = response.e().e();
                Log.d("strong", "net right " + vids);

                try {
                    Result r = new Result();
                    JSONObject json = new JSONObject(vids);

                    r.setCode(json.optInt("code"));
                    r.setInfo(json.optString("info"));

                    if (callback != null && json.optJSONObject("data") != null)
                        r.setData(callback.onHandleJSON(requestId, json.optJSONObject("data")));
                    CallbackMessage msg = new CallbackMessage(requestId, callback, r, null);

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
            public void a(b.f call, IOException e) {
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
    private void enqueuePost(final int requestId, final am request, final JsonCallback callback) {
        client.a(request).a(new b.g() {
            @Override
            public void a(b.f call, ap response) throws IOException {
                String vids = response.e().e();
                Log.d("strong", "net right " + vids);

                try {
                    Result r = new Result();
                    JSONObject json = new JSONObject(vids);
                    if (callback != null) {
                        r.setData(callback.onHandleJSON(requestId, json));
                    }
                    CallbackMessage msg = new CallbackMessage(requestId, callback, r, null);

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
            public void a(b.f call, IOException e) {
                Log.d("strong", "net error " + e.toString());
                CallbackMessage msg = new CallbackMessage(requestId, callback, null, e);

                Message message = mainHandler.obtainMessage();
                message.what = 2;
                message.obj = msg;
                message.sendToTarget();
            }
        });
    }

    public String buildSign(Map<String, String> params, String timestamp) {
        List<Map.Entry<String, String>> mappingList;
        mappingList = new ArrayList<Map.Entry<String, String>>(params.entrySet());
        Collections.sort(mappingList, new Comparator<Map.Entry<String, String>>() {
            public int compare(Map.Entry<String, String> mapping1, Map.Entry<String, String> mapping2) {
                return mapping1.getKey().compareTo(mapping2.getKey());
            }
        });

        String sign = "";
        if (mappingList != null && mappingList.size() > 0) {
            StringBuffer sb = new StringBuffer();
            for (Map.Entry<String, String> mapping : mappingList) {
                sb.append(mapping.getKey()).append("=");
                if (mapping.getValue() != null)
                    sb.append(mapping.getValue());
                else sb.append("");
                sb.append("&");
            }
            sb.deleteCharAt(sb.length() - 1);
            sign = HashUtil.hash(HashUtil.hash(sb.toString()) + "&" + HashUtil.hash(signKey + "&" + timestamp));
        }

        return sign;
    }

    public void get(String url, int requestId, JsonCallback callback) {
        enqueuePost(requestId, buildGetRequest(url, null), callback);
    }

    public void post(boolean postMode, String url, int requestId, Map<String, String> params, JsonCallback callback) {
        if (TextUtils.isEmpty(url))
            url = "http://www.host.example";
        Log.d("strong", "url " + url);
        if (params != null && params.get("vid") != null)
            Log.d("strong", "argument " + params.get("vid"));
        if (postMode) {
            enqueue(requestId, buildPostRequest(url, params), callback);
        } else {
            enqueue(requestId, buildGetRequest(url, params), callback);
        }
    }

    public void upload(boolean isCover, String path, JsonCallback callback, ProgressListener progressListener) {
        //1.构造上传请求，类似web表单
        ad MEDIA_TYPE_PNG = ad.a("image/png");
        HashMap<String, String> params = new HashMap<>();
        String timestamp = System.currentTimeMillis() + "";
        params.put("uid", UserManager.getUid());
        params.put("uhex", UserManager.getUhex());
        params.put("timestamp", timestamp);
        params.put("client_info", DeviceUtil.getClientInfo(VideoclipApplication.getContext(), false));
        params.put("format", "json");
        params.put("sign", signKey);
        params.put("type", isCover ? "cover" : "avatar");
        String token = buildSign(params, timestamp);
        params.put("token", token);
        ae requestBody = new af()
                .a(ae.e)
                .a("type", isCover ? "cover" : "avatar")
                .a("photo", "temp.png",
                        ao.a(MEDIA_TYPE_PNG, new File(path)))
                .a("uid", params.get("uid"))
                .a("uhex", params.get("uhex"))
                .a("timestamp", params.get("timestamp"))
                .a("client_info", params.get("client_info"))
                .a("format", "json")
                .a("sign", signKey)
                .a("token", token)
                .a();

        //3.图片上传进度条处理包裹
        UploadRequestBody uploadRequestBody = new UploadRequestBody(requestBody, progressListener);

        //4.创建Request
        am request = new an()
                .a("http://www.host.example/app/photo/upload")
                .a(uploadRequestBody)
                .a();

        //5.发送请求
        enqueue(0, request,callback);
    }
}
