/*
 * Drives three kinds of survey through SurveyActivity. Each test shows a survey by id, taps
 * options by child index, and checks the answers Surveys records and that the screen finishes.
 * Answers stay null until the last step is done, whether that is the last rating question or
 * dismissing the thanks.
 */
package com.instabug.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.instabug.AppInstabug;
import com.instabug.survey.ui.SurveyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SurveysTest {

    @Before
    public void start() {
        AppInstabug.initInstabug();
    }

    /**
     * Asserts the survey can be shown, then builds the activity from the intent that call started.
     * It idles the main looper so that queued UI work is done before returning.
     */
    private static SurveyActivity show(long surveyId) {
        assertTrue(Surveys.showSurvey(surveyId));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        SurveyActivity activity = Robolectric.buildActivity(SurveyActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Clicks the child at the given zero-based index of a container, so index 4 on the rating bar
     * records "5".
     */
    private static void tap(SurveyActivity activity, int viewId, int child) {
        ((ViewGroup) activity.findViewById(viewId)).getChildAt(child).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void answersTheNpsSurvey() {
        SurveyActivity activity = show(1);
        // Child 9 of the NPS row records "9", and child 4 of the rating bar records "5".
        tap(activity, R.id.instabug_survey_nps_layout, 9);
        tap(activity, R.id.ib_ratingbar, 4);

        assertEquals(Arrays.asList("9", "5"), Surveys.getSubmittedAnswers(1));
        assertTrue(activity.isFinishing());
        // A survey already answered can't be shown again.
        assertFalse(Surveys.showSurvey(1));
    }

    @Test
    public void answersTheStarRatingSurveyStepByStep() {
        SurveyActivity activity = show(2);
        TextView question = activity.findViewById(R.id.instabug_text_view_question);
        assertEquals("How do you rate the job list?", question.getText().toString());
        // Index 3 records "4" and moves on to the second question; nothing is submitted yet.
        tap(activity, R.id.ib_ratingbar, 3);
        question = activity.findViewById(R.id.instabug_text_view_question);
        assertEquals("How do you rate the sync?", question.getText().toString());
        assertNull(Surveys.getSubmittedAnswers(2));
        tap(activity, R.id.ib_ratingbar, 1);

        assertEquals(Arrays.asList("4", "2"), Surveys.getSubmittedAnswers(2));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void answersTheRateUsSurveyAndDismissesItsThanks() {
        SurveyActivity activity = show(3);
        tap(activity, R.id.ib_ratingbar, 4);

        TextView thanks = activity.findViewById(R.id.txt_rate_us_question);
        assertEquals("Thanks! Rate us on the store?", thanks.getText().toString());
        assertNull(Surveys.getSubmittedAnswers(3));
        // An ACTION_UP at (1,1) on the thanks' parent dismisses it, and only then is the single
        // answer "5" submitted.
        long now = SystemClock.uptimeMillis();
        ((ViewGroup) thanks.getParent()).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));

        assertEquals(Arrays.asList("5"), Surveys.getSubmittedAnswers(3));
        assertTrue(activity.isFinishing());
    }
}
