/*
 * Holds a reply and is filled and read through plain getters and setters. data stays an untyped
 * Object, so readers must cast or convert it according to msgType.
 */
package com.aldenix.vpnproxy.bean;

/**
 * Reply shape of the API and the socket: {"code": 200, "msgType": "lines", "data": ...}.
 */
public class ResponseResult {
    private int code;
    private String msgType;
    private Object data;

    public int getCode() {
        return code;
    }

    public String getMsgType() {
        return msgType;
    }

    public Object getData() {
        return data;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
