/*
 * Envelope that every ApiService reply is parsed into. success and code give the outcome, message
 * carries the server's text, and data holds the typed payload, or null when the reply has none.
 */
package com.taltarel.shangkeduo.retrofit.bean;

/**
 * 服务器返回的通用结构；code 300 表示请求被拒绝，message 为提示信息
 */
public class SKDApiModel<T> {
    private boolean success;
    private int code;
    private String message;
    private T data;

    public boolean isSuccess() {
        return success;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
