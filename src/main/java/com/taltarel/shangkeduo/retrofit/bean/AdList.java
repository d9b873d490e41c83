/*
 * Gson-parsed ad banner that is also a LitePal DataSupport row; setType tags it with the tab the
 * ads were fetched for.
 */
package com.taltarel.shangkeduo.retrofit.bean;

import org.litepal.crud.DataSupport;

/**
 * 广告轮播图，按type缓存在本地：0 商铺页，1 代理页
 */
public class AdList extends DataSupport {
    private String image;//图片
    private int type;

    public String getImage() {
        return image;
    }

    public void setType(int type) {
        this.type = type;
    }
}
