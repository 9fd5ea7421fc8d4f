/*
 * Shows a thank-you screen after a survey, with a tinted icon, a title and a message that fade and
 * fly in. The factory keeps only the survey's first question in the arguments, and onCreate
 * restores it. initViews looks up the three views, applies the icon and title colors from the
 * overridable hooks and then schedules the animations. bindTexts fills the title and message from
 * the survey's thank-you texts with fallbacks, and needs the survey, question and message view to
 * be set.
 */
package com.instabug.survey.ui.survey.rateus;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.instabug.library.core.InstabugCore;
import com.instabug.library.util.Colorizer;
import com.instabug.survey.R;
import com.instabug.survey.models.Question;
import com.instabug.survey.models.Survey;
import com.instabug.survey.ui.survey.SurveyFragment;
import com.instabug.survey.ui.survey.SurveyNavigationListener;

import java.io.Serializable;

/**
 * Base rate us container with common behavior.
 * The implementation is delegated to the concrete implementation
 * {@link RateUsFragment}
 *
 */
public abstract class BaseRateUsFragment extends SurveyFragment {
    ImageView thanksImage;
    TextView titleView;

    /**
     * initialize animation when fragment view is ready and attached
     */
    private void startAnimations()
    {
        // Without a context the animation resources cannot be loaded, so no animation is
        // scheduled.
        if(getContext() == null)
            return;
        //Animations
        final Animation fadeInScaleAnim = AnimationUtils.loadAnimation(getContext(), R.anim.ib_srv_anim_fade_in_scale);
        final Animation flyInTitleAnim = AnimationUtils.loadAnimation(getContext(), R.anim.ib_srv_anim_fly_in);
        final Animation flyInQuestionAnim = AnimationUtils.loadAnimation(getContext(), R.anim.ib_srv_anim_fly_in);

        // Offsets are in milliseconds: the icon starts at once, the title 300 ms later and the
        // message 400 ms later, so they enter one after another.
        flyInTitleAnim.setStartOffset(300);
        flyInQuestionAnim.setStartOffset(400);


        //run animations on global layout of the title
        if(titleView != null) {
            // Animations wait for a global layout of the title so they start once the views are
            // laid out; if the title view is absent nothing animates.
            titleView.getViewTreeObserver().addOnGlobalLayoutListener(new RateUsLayoutListener(this, fadeInScaleAnim, flyInTitleAnim, flyInQuestionAnim));
        }
    }

    /**
     * A convenience function to create a new {@link RateUsFragment}.
     *
     * @return new instance of RateUsFragment
     */
    public static RateUsFragment newInstance(Survey survey, SurveyNavigationListener mSurveyListeners) {
        RateUsFragment rateUsFragment = new RateUsFragment();
        Bundle bundle = new Bundle();
        // Only the first question goes into the arguments; the navigation listener is set on the
        // instance directly and is not stored in the bundle.
        bundle.putSerializable("question", (Serializable) survey.getQuestions().get(0));
        rateUsFragment.setArguments(bundle);
        rateUsFragment.setNavigationListener(mSurveyListeners);
        return rateUsFragment;
    }

    /**
     * Override to change default Icon color
     *
     * @return the color for the icon
     */
    protected int getIconColor()
    {
        return InstabugCore.getPrimaryColor();
    }

    /**
     * Override to change default Title color
     *
     * @return the color for the Title
     */
    protected int getTitleColor()
    {
        return InstabugCore.getPrimaryColor();
    }

    @Override
    public String getAnswer() {
        return question == null ? null : question.getAnswer();
    }

    public void bindTexts() {
        if (survey == null || questionTextView == null || question == null) {
            return;
        }
        // The title falls back to the built-in thanks string when the survey has none.
        if (survey.getThankYouTitle() != null && titleView != null) {
            titleView.setText(survey.getThankYouTitle());
        }else{
            if(titleView != null)
            titleView.setText(R.string.instabug_custom_survey_thanks_title);
        }
        // The message falls back to the question title; with both null the message view keeps its
        // current text.
        if (survey.getThankYouMessage() != null) {
            questionTextView.setText(survey.getThankYouMessage());
        } else if (question.getTitle() != null) {
            questionTextView.setText(question.getTitle());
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
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.survey_rate_us_fragment;
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        super.initViews(view, savedInstanceState);
        questionTextView = view.findViewById(R.id.txt_rate_us_question);
        titleView = view.findViewById(R.id.txt_rate_us_title);
        thanksImage = view.findViewById(R.id.instabug_img_thanks);
        if (thanksImage != null) {
            thanksImage.setColorFilter(getIconColor());
            if (getContext() != null) {
                // The thanks background is loaded and passed through colorizeBackground, which
                // subclasses can override; a missing drawable leaves the background as is.
                final Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ibg_survey_ic_thanks_background);
                if (drawable != null)
                    thanksImage.setBackgroundDrawable(colorizeBackground(drawable));
            }
        }

        if (titleView != null) {
            titleView.setTextColor(getTitleColor());
        }
        // Runs after the lookups above because it registers on titleView, which is null before
        // them.
        startAnimations();
    }
    /**
     * Override to change default background color drawable to provide custom drawable for 'thanks' screen.
     *
     *
     * @param drawable default background drawable.
     */
    protected Drawable colorizeBackground(Drawable drawable)
    {
        return Colorizer.getPrimaryColorTintedDrawable(drawable);
    }

}
