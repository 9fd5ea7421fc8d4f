/*
 * Shows the first question of a survey as a partial star-rating prompt, where one rating submits
 * the whole survey. The factory stores the survey and its first question, and onCreate reads the
 * survey after the parent restores the question. initViews puts the host activity in partial mode
 * and, in landscape, tightens the rating bar margins.
 */
package com.instabug.survey.ui.survey.starrating.partial;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.instabug.library.util.OrientationUtils;
import com.instabug.survey.models.Question;
import com.instabug.survey.models.Survey;
import com.instabug.survey.ui.SurveyActivity;
import com.instabug.survey.ui.custom.StarRatingBar;
import com.instabug.survey.ui.survey.starrating.StarRatingFragment;

import java.io.Serializable;

public class StarRatingPartialFragment extends StarRatingFragment {

    /**
     * A convenience function to create a new {@link StarRatingFragment} for partial surveys.
     *
     * @param survey the survey whose first question is displayed.
     * @return new instance of StarRatingPartialFragment
     */
    public static StarRatingPartialFragment newInstance(Survey survey) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("survey", survey);
        // The survey must have at least one question, or get(0) throws.
        bundle.putSerializable("question", (Serializable) survey.getQuestions().get(0));

        StarRatingPartialFragment starRatingPartialFragment = new StarRatingPartialFragment();
        starRatingPartialFragment.setArguments(bundle);
        return starRatingPartialFragment;
    }

    @Override
    public void onRatingChanged(StarRatingBar ratingBar, float rating, boolean fromUser) {
        if (this.ratingBar == null || survey == null || survey.getQuestions() == null || survey.getQuestions().size() == 0) {
            return;
        }
        // The bar is set to the new value again, and the truncated value is stored with no lower
        // bound, so 0.5 is saved as "0" rather than cleared as in the parent.
        this.ratingBar.setRating(rating, false);
        Question question = (Question) survey.getQuestions().get(0);
        question.setAnswer(String.valueOf((int) rating));

        submitSurvey(survey, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            survey = (Survey) getArguments().getSerializable("survey");
        }
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        super.initViews(view, savedInstanceState);

        if (getActivity() == null) {
            return;
        }

        ((SurveyActivity) getActivity()).setPartialSurveyMode(true);
        // The host must be a SurveyActivity for the cast above; the partial view and margin change
        // apply only when both the close button and partial view exist.
        if (closeButton != null && partialSurveyView != null) {
            partialSurveyView.setVisibility(View.VISIBLE);
            if (OrientationUtils.isInLandscape(getActivity())) {
                //smaller rating bar margins in landscape
                if (ratingBar == null) {
                    return;
                }
                // The rating bar's parent must be a RelativeLayout for this cast; the margins are
                // 8 pixels above and below, in LayoutParams units.
                RelativeLayout.LayoutParams starLayoutParams = (RelativeLayout.LayoutParams) ratingBar.getLayoutParams();
                starLayoutParams.setMargins(0, 8, 0, 8);
                ratingBar.setLayoutParams(starLayoutParams);
                ratingBar.requestLayout();

            }
        }
    }
}
