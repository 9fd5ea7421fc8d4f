package com.instabug.survey.ui.survey.nps;

/** Stand-in for the bug-reporting SDK's core: the NPS question screen. */
public class NpsFragment extends NpsQuestionFragment {
}
