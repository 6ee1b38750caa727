/*
 * Immutable row model for AnswerAdapter: the answer's number, its text and its recommend count,
 * set once in the constructor.
 */
package com.norvinex.yimaanswer.bean;

/**
 * 问题的答案：序号、答案、推荐人数
 */
public class AnswerBean {

    private int no;
    private String answer;
    private int cnt;

    public AnswerBean(int no, String answer, int cnt) {
        super();
        this.no = no;
        this.answer = answer;
        this.cnt = cnt;
    }

    public int getNo() {
        return no;
    }

    public String getAnswer() {
        return answer;
    }

    public int getCnt() {
        return cnt;
    }
}
