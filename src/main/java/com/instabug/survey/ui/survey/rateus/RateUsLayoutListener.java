/*
 * Runs once per registration: on a global layout it unregisters itself and starts the icon, title
 * and message animations handed in by BaseRateUsFragment, reading the fragment's view fields at
 * that moment.
 */
package com.instabug.survey.ui.survey.rateus;

import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;

/**
 * Starts the thanks screen animations when a global layout happens.
 */
class RateUsLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final BaseRateUsFragment fragment;
    final Animation fadeInScaleAnim;
    final Animation flyInTitleAnim;
    final Animation flyInQuestionAnim;

    RateUsLayoutListener(BaseRateUsFragment fragment,
                         Animation fadeInScaleAnim,
                         Animation flyInTitleAnim,
                         Animation flyInQuestionAnim) {
        this.fragment = fragment;
        this.fadeInScaleAnim = fadeInScaleAnim;
        this.flyInTitleAnim = flyInTitleAnim;
        this.flyInQuestionAnim = flyInQuestionAnim;
    }

    @Override
    public void onGlobalLayout() {
        // Without unregistering, every later layout pass would restart the animations.
        removeFrom(fragment.thanksImage);
        removeFrom(fragment.titleView);
        removeFrom(fragment.questionTextView);

        if (fragment.thanksImage != null)
            fragment.thanksImage.startAnimation(fadeInScaleAnim);

        if (fragment.titleView != null)
            fragment.titleView.startAnimation(flyInTitleAnim);

        if (fragment.questionTextView != null)
            fragment.questionTextView.startAnimation(flyInQuestionAnim);
    }

    /**
     * Skips null views and observers that are no longer alive, since using a dead observer throws.
     */
    private void removeFrom(View view) {
        if (view != null && view.getViewTreeObserver().isAlive())
            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
