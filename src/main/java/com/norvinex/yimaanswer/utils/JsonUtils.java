/*
 * Turns a JSON string into an instance of the given class with a new Gson on each call, so callers
 * share no parser state.
 */
package com.norvinex.yimaanswer.utils;

import com.google.gson.Gson;

/**
 * json解析
 */
public class JsonUtils {

    public static <T> T jsonToBean(String json, Class<T> clazz) {
        return new Gson().fromJson(json, clazz);
    }
}
