/*
 * Immutable entry of the points history: an int type code, an int score, a reason and a creation
 * time, stored exactly as passed to the constructor, with no validation or formatting.
 */
package com.norvinex.yimaanswer.bean;

/**
 * 积分明细：类型、积分、描述、时间
 */
public class PointsDetailsBean {

    private int type;
    private int score;
    private String reason;
    private String createtime;

    public PointsDetailsBean(int type, int score, String reason, String createtime) {
        super();
        this.type = type;
        this.score = score;
        this.reason = reason;
        this.createtime = createtime;
    }

    public int getType() {
        return type;
    }

    public int getScore() {
        return score;
    }

    public String getReason() {
        return reason;
    }

    public String getCreatetime() {
        return createtime;
    }
}
