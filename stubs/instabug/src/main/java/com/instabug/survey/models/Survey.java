package com.instabug.survey.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stand-in for the bug-reporting SDK's core: a survey: an NPS survey, a custom one, or a rate-us one
 * (its questions, then a thank-you screen that may lead to the app store).
 */
public class Survey implements Serializable {
    public static final int TYPE_CUSTOM = 0;
    public static final int TYPE_NPS = 1;
    public static final int TYPE_RATE_US = 2;
    private final long id;
    private final int type;
    private final String title;
    private final ArrayList<Question> questions;
    private String thankYouTitle;
    private String thankYouMessage;
    private boolean dismissible = true;
    private boolean appStoreRatingEnabled;

    public Survey(long id, int type, String title, Question... questions) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.questions = new ArrayList<>(Arrays.asList(questions));
    }

    public long getId() { return id; }
    public int getType() { return type; }
    public String getTitle() { return title; }
    public ArrayList<Question> getQuestions() { return questions; }
    public boolean isNPSSurvey() { return type == TYPE_NPS; }
    public boolean isRateUsSurvey() { return type == TYPE_RATE_US; }
    public String getThankYouTitle() { return thankYouTitle; }
    public String getThankYouMessage() { return thankYouMessage; }
    public void setThankYou(String title, String message) { thankYouTitle = title; thankYouMessage = message; }
    public boolean isDismissible() { return dismissible; }
    public void setDismissible(boolean dismissible) { this.dismissible = dismissible; }
    public boolean isAppStoreRatingEnabled() { return appStoreRatingEnabled; }
    public void setAppStoreRatingEnabled(boolean enabled) { appStoreRatingEnabled = enabled; }
}
