/*
 * Shows an NPS question in a survey fragment and keeps the chosen score on the Question model as a
 * string. The static factory packs the question and a container-height flag into arguments and
 * sets the navigation listener. onCreate restores the question, initViews finds the text and score
 * views and subscribes to score selection, and onViewCreated then binds the title and any saved
 * score. Each score selection writes the answer back and reports the question to the navigation
 * listener, so bindQuestion can restore it when the view is rebuilt.
 */
package com.instabug.survey.ui.survey.nps;

import android.os.Bundle;
import android.view.View;

import com.instabug.survey.R;
import com.instabug.survey.models.Question;
import com.instabug.survey.ui.custom.NpsView;
import com.instabug.survey.ui.custom.ScoreSelectionListener;
import com.instabug.survey.ui.survey.SurveyFragment;
import com.instabug.survey.ui.survey.SurveyNavigationListener;

/**
 * Base class used to display an NPS question
 */
public abstract class NpsQuestionFragment extends SurveyFragment implements ScoreSelectionListener {
    protected NpsView npsView;

    /**
     * Construct new instance of NpsFragment
     *
     * @param shouldChangeContainerHeight Whether container height is to change or not
     * @param question                    Nps Question
     * @param listener                    Survey listener
     * @return new instance of NpsFragment
     */
    public static NpsFragment newInstance(boolean shouldChangeContainerHeight, Question question,
                                          SurveyNavigationListener listener) {
        NpsFragment npsFragment = new NpsFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("should_change_container_height", shouldChangeContainerHeight);
        bundle.putSerializable("question", question);
        npsFragment.setArguments(bundle);
        npsFragment.setNavigationListener(listener);
        return npsFragment;
    }

    /**
     * Binding works with whatever views exist: a missing text view or title skips the title, and
     * an absent or empty answer leaves the score view untouched. The answer must be a decimal
     * integer string, as onScoreSelected writes it; for example "9" sets score 9, while a
     * non-numeric value makes parseInt throw.
     */
    void bindQuestion(Question question) {
        if (question == null) {
            return;
        }

        if (questionTextView != null && question.getTitle() != null) {
            questionTextView.setText(formatTitle(question.getTitle()));
        }

        if (npsView != null && question.getAnswer() != null && question.getAnswer().length() > 0) {
            npsView.setScore(Integer.parseInt(question.getAnswer()));
        }
    }

    @Override
    public String getAnswer() {
        return question == null ? null : question.getAnswer();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the question object, with its answer, across configuration
        // changes.
        setRetainInstance(true);
        if (getArguments() != null) {
            question = (Question) getArguments().getSerializable("question");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindQuestion(question);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.instabug_dialog_nps_survey;
    }

    @Override
    public void onScoreSelected(int score) {
        if (question == null) {
            return;
        }

        question.setAnswer(String.valueOf(score));

        if (navigationListener != null) {
            navigationListener.onQuestionAnswered(question);
        }
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        super.initViews(view, savedInstanceState);
        questionTextView = view.findViewById(R.id.instabug_text_view_question);
        npsView = view.findViewById(R.id.instabug_survey_nps_layout);
        if (npsView != null) {
            npsView.setOnSelectionListener(this);
        }
    }


    /**
     * Hook for subclasses to alter the displayed title; the default returns it unchanged.
     */
    protected String formatTitle(String title) {
        return title;
    }

}
