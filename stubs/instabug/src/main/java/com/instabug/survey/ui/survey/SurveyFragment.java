package com.instabug.survey.ui.survey;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.instabug.survey.R;
import com.instabug.survey.models.Question;
import com.instabug.survey.models.Survey;
import com.instabug.survey.ui.SurveyActivity;

/**
 * Stand-in for the bug-reporting SDK's core: the base of a survey question screen. Its close button
 * dismisses the survey unanswered; a touch on its container (where a screen routes it) submits the
 * survey; a tap on it, for a survey with app store rating, opens the store and submits.
 */
public abstract class SurveyFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {
    protected Question question;
    protected Survey survey;
    protected SurveyNavigationListener navigationListener;
    public TextView questionTextView;
    protected View closeButton;
    protected View containerLayout;
    protected View partialSurveyView;

    public void setNavigationListener(SurveyNavigationListener listener) {
        this.navigationListener = listener;
    }

    protected abstract int getLayoutRes();

    public abstract String getAnswer();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() instanceof SurveyActivity) survey = ((SurveyActivity) getActivity()).getSurvey();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutRes(), container, false);
        initViews(view, savedInstanceState);
        return view;
    }

    protected void initViews(View view, Bundle savedInstanceState) {
        containerLayout = view;
        closeButton = view.findViewById(R.id.instabug_survey_question_close);
        partialSurveyView = view.findViewById(R.id.instabug_survey_partial_handle);
        if (closeButton != null) closeButton.setOnClickListener(this);
        containerLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == closeButton) {
            if (getActivity() != null) getActivity().finish();
        } else if (view == containerLayout && survey != null && survey.isAppStoreRatingEnabled() && getActivity() != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));
            submitSurvey(survey, false);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) submitSurvey(survey, false);
        return true;
    }

    protected void submitSurvey(Survey survey, boolean isFromAnnouncement) {
        if (getActivity() instanceof SurveyActivity) ((SurveyActivity) getActivity()).submitSurvey(survey);
    }
}
