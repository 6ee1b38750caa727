/*
 * Immutable recharge option pairing a points amount with a price, both kept as strings so display
 * text passes through unchanged.
 */
package com.norvinex.yimaanswer.bean;

/**
 * 充值套餐：积分和售价
 */
public class PayBean {

    private String points;
    private String price;

    public PayBean(String points, String price) {
        super();
        this.points = points;
        this.price = price;
    }

    public String getPoints() {
        return points;
    }

    public String getPrice() {
        return price;
    }
}
