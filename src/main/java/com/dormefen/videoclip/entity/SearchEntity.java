/*
 * Search results split into two lists, matching users and matching videos; each is null until set.
 */
package com.dormefen.videoclip.entity;

import java.io.Serializable;
import java.util.List;

/**
 * Description:搜索结果
 */

public class SearchEntity implements Serializable {

    private List<UserInfo> ulist;
    private List<VideoListModel> vlist;

    /**
     * Returns the stored list itself, so changes to it change this entity.
     */
    public List<UserInfo> getUlist() {
        return ulist;
    }

    public List<VideoListModel> getVlist() {
        return vlist;
    }

    public void setUlist(List<UserInfo> ulist) {
        this.ulist = ulist;
    }

    public void setVlist(List<VideoListModel> vlist) {
        this.vlist = vlist;
    }
}
