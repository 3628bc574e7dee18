/*
 * Gson fills type, name and icon for server categories. name and localIcon also have setters, so a
 * local tab can be built in code without JSON.
 */
package com.dormefen.videoclip.entity;

import java.io.Serializable;

/**
 * A video category (a vtype item of /app/main/version). The two local tabs (hot, follow) have no
 * type and carry a bundled drawable in localIcon instead of an icon URL.
 */
public class TabTypeEntity implements Serializable {
    /**
     * 类型ID
     */
    private String type;
    /**
     * 名称
     */
    private String name;
    /**
     * 图标url
     */
    private String icon;
    /**
     * Drawable resource id of a local tab; never in JSON, 0 for server categories.
     */
    private int localIcon;

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    /**
     * Callers can test for a nonzero value to choose between the bundled drawable and loading the
     * icon URL.
     */
    public int getLocalIcon() {
        return localIcon;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLocalIcon(int localIcon) {
        this.localIcon = localIcon;
    }
}
