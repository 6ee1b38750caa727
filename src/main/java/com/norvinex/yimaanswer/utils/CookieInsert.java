/*
 * Process-wide static slot for the session id; it stays null until set, and the tests reset it
 * before each case.
 */
package com.norvinex.yimaanswer.utils;

/**
 * 登录后保存的PHPSESSID，请求时放入Cookie头
 */
public class CookieInsert {
    public static String SESSIONID;
}
