/*
 * Serializable row for a fans or follow list, holding avatar URL, nickname, uid and follow flag,
 * all as Strings with no validation.
 */
package com.dormefen.videoclip.entity;

import java.io.Serializable;

/**
 * Description:粉丝和关注列表
 */

public class ItemFollowAndFansEntity implements Serializable {
    /**
     * 头像
     */
    private String headimgurl;
    /**
     * 昵称
     */
    private String nickname;
    /**
     * uid
     */
    private String uid;
    /**
     * is_follow
     */
    private String is_follow;

    public String getHeadimgurl() {
        return headimgurl;
    }

    /**
     * The follow flag is stored as raw text; no parsing or default is applied, so it stays null
     * until set.
     */
    public String getIs_follow() {
        return is_follow;
    }

    public String getNickname() {
        return nickname;
    }

    /**
     * The accessor names follow the underscore field names, as getIs_follow shows, so renaming a
     * field changes its accessors too.
     */
    public String getUid() {
        return uid;
    }

    public void setHeadimgurl(String headimgurl) {
        this.headimgurl = headimgurl;
    }

    public void setIs_follow(String is_follow) {
        this.is_follow = is_follow;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
