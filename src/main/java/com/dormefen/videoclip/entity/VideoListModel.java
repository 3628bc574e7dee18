/*
 * Serializable summary of one video in a list: like count, title, avatar, video id and the
 * uploader's UserInfo.
 */
package com.dormefen.videoclip.entity;

import java.io.Serializable;

public class VideoListModel implements Serializable {
    /*赞*/
    private String good;
    /*标题*/
    private String title;
    /*头像*/
    private String avatar;
    /*视频ID*/
    private String vid;
    /*用户信息*/
    private UserInfo user_info;

    /**
     * The like count is a String, so sorting or adding needs parsing first.
     */
    public String getGood() {
        return good;
    }

    public String getTitle() {
        return title;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getVid() {
        return vid;
    }

    /**
     * Returns the nested UserInfo reference itself; edits made through it change this model.
     */
    public UserInfo getUser_info() {
        return user_info;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setGood(String good) {
        this.good = good;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUser_info(UserInfo user_info) {
        this.user_info = user_info;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }
}
