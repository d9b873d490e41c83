/*
 * Upload reply with a success flag and the list of image addresses. Unlike the other beans, it has
 * a setter for each field, and data stays null if the reply has none.
 */
package com.taltarel.shangkeduo.retrofit.bean;

import java.util.ArrayList;

/**
 * 图片上传的返回结构，data 为按上传顺序排列的图片地址；由fastjson解析，需要setter
 */
public class SKDImageReponse {
    private boolean success;
    private ArrayList<String> data;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public ArrayList<String> getData() {
        return data;
    }

    public void setData(ArrayList<String> data) {
        this.data = data;
    }
}
