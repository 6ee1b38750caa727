/*
 * Mutable holder of a user's numeric id, read and written through its getter and setter.
 */
package com.norvinex.yimaanswer.bean;

public class UserInfoBean {

    private long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
