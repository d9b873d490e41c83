/*
 * An agency program row from program/list that is also a LitePal DataSupport row, so it can be
 * stored locally. The fields are read through getters only.
 */
package com.taltarel.shangkeduo.retrofit.bean;

import com.google.gson.annotations.SerializedName;

import org.litepal.crud.DataSupport;

/**
 * 代理项目列表项，缓存在本地
 */
public class ProgramList extends DataSupport {
    /**
     * Gson reads the JSON key id into programListId, keeping it apart from any field named id.
     */
    @SerializedName("id")
    private String programListId;//项目id
    private String image;//图片
    private String companyname;//公司名
    private String housename;//楼盘名
    private String address;//地址

    public String getProgramListId() {
        return programListId;
    }

    public String getImage() {
        return image;
    }

    public String getCompanyname() {
        return companyname;
    }

    public String getHousename() {
        return housename;
    }

    public String getAddress() {
        return address;
    }
}
