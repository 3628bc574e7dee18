/*
 * Comment data for a video: a cid string and a list of ItemCommentEntity items, both null until
 * set.
 */
package com.dormefen.videoclip.entity;

import java.util.List;

public class VideoCommentEntity {

    private String cid;
    private List<ItemCommentEntity> list;

    public String getCid() {
        return cid;
    }

    public List<ItemCommentEntity> getList() {
        return list;
    }


    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setList(List<ItemCommentEntity> list) {
        this.list = list;
    }}
