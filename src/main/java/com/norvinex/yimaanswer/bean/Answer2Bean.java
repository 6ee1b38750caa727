/*
 * Immutable holder for one responder to an answer: nickname, answer time, address, phone and
 * description, all kept as the strings passed to the constructor, with no parsing or checks.
 */
package com.norvinex.yimaanswer.bean;

/**
 * 某个答案的回答者
 */
public class Answer2Bean {

    private String nickname;
    private String answertime;
    private String address;
    private String tel;
    private String desc;

    public Answer2Bean(String nickname, String answertime, String address, String tel, String desc) {
        super();
        this.nickname = nickname;
        this.answertime = answertime;
        this.address = address;
        this.tel = tel;
        this.desc = desc;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAnswertime() {
        return answertime;
    }

    public String getAddress() {
        return address;
    }

    public String getTel() {
        return tel;
    }

    public String getDesc() {
        return desc;
    }
}
