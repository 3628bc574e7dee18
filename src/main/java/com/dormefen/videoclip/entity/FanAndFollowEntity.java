/*
 * Gson-bound page of fan or follow entries.
 */
package com.dormefen.videoclip.entity;

import java.util.List;

/**
 * Description:粉丝或关注列表的一页
 */
public class FanAndFollowEntity {

    /**
     * Stays null when the reply has no list.
     */
    private List<ItemFollowAndFansEntity> list;

    public List<ItemFollowAndFansEntity> getList() {
        return list;
    }
}
