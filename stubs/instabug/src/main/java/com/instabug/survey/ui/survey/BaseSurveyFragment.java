package com.instabug.survey.ui.survey;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.instabug.library.core.InstabugCore;
import com.instabug.survey.R;
import com.instabug.survey.models.Question;
import com.instabug.survey.models.Survey;
import com.instabug.survey.ui.SurveyActivity;
import com.instabug.survey.ui.survey.nps.NpsQuestionFragment;
import com.instabug.survey.ui.survey.rateus.BaseRateUsFragment;
import com.instabug.survey.ui.survey.rateus.RateUsFragment;
import com.instabug.survey.ui.survey.starrating.StarRatingQuestionFragment;

/**
 * Stand-in for the bug-reporting SDK's core: walks through a survey's questions, one question screen
 * at a time (answered or skipped goes on, previous goes back); after the last one a rate-us survey
 * shows its thank-you screen, any other is submitted.
 */
public abstract class BaseSurveyFragment extends Fragment implements SurveyNavigationListener, View.OnClickListener {
    protected Survey survey;
    private View root;
    private int current;

    protected static Bundle createArguments(Survey survey, boolean isFromAnnouncement) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("survey", survey);
        bundle.putBoolean("is_from_announcement", isFromAnnouncement);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) survey = (Survey) getArguments().getSerializable("survey");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.instabug_survey_fragment, container, false);
        initViews(root, savedInstanceState);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setProgressVisibility(shouldShowProgress() ? View.VISIBLE : View.GONE);
        if (savedInstanceState == null) showQuestion(0);
    }

    protected void initViews(View view, Bundle savedInstanceState) {
    }

    protected View findViewById(int id) {
        return root == null ? null : root.findViewById(id);
    }

    protected boolean shouldShowProgress() {
        return false;
    }

    protected int getProgressColor() {
        return InstabugCore.getPrimaryColor();
    }

    void animateProgress(int index, int size) {
    }

    protected void setProgressVisibility(int visibility) {
    }

    protected void hideCloseButton() {
    }

    protected void showCloseButton() {
    }

    public void onSurveyStepChanged(int index, Survey survey) {
        current = index;
    }

    protected boolean isFirstQuestion() {
        return current == 0;
    }

    protected boolean isLastQuestion() {
        return survey != null && current == survey.getQuestions().size() - 1;
    }

    @Override
    public void onClick(View view) {
        if (getActivity() != null) getActivity().finish();
    }

    private void showQuestion(int index) {
        Question question = survey.getQuestions().get(index);
        Fragment fragment = question.getType() == Question.TYPE_NPS
                ? NpsQuestionFragment.newInstance(false, question, this)
                : StarRatingQuestionFragment.newInstance(false, question, this);
        getChildFragmentManager().beginTransaction().replace(R.id.instabug_survey_pager, fragment).commitNow();
        onSurveyStepChanged(index, survey);
        animateProgress(index, survey.getQuestions().size());
    }

    private void next() {
        if (!isLastQuestion()) {
            showQuestion(current + 1);
        } else if (survey.isRateUsSurvey()) {
            BaseRateUsFragment thanks = RateUsFragment.newInstance(survey, this);
            getChildFragmentManager().beginTransaction().replace(R.id.instabug_survey_pager, thanks).commitNow();
            thanks.bindTexts();
            setProgressVisibility(View.GONE);
            hideCloseButton();
        } else if (getActivity() instanceof SurveyActivity) {
            ((SurveyActivity) getActivity()).submitSurvey(survey);
        }
    }

    @Override
    public void onQuestionAnswered(Question question) {
        survey.getQuestions().get(current).setAnswer(question.getAnswer());
        next();
    }

    @Override
    public void onQuestionSkipped(Question question) {
        next();
    }

    @Override
    public void onNextQuestion(Question question) {
        next();
    }

    @Override
    public void onPreviousQuestion(Question question) {
        if (current > 0) showQuestion(current - 1);
    }
}
