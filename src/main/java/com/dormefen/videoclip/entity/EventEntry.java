/*
 * Mutable pair of an int code and a payload held as Object, so reading the payload back needs a
 * cast to its real type.
 */
package com.dormefen.videoclip.entity;

public class EventEntry {
    /**
     * code
     */
    private int code;
    /**
     * subscribe
     */
    private Object subscribe;

    public EventEntry(int code, Object subscribe) {
        super();
        this.code = code;
        this.subscribe = subscribe;
    }

    /**
     * Static factory that gives the same result as the constructor; unlike the same-named method
     * in AsyncEvent, it needs no existing instance.
     */
    public static EventEntry getInstance(int code, Object subscribe) {
        return new EventEntry(code, subscribe);
    }

    public int getCode() {
        return code;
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
