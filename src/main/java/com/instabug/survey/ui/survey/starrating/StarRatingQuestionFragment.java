/*
 * Shows a survey question with a star rating bar and stores the chosen star count on the Question
 * model as a whole-number string. The factory packs the question and a container-height flag into
 * arguments, and onCreate restores the question. initViews finds the title and rating bar and
 * subscribes to rating changes, and onViewCreated binds the title and any saved rating. Each
 * rating change updates the answer and notifies the navigation listener, while getAnswer reads the
 * count straight from the bar.
 */
package com.instabug.survey.ui.survey.starrating;

import android.os.Bundle;
import android.view.View;

import com.instabug.survey.R;
import com.instabug.survey.models.Question;
import com.instabug.survey.ui.custom.RatingChangeListener;
import com.instabug.survey.ui.custom.StarRatingBar;
import com.instabug.survey.ui.survey.SurveyFragment;
import com.instabug.survey.ui.survey.SurveyNavigationListener;

/**
 * Display question with stars
 */
public abstract class StarRatingQuestionFragment extends SurveyFragment implements RatingChangeListener {
    protected StarRatingBar ratingBar;

    /**
     * Restores a saved rating; the answer must parse as a number, as "4" does, or Float.valueOf
     * throws.
     */
    private void bindRating(Question question) {
        if (question.getAnswer() == null || question.getAnswer().isEmpty()) return;
        if (ratingBar != null) {
            ratingBar.setRating(Float.valueOf(question.getAnswer()), false);
        }
    }

    /**
     * instantiate new instance of StarRatingFragment with the provided params.
     *
     * @param shouldChangeContainerHeight true to increase the height of the the question container view.
     * @param question                    question object to be displayed.
     * @param mSurveyListeners            controls navigation between Questions.
     * @return a new instance of {@code StarRatingQuestionFragment}.
     */
    public static StarRatingQuestionFragment newInstance(boolean shouldChangeContainerHeight, Question question,
                                                         SurveyNavigationListener mSurveyListeners) {
        Bundle mBundle = new Bundle();
        mBundle.putSerializable("question", question);
        mBundle.putSerializable("should_change_container_height", shouldChangeContainerHeight);
        StarRatingFragment starRatingFragment = new StarRatingFragment();
        starRatingFragment.setArguments(mBundle);
        starRatingFragment.setNavigationListener(mSurveyListeners);
        return starRatingFragment;
    }

    /**
     * @return rating value in String format. null if the rating bar is not available.
     */
    @Override
    public String getAnswer() {
        // Truncates the bar's value, so 3.5 becomes "3"; an unrated bar yields "0" rather than
        // null.
        if (ratingBar != null) {
            return "" + (int) ratingBar.getRating();
        }
        return null;
    }

    @Override
    public void onRatingChanged(StarRatingBar ratingBar, float rating, boolean fromUser) {
        if (question == null) {
            return;
        }

        // Ratings below one clear the answer to null; otherwise the value is truncated, so 2.0
        // stores "2".
        question.setAnswer(rating >= 1f ? "" + (int) rating : null);
        if (navigationListener != null) {
            navigationListener.onQuestionAnswered(question);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
        return R.layout.instabug_star_rating_question;
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        super.initViews(view, savedInstanceState);
        questionTextView = view.findViewById(R.id.instabug_text_view_question);
        ratingBar = view.findViewById(R.id.ib_ratingbar);
        if (ratingBar != null) {
            ratingBar.setOnRatingBarChangeListener(this);
        }
    }

    protected void bindQuestion(Question question) {
        // A missing title stops binding before the rating is restored, so a saved answer is not
        // shown on the bar in that case.
        if (questionTextView == null || question == null || question.getTitle() == null) {
            return;
        }
        questionTextView.setText(formatTitle(question.getTitle()));

        bindRating(question);
    }


    /**
     * Hook for subclasses to alter the displayed title; the default returns it unchanged.
     */
    protected String formatTitle(String title) {
        return title;
    }

}
