/*
 * Read-only image-and-name record; as a LitePal DataSupport subclass it is kept in the local
 * database.
 */
package com.taltarel.shangkeduo.retrofit.bean;

import org.litepal.crud.DataSupport;

/**
 * 用户头像和名字，缓存在本地
 */
public class UserShortInfo extends DataSupport {
    private String image;
    private String name;

    public String getImage() {
        return image;
    }

    public String getName() {
        return name;
    }
}
