package com.instabug.survey.ui.custom;

/** Stand-in for the bug-reporting SDK's core: told the stars the user picked. */
public interface RatingChangeListener {
    void onRatingChanged(StarRatingBar ratingBar, float rating, boolean fromUser);
}
