/*
 * A followed program from program/concernList, read through getters only. id is what
 * getProgramDetail and cancelConcernProgram take.
 */
package com.taltarel.shangkeduo.retrofit.bean;

/**
 * 我关注的项目
 */
public class ConcernList {
    private String id;//项目id
    private String image;
    private String name;
    private String addr;

    public String getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getName() {
        return name;
    }

    public String getAddr() {
        return addr;
    }
}
