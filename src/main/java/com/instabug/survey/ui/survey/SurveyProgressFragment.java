/*
 * A survey page fragment that adds a themed step progress bar and a close button whose visibility
 * follows the current question. initViews runs the base setup and then builds both views, and each
 * later method returns early if its view was missing from the layout. onSurveyStepChanged picks
 * the close button's state by survey type. For non-NPS surveys it shows on every question after
 * the first. For NPS surveys it shows only on questions that are neither first nor last.
 * animateProgress scales the bar to 100 units per question so each step change can be animated
 * smoothly.
 */
package com.instabug.survey.ui.survey;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.instabug.library.InstabugColorTheme;
import com.instabug.library.core.InstabugCore;
import com.instabug.library.ui.custom.MaterialMenuDrawable;
import com.instabug.library.util.LocaleHelper;
import com.instabug.survey.R;
import com.instabug.survey.models.Survey;
import com.instabug.survey.ui.SurveyViewUtils;

public class SurveyProgressFragment extends BaseSurveyFragment {

    /**
     * Both fields stay null when the layout lacks the matching view, which is why every method
     * that uses them checks for null first.
     */
    private ProgressBar progressBar;
    private ImageView closeButton;

    public SurveyProgressFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment SurveyProgressFragment.
     */
    public static SurveyProgressFragment newInstance(Survey survey, boolean isFromAnnouncement) {
        // The base class helper packs the survey and the announcement flag into the arguments
        // bundle.
        Bundle args = BaseSurveyFragment.createArguments(survey, isFromAnnouncement);
        SurveyProgressFragment fragment = new SurveyProgressFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected void initViews(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.initViews(view, savedInstanceState);

        initCloseButton();
        initProgressBar();
    }

    private void initCloseButton() {
        closeButton = (ImageView) findViewById(R.id.instabug_ic_survey_close);
        if (closeButton == null) {
            return;
        }

        Activity activity = getActivity();

        // Without an attached activity the button is still found but keeps its layout drawable,
        // has no click listener and keeps its layout visibility.
        if ( activity != null) {
            MaterialMenuDrawable menuDrawable = new MaterialMenuDrawable(activity,
                    ContextCompat.getColor(activity, android.R.color.white), MaterialMenuDrawable.Stroke.THIN);
            closeButton.setImageDrawable(menuDrawable.getCurrent());
            // The fragment itself is the click listener, so it must implement
            // View.OnClickListener.
            closeButton.setOnClickListener(this);
            // hidden by default
            closeButton.setVisibility(View.INVISIBLE);

            // In right-to-left locales the drawable is mirrored before its arrow state is set.
            boolean isRTL = LocaleHelper.isRTL(activity);
            if (isRTL) {
                menuDrawable.setRTLEnabled(true);
            }
            menuDrawable.setIconState(MaterialMenuDrawable.IconState.ARROW);
        }
    }

    private void initProgressBar() {
        progressBar = (ProgressBar) findViewById(R.id.survey_step_progressbar);
        if (progressBar == null) {
            return;
        }

        // The cast assumes a layered drawable whose progress item sits at index 1.
        LayerDrawable progressDrawable = (LayerDrawable) progressBar.getProgressDrawable();
        // set background
        InstabugColorTheme colorTheme = InstabugCore.getTheme();
        // The background layer follows the theme, and any theme other than light gets the dark
        // drawable.
        progressDrawable.setDrawableByLayerId(android.R.id.background,
                colorTheme == InstabugColorTheme.InstabugColorThemeLight ?
                        getResources().getDrawable(R.drawable.ibg_survey_progressbar_background_light) :
                        getResources().getDrawable(R.drawable.ibg_survey_progressbar_background_dark));

        // set progress
        Drawable progressDrawableItem = progressDrawable.getDrawable(1);
        // SRC_IN tints the progress layer with the primary color while keeping its shape.
        progressDrawableItem.setColorFilter(InstabugCore.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
        progressBar.setProgressDrawable(progressDrawable);
    }

    private void updateCloseButtonVisibility(int visibility) {
        if(closeButton == null) return;

        // Animates in only when the button is not yet visible; a show request for a visible
        // button does nothing, and every other request goes through hide.
        if (visibility == View.VISIBLE && closeButton.getVisibility() != View.VISIBLE) {
            // animate the button in when it is not visible yet
            SurveyViewUtils.show(closeButton);
        } else if (visibility != View.VISIBLE) {
            // A hide request goes through even when the button is already hidden.
            SurveyViewUtils.hide(closeButton);
        }
    }

    @Override
    protected boolean shouldShowProgress() {
        return true;
    }

    @Override
    protected int getProgressColor() {
        return InstabugCore.getPrimaryColor();
    }

    @Override
    void animateProgress(int index, int size) {
        if(progressBar == null) return;

        // With 4 questions and index 1, max is 400 and the target is 200, so the bar ends half
        // full. The 100x scale lets the 200 ms animation move in fine steps.
        progressBar.setMax(size * 100);
        // The animation starts from the current progress, so stepping back animates downward.
        ObjectAnimator progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", progressBar.getProgress(), (index + 1) * 100);
        progressAnimator.setDuration(200);
        progressAnimator.setInterpolator(new DecelerateInterpolator());
        progressAnimator.start();
    }

    @Override
    protected void setProgressVisibility(int progressBarVisibilityStatus) {
        if(progressBar == null) return;

        progressBar.setVisibility(progressBarVisibilityStatus);
    }

    @Override
    protected void hideCloseButton() {
        updateCloseButtonVisibility(View.INVISIBLE);
    }

    @Override
    protected void showCloseButton() {
        if(closeButton != null){
            // Unlike hideCloseButton, this sets visibility directly with no animation.
            closeButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSurveyStepChanged(int index, Survey survey) {
        super.onSurveyStepChanged(index, survey);
        if(closeButton == null) return;

        // For a non-NPS survey with 3 questions, index 0 hides the button through
        // updateCloseButtonVisibility, and indexes 1 and 2 show it at once without animation.
        if (!survey.isNPSSurvey()) {
            if (!isFirstQuestion()) {
                isLastQuestion();
                closeButton.setVisibility(View.VISIBLE);
            } else {
                updateCloseButtonVisibility(View.INVISIBLE);
            }
        } else if (survey.isNPSSurvey()) {
            // For an NPS survey, the first question sets the button invisible directly and the
            // last hides it through updateCloseButtonVisibility. Questions in between animate it
            // in unless it is already visible.
            if (!isLastQuestion()) {
                if (isFirstQuestion()) {
                    closeButton.setVisibility(View.INVISIBLE);
                } else {
                    updateCloseButtonVisibility(View.VISIBLE);
                }
            } else {
                updateCloseButtonVisibility(View.INVISIBLE);
            }
        }
    }
}
