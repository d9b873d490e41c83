/*
 * Reply of store/info, read-only: the user's store id and the address of its authorization page.
 */
package com.taltarel.shangkeduo.retrofit.bean;

/**
 * 当前用户的店铺
 */
public class StoreInfo {
    private String storeid;//店铺id
    private String authid;//授权书页面地址

    public String getStoreid() {
        return storeid;
    }

    public String getAuthid() {
        return authid;
    }
}
