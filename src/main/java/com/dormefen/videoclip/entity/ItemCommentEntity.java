/*
 * Gson fills these fields from the comment JSON, and the setters allow building one in code.
 */
package com.dormefen.videoclip.entity;

/**
 * One comment of a video (an item of VideoCommentEntity.list).
 */
public class ItemCommentEntity {
    /**
     * 评论内容
     */
    private String content;
    /**
     * 评论时间, a display string shown as it is
     */
    private String ctime;
    /**
     * 评论人
     */
    private UserInfo user_info;

    public String getContent() {
        return content;
    }

    public String getCtime() {
        return ctime;
    }

    /**
     * Null when the reply has no user_info, because Gson leaves absent fields null.
     */
    public UserInfo getUser_info() {
        return user_info;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCtime(String ctime) {
        this.ctime = ctime;
    }

    public void setUser_info(UserInfo user_info) {
        this.user_info = user_info;
    }
}
