/*
 * Mutable holder pairing an int code with a payload of any type; both are set by the constructor
 * and can be changed later through the setters.
 */
package com.dormefen.videoclip.entity;

public class AsyncEvent {
    /**
     * code
     */
    private int code;
    /**
     * subscribe
     */
    private Object subscribe;

    public AsyncEvent(int code, Object subscribe) {
        super();
        this.code = code;
        this.subscribe = subscribe;
    }

    public int getCode() {
        return code;
    }

    /**
     * Builds a new event from the arguments alone; the caller's own fields are not read or
     * changed, yet an existing instance is still needed to call it.
     */
    public AsyncEvent getInstance(int code, Object subscribe) {
        return new AsyncEvent(code, subscribe);
    }

    public Object getSubscribe() {
        return subscribe;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setSubscribe(Object subscribe) {
        this.subscribe = subscribe;
    }
}
