/*
 * Carries one upload: the video and cover URLs, clip start and end times, description, type id and
 * coordinates are fixed at construction. token and vid are filled in later through setters, and
 * picUrl can also be replaced. The remaining fields have no setters, so changing them means
 * building a new object.
 */
package com.dormefen.videoclip.entity;

/**
 * Description:上传保存
 */
public class UploadEntity {
    /**
     * token and vid are not constructor arguments; they stay null until setToken and setVid run.
     */
    private String token;
    private String videoUrl;
    private String picUrl;
    /**
     * 开头时间
     */
    private long mStartTime;
    /**
     * 结束时间
     */
    private long mEndTime;
    private String descrip;
    /*视频ID*/
    private String vid;
    /*分类ID*/
    private String mTypeId;

    /**
     * Coordinates are Strings returned exactly as given; no format or range is checked.
     */
    public String getLongitude() {
        return longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    private String longitude;
    private String latitude;

    /**
     * The argument order differs from the field order: times come first, then the two URLs, the
     * description, type id, longitude and latitude. Swapping two long arguments, or two String
     * ones, still compiles.
     */
    public UploadEntity(long mStartTime, long mEndTime, String videoUrl, String picUrl, String descrip,String typeId,String longitude,String latitude) {
        this.mStartTime = mStartTime;
        this.mEndTime = mEndTime;
        this.videoUrl = videoUrl;
        this.picUrl = picUrl;
        this.descrip = descrip;
        this.mTypeId = typeId;
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public String getDescrip() {
        return descrip;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public String getToken() {
        return token;
    }

    public String getVid() {
        return vid;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public long getmEndTime() {
        return mEndTime;
    }

    public long getmStartTime() {
        return mStartTime;
    }

    public String getmTypeId() {
        return mTypeId;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }
}
