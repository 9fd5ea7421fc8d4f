package com.instabug.survey.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.instabug.survey.R;
import com.instabug.survey.Surveys;
import com.instabug.survey.models.Question;
import com.instabug.survey.models.Survey;
import com.instabug.survey.ui.survey.SurveyProgressFragment;
import com.instabug.survey.ui.survey.SurveyView;
import com.instabug.survey.ui.survey.nps.partial.NpsPartialFragment;
import com.instabug.survey.ui.survey.starrating.partial.StarRatingPartialFragment;

/**
 * Stand-in for the bug-reporting SDK's core: shows one survey: a one-question NPS or star-rating
 * survey as a partial (bottom) survey; any other step by step with its progress.
 */
public class SurveyActivity extends AppCompatActivity implements SurveyView {
    private Survey survey;
    private FrameLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.IbTheme);
        super.onCreate(savedInstanceState);
        container = new FrameLayout(this);
        container.setId(R.id.instabug_fragment_container);
        setContentView(container);
        survey = (Survey) getIntent().getSerializableExtra("survey");
        if (survey == null) {
            showSurveyCompleted();
        } else if (savedInstanceState == null) {
            showSurvey(survey);
        }
    }

    public Survey getSurvey() {
        return survey;
    }

    @Override
    public void showSurvey(Survey currentSurvey) {
        Fragment fragment;
        Question first = currentSurvey.getQuestions().get(0);
        if (currentSurvey.isNPSSurvey() && currentSurvey.getQuestions().size() == 1) {
            fragment = NpsPartialFragment.newInstance(currentSurvey);
        } else if (currentSurvey.getType() == Survey.TYPE_CUSTOM && currentSurvey.getQuestions().size() == 1
                && first.getType() == Question.TYPE_STAR_RATING) {
            fragment = StarRatingPartialFragment.newInstance(currentSurvey);
        } else {
            fragment = SurveyProgressFragment.newInstance(currentSurvey, false);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.instabug_fragment_container, fragment).commitNow();
    }

    @Override
    public void showSurveyLoading() {
    }

    @Override
    public void showSurveyCompleted() {
        finish();
    }

    @Override
    public Object getViewContext() {
        return this;
    }

    /** A partial survey sits at the bottom of the screen. */
    public void setPartialSurveyMode(boolean partial) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, partial ? Gravity.BOTTOM : Gravity.TOP);
        for (int i = 0; i < container.getChildCount(); i++) container.getChildAt(i).setLayoutParams(params);
    }

    public void submitSurvey(Survey answered) {
        Surveys.submit(answered);
        showSurveyCompleted();
    }
}
