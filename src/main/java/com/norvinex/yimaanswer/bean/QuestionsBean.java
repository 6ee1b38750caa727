/*
 * Holds one question name with a viewed flag, both readable and settable.
 */
package com.norvinex.yimaanswer.bean;

public class QuestionsBean {

    private String questionsName;

    private boolean viewed;

    /**
     * viewed must not be null, because unboxing a null Boolean into the boolean field throws
     * NullPointerException.
     */
    public QuestionsBean(String questionsName, Boolean viewed) {
        super();
        this.questionsName = questionsName;
        this.viewed = viewed;
    }

    public String getQuestionsName() {
        return questionsName;
    }

    public void setQuestionsName(String questionsName) {
        this.questionsName = questionsName;
    }

    public boolean isViewed() {
        return viewed;
    }

    public void setViewed(boolean viewed) {
        this.viewed = viewed;
    }

}
