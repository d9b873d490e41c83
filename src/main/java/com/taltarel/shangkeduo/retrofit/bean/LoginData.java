/*
 * Reply data of login and register; Gson fills both fields, and only getters are exposed.
 */
package com.taltarel.shangkeduo.retrofit.bean;

/**
 * 登录返回的用户标识与签名
 */
public class LoginData {
    private String userid;
    private String sign;

    public String getUserid() {
        return userid;
    }

    public String getSign() {
        return sign;
    }
}
