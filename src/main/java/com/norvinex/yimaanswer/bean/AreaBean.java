/*
 * Holds one province or city name for AreaAdapter, set once in the constructor.
 */
package com.norvinex.yimaanswer.bean;

public class AreaBean {

    private String name;

    public AreaBean(String name) {
        super();
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
