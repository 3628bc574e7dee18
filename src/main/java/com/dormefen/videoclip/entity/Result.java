/*
 * Holds one server reply: an int status code, message text, an untyped data payload, and the
 * OkHttp response headers stored beside them.
 */
package com.dormefen.videoclip.entity;

import okhttp3.Headers;

/**
 * 获取服务器返回的data实体
 */
public class Result {

    /**
     * 状态码
     */
    private int code;
    /**
     * 返回信息
     */
    private String info;
    /**
     * 返回的data
     */
    private Object data;

    /**
     * 获取状态码
     */
    public int getCode() {
        return code;
    }

    /**
     * 获取data
     */
    public Object getData() {
        // The data is an Object with no type check here, so the caller must know its real type
        // before casting.
        return data;
    }

    /**
     * 获取info
     */
    public String getInfo() {
        return info;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    /**
     * No constructor sets the headers; they stay null until setmHeader is called.
     */
    private Headers mHeader;

    public Headers getmHeader() {
        return mHeader;
    }

    public void setmHeader(Headers header) {
        mHeader = header;
    }
}
