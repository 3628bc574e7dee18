/*
 * Gson-bound key/value pair, serializable so it can travel in an Intent or Bundle.
 */
package com.dormefen.videoclip.entity;

import java.io.Serializable;

/**
 * The video maker's configuration pair (vmaker of /app/main/version).
 */
public class Maker implements Serializable {

    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
