/*
 * Gson fills these private fields by reflection from JSON keys of the same name, so the field
 * names must match the reply; keys missing from a reply leave 0, false or null.
 */
package com.norvinex.yimaanswer.bean;

/**
 * 接口返回的公共字段
 */
public class API_ResultBean {

    private int status;
    private String msg;
    private boolean is_exist;
    private int id;
    private int totalpage;

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public boolean is_exist() {
        return is_exist;
    }

    public int getId() {
        return id;
    }

    public int getTotalpage() {
        return totalpage;
    }
}
