/*
 * Carries one shop's detail as plain fields with getters and setters and no logic. Unlike the
 * other beans here it does not extend DataSupport, so it has no LitePal save or query methods and
 * lives only in memory.
 */
package com.taltarel.shangkeduo.retrofit.bean;

import java.util.ArrayList;

public class ProgramDetail {
    private String detailurl;//简介
    private String id;//商铺id 唯一标识
    /**
     * The three lists stay null until set, and the getters hand back the stored list itself rather
     * than a copy, so a caller who edits a returned list changes this object.
     */
    private ArrayList<String> images;//图片
    private String name;//商铺名
    private ArrayList<String> detaillist;//左下列表label
    private ArrayList<String> need;//右下列表的label
    private String endtime;//结束时间
    /**
     * Kept as a float with no range check, so any value that is set is stored as given.
     */
    private float schedule;//底部现在启动的值
    private String licenceimage;//营业执照
    private String proxyimage;//代理证书
    /**
     * Reads 0 when never set, since int fields default to zero.
     */
    private int btntype;//底部按钮状态

    public String getDetailurl() {
        return detailurl;
    }

    public void setDetailurl(String detailurl) {
        this.detailurl = detailurl;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public ArrayList<String> getImages() {
        return images;
    }

    public void setImages(ArrayList<String> images) {
        this.images = images;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<String> getDetaillist() {
        return detaillist;
    }

    public void setDetaillist(ArrayList<String> detaillist) {
        this.detaillist = detaillist;
    }

    public ArrayList<String> getNeed() {
        return need;
    }

    public void setNeed(ArrayList<String> need) {
        this.need = need;
    }

    public String getEndtime() {
        return endtime;
    }

    public void setEndtime(String endtime) {
        this.endtime = endtime;
    }

    public float getSchedule() {
        return schedule;
    }

    public void setSchedule(float schedule) {
        this.schedule = schedule;
    }

    public String getLicenceimage() {
        return licenceimage;
    }

    public void setLicenceimage(String licenceimage) {
        this.licenceimage = licenceimage;
    }

    public String getProxyimage() {
        return proxyimage;
    }

    public void setProxyimage(String proxyimage) {
        this.proxyimage = proxyimage;
    }

    public int getBtntype() {
        return btntype;
    }

    public void setBtntype(int btntype) {
        this.btntype = btntype;
    }
}
