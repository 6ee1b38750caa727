/*
 * Plain holder for one similar-question record: type, no, question text, supplement, pubtime and a
 * viewed flag. Each is set by the constructor and exposed through a getter and setter pair.
 */
package com.norvinex.yimaanswer.bean;

public class SimilarQuestionsBean {

    private int type;
    private String no;
    private String questions;
    private String supplement;
    private String pubtime;

    /**
     * Primitive, unlike the string fields, so it is never null and starts from whatever the
     * constructor passes.
     */
    private boolean viewed;

    /**
     * Arguments go straight into the fields in the same order; nothing is checked, so null strings
     * are kept as null.
     */
    public SimilarQuestionsBean(int type, String no, String questions, String supplement, String pubtime, boolean viewed) {
        super();
        this.type = type;
        this.no = no;
        this.questions = questions;
        this.supplement = supplement;
        this.pubtime = pubtime;
        this.viewed = viewed;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getNo() {
        return no;
    }

    public void setNo(String no) {
        this.no = no;
    }

    public String getQuestions() {
        return questions;
    }

    public void setQuestions(String questions) {
        this.questions = questions;
    }

    public String getSupplement() {
        return supplement;
    }

    public void setSupplement(String supplement) {
        this.supplement = supplement;
    }

    public String getPubtime() {
        return pubtime;
    }

    public void setPubtime(String pubtime) {
        this.pubtime = pubtime;
    }

    public boolean isViewed() {
        return viewed;
    }

    public void setViewed(boolean viewed) {
        this.viewed = viewed;
    }
}
