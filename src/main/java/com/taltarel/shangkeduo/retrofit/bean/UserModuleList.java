/*
 * Read-only record of a module's name, image and url; extending LitePal's DataSupport lets its
 * rows be stored in and read from the local database.
 */
package com.taltarel.shangkeduo.retrofit.bean;

import org.litepal.crud.DataSupport;

/**
 * “我的”页面的功能模块，缓存在本地
 */
public class UserModuleList extends DataSupport {
    private String name;
    private String image;
    private String url;

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getUrl() {
        return url;
    }
}
