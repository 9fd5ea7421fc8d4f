package com.instabug.survey;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.instabug.library.Instabug;
import com.instabug.survey.models.Question;
import com.instabug.survey.models.Survey;
import com.instabug.survey.ui.SurveyActivity;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the bug-reporting SDK's core: the surveys it holds (those its dashboard would send: an
 * NPS, a star-rating and a rate-us survey), shown in SurveyActivity until answered; the answers are
 * kept in its preferences.
 */
public class Surveys {
    public static List<Survey> getSurveys() {
        Survey nps = new Survey(1, Survey.TYPE_NPS, "NPS",
                new Question(Question.TYPE_NPS, "How likely are you to recommend us to a friend?"),
                new Question(Question.TYPE_STAR_RATING, "How satisfied are you with the app?"));
        Survey rating = new Survey(2, Survey.TYPE_CUSTOM, "Rating",
                new Question(Question.TYPE_STAR_RATING, "How do you rate the job list?"),
                new Question(Question.TYPE_STAR_RATING, "How do you rate the sync?"));
        Survey rateUs = new Survey(3, Survey.TYPE_RATE_US, "Rate us",
                new Question(Question.TYPE_STAR_RATING, "Do you enjoy the app?"));
        rateUs.setThankYou(null, "Thanks! Rate us on the store?");
        return Arrays.asList(nps, rating, rateUs);
    }

    private static SharedPreferences preferences() {
        Context context = Instabug.getApplicationContext();
        return context == null ? null : context.getSharedPreferences("instabug_surveys", Context.MODE_PRIVATE);
    }

    /** The answers submitted for a survey, in question order, or null while it is unanswered. */
    public static List<String> getSubmittedAnswers(long surveyId) {
        SharedPreferences preferences = preferences();
        String json = preferences == null ? null : preferences.getString("answers_" + surveyId, null);
        if (json == null) return null;
        JSONArray array;
        try {
            array = new JSONArray(json);
        } catch (org.json.JSONException e) {
            return null;
        }
        List<String> answers = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) answers.add(array.isNull(i) ? null : array.optString(i));
        return answers;
    }

    /** Shows the survey with this id while the core is enabled and it is unanswered. */
    public static boolean showSurvey(long surveyId) {
        Context context = Instabug.getApplicationContext();
        if (!Instabug.isEnabled() || getSubmittedAnswers(surveyId) != null) return false;
        for (Survey survey : getSurveys()) {
            if (survey.getId() != surveyId) continue;
            Intent intent = new Intent(context, SurveyActivity.class).putExtra("survey", survey)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    public static void submit(Survey survey) {
        JSONArray answers = new JSONArray();
        for (Question question : survey.getQuestions()) answers.put(question.getAnswer() == null ? org.json.JSONObject.NULL : question.getAnswer());
        SharedPreferences preferences = preferences();
        if (preferences != null) preferences.edit().putString("answers_" + survey.getId(), answers.toString()).commit();
    }
}
