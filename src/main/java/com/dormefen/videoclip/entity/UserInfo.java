/*
 * Serializable user profile with nickname, gender, uid, uhex, introduction text and avatar URL,
 * all Strings with plain getters and setters and no validation.
 */
package com.dormefen.videoclip.entity;

import java.io.Serializable;

public class UserInfo implements Serializable {
    /**
     * 昵称
     */
    private String nickname;
    /**
     * 性别
     */
    private String gender;
    /**
     * 用户UID
     */
    private String uid;

    /**
     * uhex is declared below this getter but behaves like the other fields; it reads null until
     * setUhex is called.
     */
    public String getUhex() {
        return uhex;
    }

    private String uhex;
    /**
     * introduce
     */
    private String introduce;
    /**
     * headimgurl(用户头像url)
     */
    private String headimgurl;

    /**
     * gender is kept as raw text; this class maps none of its values.
     */
    public String getGender() {
        return gender;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }

    public String getIntroduce() {
        return introduce;
    }

    public String getNickname() {
        return nickname;
    }

    public String getUid() {
        return uid;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setHeadimgurl(String headimgurl) {
        this.headimgurl = headimgurl;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setUhex(String uhex) {
        this.uhex = uhex;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
