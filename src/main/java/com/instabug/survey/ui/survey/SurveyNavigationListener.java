/*
 * Callbacks through which survey screens report that a question was answered or skipped, or that
 * navigation moved forward or back.
 */
package com.instabug.survey.ui.survey;

import com.instabug.survey.models.Question;

public interface SurveyNavigationListener {
    void onQuestionAnswered(Question question);
    void onQuestionSkipped(Question question);
    void onNextQuestion(Question question);
    void onPreviousQuestion(Question question);

}
