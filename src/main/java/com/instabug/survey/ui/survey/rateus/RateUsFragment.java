package com.instabug.survey.ui.survey.rateus;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.instabug.survey.settings.SurveySettings;

/**
 * Rating Thank fragment to display thankyou view before dismissing a survey.
 * if new layout needed to be inserted create a new child of {@link BaseRateUsFragment}
 * and override getLayoutRes()
 */
public class RateUsFragment extends BaseRateUsFragment {
    /**
     * Returning true consumes the touch. Base handling runs only when dismissal is allowed both
     * globally and by this survey, and a null survey always blocks it.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (survey == null) {
            return true;
        }

        if (SurveySettings.isDismissAllowed() && survey.isDismissible()) {
            return super.onTouch(v, event);
        } else {
            return true;
        }
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        super.initViews(view, savedInstanceState);
        // Without a close button, the container touch listener below is not set either.
        if (closeButton == null) {
            return;
        }
        // The close button is hidden. Container touches are routed to onTouch only when app store
        // rating is disabled.
        closeButton.setOnClickListener(null);
        closeButton.setVisibility(View.GONE);
        if (containerLayout != null && survey != null) {
            if (!survey.isAppStoreRatingEnabled()) {
                containerLayout.setOnTouchListener(this);
                containerLayout.setOnClickListener(null);
            }
        }
    }
}
