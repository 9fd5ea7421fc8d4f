package com.instabug.survey.models;

import java.io.Serializable;

/** Stand-in for the bug-reporting SDK's core: a survey question (NPS 0-10 or 1-5 stars) and its answer. */
public class Question implements Serializable {
    public static final int TYPE_NPS = 1;
    public static final int TYPE_STAR_RATING = 2;
    private final int type;
    private final String title;
    private String answer;

    public Question(int type, String title) {
        this.type = type;
        this.title = title;
    }

    public int getType() { return type; }
    public String getTitle() { return title; }
    public String getAnswer() { return answer; }
    public void setAnswer(String answer) { this.answer = answer; }
}
