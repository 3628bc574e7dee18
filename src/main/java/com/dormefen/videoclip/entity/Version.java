/*
 * Gson-bound update information, serializable so it can be passed between components.
 */
package com.dormefen.videoclip.entity;

import java.io.Serializable;

/**
 * The server's latest app version (version of /app/main/version).
 */
public class Version implements Serializable {
    /**
     * 版本号, a decimal integer string
     */
    private String code;
    /**
     * 下载地址
     */
    private String download;
    /**
     * 更新说明
     */
    private String description;

    /**
     * Parse it with Integer.parseInt before comparing it with an int versionCode; a non-numeric
     * value throws NumberFormatException.
     */
    public String getCode() {
        return code;
    }

    public String getDownload() {
        return download;
    }

    public String getDescription() {
        return description;
    }
}
