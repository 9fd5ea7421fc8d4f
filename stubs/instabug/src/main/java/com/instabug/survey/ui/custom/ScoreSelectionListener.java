package com.instabug.survey.ui.custom;

/** Stand-in for the bug-reporting SDK's core: told the NPS score the user picked. */
public interface ScoreSelectionListener {
    void onScoreSelected(int score);
}
