/*
 * Full user profile parsed from user/info and read through getters only. updateUserInfo sends the
 * editable fields back under the same names, all except id and mobile.
 */
package com.taltarel.shangkeduo.retrofit.bean;

/**
 * 用户资料
 */
public class UserInfo {
    private String id;
    private String image;//头像
    private String name;
    /**
     * Stays 0 if the reply has no sex field, which is outside the 1 or 2 noted here.
     */
    private int sex;//1 或 2
    private String mobile;
    private String email;
    private String province;
    private String city;
    private String company;
    private String job;
    /**
     * A String here but an int in updateUserInfo, so it must be converted, e.g. "2" to 2, before
     * it is sent.
     */
    private String belong;//所属方序号
    private String autograph;//个性签名

    public String getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public int getSex() {
        return sex;
    }

    public String getMobile() {
        return mobile;
    }

    public String getEmail() {
        return email;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getCompany() {
        return company;
    }

    public String getJob() {
        return job;
    }

    public String getBelong() {
        return belong;
    }

    public String getAutograph() {
        return autograph;
    }
}
