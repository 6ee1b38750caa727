/*
 * Gson target for the WeChat token reply; the field names follow the JSON keys, and expires_in is
 * kept as a string, so a caller that needs seconds must parse it.
 */
package com.norvinex.yimaanswer.bean;

/**
 * 微信授权返回的access_token信息
 */
public class WXBean {

    private String access_token;
    private String expires_in;
    private String openid;
    private String scope;
    private String unionid;

    public String getAccess_token() {
        return access_token;
    }

    public String getExpires_in() {
        return expires_in;
    }

    public String getOpenid() {
        return openid;
    }

    public String getScope() {
        return scope;
    }

    public String getUnionid() {
        return unionid;
    }
}
