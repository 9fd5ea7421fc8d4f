package com.instabug.survey.ui.survey.starrating;

/** Stand-in for the bug-reporting SDK's core: the star-rating question screen. */
public class StarRatingFragment extends StarRatingQuestionFragment {
}
