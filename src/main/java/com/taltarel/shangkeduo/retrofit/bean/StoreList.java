/*
 * A store list row from store/list that is also a LitePal DataSupport row; setType tags it with
 * the category it was fetched under.
 */
package com.taltarel.shangkeduo.retrofit.bean;

import com.google.gson.annotations.SerializedName;

import org.litepal.crud.DataSupport;

/**
 * 商铺列表项，按分类(type)缓存在本地
 */
public class StoreList extends DataSupport {
    /**
     * Gson reads the JSON key id into storeListId, keeping it apart from any field named id.
     */
    @SerializedName("id")
    private String storeListId;//商铺id
    private String name;//商铺名
    private String image;//图片
    private int type;//所属分类

    public String getStoreListId() {
        return storeListId;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public void setType(int type) {
        this.type = type;
    }
}
