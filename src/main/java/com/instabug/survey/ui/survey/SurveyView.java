/*
 * View contract for the survey screen: showing a survey, a loading state, or completion.
 */
package com.instabug.survey.ui.survey;

import com.instabug.library.core.ui.BaseContract;
import com.instabug.survey.models.Survey;

public interface SurveyView extends BaseContract.View {
    void showSurvey(Survey currentSurvey);

    void showSurveyLoading();

    void showSurveyCompleted();

}
