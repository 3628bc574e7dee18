/*
 * Serializable bundle holding version info, a maker, the user's UserInfo, a list of TabTypeEntity
 * entries and an int login value, each read and written through its own accessor.
 */
package com.dormefen.videoclip.entity;

import java.io.Serializable;
import java.util.List;

public class TabEntity implements Serializable {
    /**
     * 版本信息
     */
    private Version version;

    /**
     * 影片制作人
     */
    private Maker vmaker;
    /**
     * 用户信息
     */
    private UserInfo user_info;
    /**
     * vtype
     */
    private List<TabTypeEntity> vtype;
    /**
     * login
     */
    private int login;
    public Version getVersion() {
        return version;
    }

    public Maker getVmaker() {
        return vmaker;
    }

    public UserInfo getUser_info() {
        return user_info;
    }

    public List<TabTypeEntity> getVtype() {
        return vtype;
    }

    /**
     * login is a primitive int, so it reads 0 when never set, while the object fields read null.
     */
    public int getLogin() {
        return login;
    }

    public void setVersion(Version version) {
        this.version = version;
    }

    public void setVmaker(Maker vmaker) {
        this.vmaker = vmaker;
    }

    public void setUser_info(UserInfo user_info) {
        this.user_info = user_info;
    }

    public void setVtype(List<TabTypeEntity> vtype) {
        this.vtype = vtype;
    }

    public void setLogin(int login) {
        this.login = login;
    }
}
