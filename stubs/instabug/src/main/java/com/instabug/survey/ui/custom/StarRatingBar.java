package com.instabug.survey.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.instabug.library.Instabug;

/** Stand-in for the bug-reporting SDK's core: five stars; a tap rates, and only a tap tells the listener. */
public class StarRatingBar extends LinearLayout {
    private RatingChangeListener listener;
    private float rating;

    public StarRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 1; i <= 5; i++) {
            final int value = i;
            TextView star = new TextView(context);
            star.setText("\u2606");
            star.setTextSize(32);
            star.setOnClickListener(v -> setRating(value, true));
            addView(star);
        }
    }

    public void setOnRatingBarChangeListener(RatingChangeListener listener) {
        this.listener = listener;
    }

    public void setRating(float rating, boolean fromUser) {
        this.rating = rating;
        for (int i = 0; i < getChildCount(); i++) {
            TextView star = (TextView) getChildAt(i);
            star.setText(i < rating ? "\u2605" : "\u2606");
            star.setTextColor(i < rating ? Instabug.getPrimaryColor() : 0xFF9E9E9E);
        }
        if (fromUser && listener != null) listener.onRatingChanged(this, rating, true);
    }

    public float getRating() {
        return rating;
    }
}
