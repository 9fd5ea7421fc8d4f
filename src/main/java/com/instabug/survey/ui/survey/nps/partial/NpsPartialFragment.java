/*
 * Shows the first question of a survey as a partial NPS prompt, where one score submits the whole
 * survey. The factory stores both the survey and its first question, onCreate reads the survey
 * after the parent has read the question, and initViews switches the host activity into partial
 * mode.
 */
package com.instabug.survey.ui.survey.nps.partial;

import android.os.Bundle;
import android.view.View;

import com.instabug.survey.models.Question;
import com.instabug.survey.models.Survey;
import com.instabug.survey.ui.SurveyActivity;
import com.instabug.survey.ui.survey.nps.NpsFragment;

import java.io.Serializable;

public class NpsPartialFragment extends NpsFragment {

    public static NpsPartialFragment newInstance(Survey survey) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("survey", survey);
        // The survey must have at least one question, or get(0) throws.
        bundle.putSerializable("question", (Serializable) survey.getQuestions().get(0));

        NpsPartialFragment npsPartialFragment = new NpsPartialFragment();
        npsPartialFragment.setArguments(bundle);
        return npsPartialFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            survey = (Survey) getArguments().getSerializable("survey");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        super.initViews(view, savedInstanceState);

        if (getActivity() == null) {
            return;
        }

        ((SurveyActivity) getActivity()).setPartialSurveyMode(true);
        // The host activity must be a SurveyActivity for the cast above to succeed.
        if (partialSurveyView != null) {
            partialSurveyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onScoreSelected(int score) {
        // Writes the score, e.g. 7 as "7", onto the first question and submits the survey rather
        // than notifying a navigation listener, which this factory never sets.
        if (survey != null && survey.getQuestions() != null && survey.getQuestions().size() > 0) {
            Question question = (Question) survey.getQuestions().get(0);
            question.setAnswer(String.valueOf(score));
            submitSurvey(survey, false);
        }
    }
}
