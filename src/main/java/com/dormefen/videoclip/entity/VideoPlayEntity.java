/*
 * Serializable data for playing one video. It holds the playback URL, duration, file size, title
 * and avatar, counts for likes, shares, views and comments, flags for whether the viewer liked the
 * video or follows its author, and the author's UserInfo. Every field is a String except
 * user_info, and no field is computed or checked, so each getter returns exactly what its setter
 * stored.
 */
package com.dormefen.videoclip.entity;

import java.io.Serializable;

/**
 * description:视频播放实体类
 */

public class VideoPlayEntity implements Serializable{

    private String good;
    /**
     * is_good and is_follow are flags stored as text; this class does not define which values mean
     * true.
     */
    private String is_good;
    private String avatar;
    private String share;
    private String watch;
    /**
     * duration and fsize are text too; this class fixes no unit for them, so parse them to match
     * the format of whatever fills them.
     */
    private String duration;
    private String title;
    private String fsize;
    private String is_follow;
    private String url;
    private UserInfo user_info;
    private String comment;

    public String getAvatar() {
        return avatar;
    }

    public String getComment() {
        return comment;
    }

    public String getDuration() {
        return duration;
    }

    public String getFsize() {
        return fsize;
    }

    public String getGood() {
        return good;
    }

    public String getIs_follow() {
        return is_follow;
    }

    public String getIs_good() {
        return is_good;
    }

    public String getShare() {
        return share;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The URL is returned unchecked and is null if never set.
     */
    public String getUrl() {
        return url;
    }

    public UserInfo getUser_info() {
        return user_info;
    }

    public String getWatch() {
        return watch;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setFsize(String fsize) {
        this.fsize = fsize;
    }

    public void setGood(String good) {
        this.good = good;
    }

    public void setIs_follow(String is_follow) {
        this.is_follow = is_follow;
    }

    public void setIs_good(String is_good) {
        this.is_good = is_good;
    }

    public void setShare(String share) {
        this.share = share;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUser_info(UserInfo user_info) {
        this.user_info = user_info;
    }

    public void setWatch(String watch) {
        this.watch = watch;
    }
}
