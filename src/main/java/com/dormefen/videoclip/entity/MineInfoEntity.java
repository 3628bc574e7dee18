/*
 * Serializable profile snapshot: counters for likes, fans, follows and videos, a follow flag, and
 * a nested UserInfo with the user's own details, all read and written through plain accessors.
 */
package com.dormefen.videoclip.entity;

import java.io.Serializable;

/**
 * Description:个人信息实体类
 */

public class MineInfoEntity implements Serializable {

    /**
     * Each counter is a String, not a number; nothing here converts them, so arithmetic needs
     * parsing and a null check first.
     */
    private String good_num;
    private String is_follow;
    private String fans_num;
    private String follow_num;
    private UserInfo user_info;
    private String video_num;

    public String getFans_num() {
        return fans_num;
    }

    public String getFollow_num() {
        return follow_num;
    }

    public String getGood_num() {
        return good_num;
    }

    public String getIs_follow() {
        return is_follow;
    }

    /**
     * Returns the nested object itself, not a copy, so changes made through it show in this
     * entity.
     */
    public UserInfo getUser_info() {
        return user_info;
    }

    public String getVideo_num() {
        return video_num;
    }

    public void setFans_num(String fans_num) {
        this.fans_num = fans_num;
    }

    public void setFollow_num(String follow_num) {
        this.follow_num = follow_num;
    }

    public void setGood_num(String good_num) {
        this.good_num = good_num;
    }

    public void setIs_follow(String is_follow) {
        this.is_follow = is_follow;
    }

    public void setUser_info(UserInfo user_info) {
        this.user_info = user_info;
    }

    public void setVideo_num(String video_num) {
        this.video_num = video_num;
    }
}
