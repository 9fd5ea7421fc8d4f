package com.instabug.survey.ui.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.instabug.library.Instabug;

/** Stand-in for the bug-reporting SDK's core: the 0-10 NPS scale; a tap picks a score. */
public class NpsView extends LinearLayout {
    private ScoreSelectionListener listener;
    private int score = -1;

    public NpsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i <= 10; i++) {
            final int value = i;
            TextView cell = new TextView(context);
            cell.setText(String.valueOf(i));
            cell.setGravity(Gravity.CENTER);
            cell.setOnClickListener(v -> {
                setScore(value);
                if (listener != null) listener.onScoreSelected(value);
            });
            addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public void setOnSelectionListener(ScoreSelectionListener listener) {
        this.listener = listener;
    }

    public void setScore(int score) {
        this.score = score;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setBackgroundColor(i == score ? Instabug.getPrimaryColor() : 0);
        }
    }

    public int getScore() {
        return score;
    }
}
