/*
 * Store detail from store/detail. The three text lists hold entries for display, images feed the
 * carousel, and auth flags verification. Only getters are exposed.
 */
package com.taltarel.shangkeduo.retrofit.bean;

import java.util.ArrayList;

/**
 * 商铺详情；列表项均为 "名称:内容"
 */
public class StoreDetail {
    private ArrayList<String> store;//店铺介绍
    private ArrayList<String> storeneed;//店铺需求
    private ArrayList<String> brandneed;//品牌需求
    private ArrayList<String> images;//轮播图片
    private String licenceimage;//营业执照
    /**
     * Split on ';' to get each card image, e.g. "x;y" gives two addresses; a single image has no
     * separator.
     */
    private String callcardimage;//名片，以;分隔
    private boolean auth;//是否已认证

    public ArrayList<String> getStore() {
        return store;
    }

    public ArrayList<String> getStoreneed() {
        return storeneed;
    }

    public ArrayList<String> getBrandneed() {
        return brandneed;
    }

    public ArrayList<String> getImages() {
        return images;
    }

    public String getLicenceimage() {
        return licenceimage;
    }

    public String getCallcardimage() {
        return callcardimage;
    }

    public boolean isAuth() {
        return auth;
    }
}
