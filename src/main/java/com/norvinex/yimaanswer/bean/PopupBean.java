/*
 * Option for the choice popups: desc is the text PopAdapter shows, and id is the value the caller
 * reads back for the choice.
 */
package com.norvinex.yimaanswer.bean;

/**
 * 弹出选择框的选项：id和文字
 */
public class PopupBean {

    private String id;
    private String desc;

    public PopupBean(String id, String desc) {
        super();
        this.id = id;
        this.desc = desc;
    }

    public String getId() {
        return id;
    }

    public String getDesc() {
        return desc;
    }
}
