/*
 * Holds the fields of one store submission as strings plus one int, with plain getters and
 * setters. Extending DataSupport makes it a LitePal model, so each field maps to a table column
 * and instances can be saved and queried directly. Nothing here checks or converts values.
 */
package com.taltarel.shangkeduo.retrofit.bean;

import org.litepal.crud.DataSupport;

public class StoreAddDetail extends DataSupport{

    /**
     * Pictures are kept in one String rather than a list, so grouping several images into it, and
     * splitting them back out, happens outside this class.
     */
    private String images;//图片
    private String licenceimage;//营业执照
    private String callcardimage;//名片
    private String logo;//logo
    /**
     * Tags are also one String with no link to MarkList, so any format for joining several tags is
     * set by the callers.
     */
    private String marks;//标签
    private String sellername;//销售员名字
    private String brandname;//品牌名
    private String brandsummary;//品牌简介
    private String extendedcity;//拓展城市
    /**
     * The only numeric field; it reads 0 when never set, and a caller cannot tell that apart from
     * a real 0.
     */
    private int expansionmode;//拓展方式

    /**
     * These measurements are strings, so units and number formats are whatever the caller wrote;
     * nothing here parses or compares them.
     */
    private String acreage;//面积
    private String leaselength;//租期
    private String floor;//楼层
    private String airconditioner;//空调
    private String supplyelectricity;//供电
    private String seweragesystem;//排污设备
    private String columnspacing;//柱间距
    private String flue;//烟道
    private String floorheight;//层高


    /**
     * Accessors only read and write the field; because LitePal maps fields to columns by name,
     * renaming a field changes which column it maps to.
     */
    public String getImages() {
        return images;
    }

    public void setImages(String images) {
        this.images = images;
    }

    public String getLicenceimage() {
        return licenceimage;
    }

    public void setLicenceimage(String licenceimage) {
        this.licenceimage = licenceimage;
    }

    public String getCallcardimage() {
        return callcardimage;
    }

    public void setCallcardimage(String callcardimage) {
        this.callcardimage = callcardimage;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getMarks() {
        return marks;
    }

    public void setMarks(String marks) {
        this.marks = marks;
    }

    public String getSellername() {
        return sellername;
    }

    public void setSellername(String sellername) {
        this.sellername = sellername;
    }

    public String getBrandname() {
        return brandname;
    }

    public void setBrandname(String brandname) {
        this.brandname = brandname;
    }

    public String getBrandsummary() {
        return brandsummary;
    }

    public void setBrandsummary(String brandsummary) {
        this.brandsummary = brandsummary;
    }

    public String getExtendedcity() {
        return extendedcity;
    }

    public void setExtendedcity(String extendedcity) {
        this.extendedcity = extendedcity;
    }

    public int getExpansionmode() {
        return expansionmode;
    }

    public void setExpansionmode(int expansionmode) {
        this.expansionmode = expansionmode;
    }

    public String getAcreage() {
        return acreage;
    }

    public void setAcreage(String acreage) {
        this.acreage = acreage;
    }

    public String getLeaselength() {
        return leaselength;
    }

    public void setLeaselength(String leaselength) {
        this.leaselength = leaselength;
    }

    public String getFloor() {
        return floor;
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }

    public String getAirconditioner() {
        return airconditioner;
    }

    public void setAirconditioner(String airconditioner) {
        this.airconditioner = airconditioner;
    }

    public String getSupplyelectricity() {
        return supplyelectricity;
    }

    public void setSupplyelectricity(String supplyelectricity) {
        this.supplyelectricity = supplyelectricity;
    }

    public String getSeweragesystem() {
        return seweragesystem;
    }

    public void setSeweragesystem(String seweragesystem) {
        this.seweragesystem = seweragesystem;
    }

    public String getColumnspacing() {
        return columnspacing;
    }

    public void setColumnspacing(String columnspacing) {
        this.columnspacing = columnspacing;
    }

    public String getFlue() {
        return flue;
    }

    public void setFlue(String flue) {
        this.flue = flue;
    }

    public String getFloorheight() {
        return floorheight;
    }

    public void setFloorheight(String floorheight) {
        this.floorheight = floorheight;
    }
}
